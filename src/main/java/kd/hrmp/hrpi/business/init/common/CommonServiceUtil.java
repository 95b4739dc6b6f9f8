/*
 * Shared steps of the init import services: grouping the imported rows per employee, the date
 * checks of each group and row, the error texts, and building the new records.
 */
package kd.hrmp.hrpi.business.init.common;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.init.InitOutMessage;
import kd.hr.hbp.common.init.InitOutParam;
import kd.hr.hbp.common.util.HRBaseUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * Shared steps of the init import services that check and build per-employee time slices.
 * getGroupSortMap groups rows by a field and sorts each group by startdate. checkTimeNonOverlap
 * and checkEndDate turn each group into a key-to-boolean map, which checkTime and the subclasses
 * read per row while adding errors through addErrorMsg. checkGroup runs once per-row results exist
 * and fails whole groups. initEmpAndNewPerson fills person and end date before buildDy copies the
 * rows.
 */
public class CommonServiceUtil {

    /**
     * 已有数据的人员id
     */
    public static Set<Long> existsEmpIdByData(List<DynamicObject> data, String entityNumber) {
        // Reports which of the rows' employees already have a record in the given entity; repeated
        // ids collapse in the sets.
        Set<Long> empIds = data.stream().map(dy -> dy.getLong("employee.id")).collect(Collectors.toSet());
        DynamicObject[] dys = HRBaseServiceHelper.create(entityNumber).query("employee", new QFilter("employee", "in", empIds).toArray());
        Set<Long> exists = new HashSet<>();
        for (DynamicObject dy : dys) {
            exists.add(dy.getLong("employee.id"));
        }
        return exists;
    }

    /**
     * 按字段分组，组内按开始日期排序
     */
    public static Map<String, List<DynamicObject>> getGroupSortMap(String field, List<DynamicObject> data) {
        Map<String, List<DynamicObject>> group = new LinkedHashMap<>();
        data.forEach(dy -> group.computeIfAbsent(dy.getString(field), key -> new ArrayList<>()).add(dy));
        // Rows without a start date sort to the front of their group, so a null start date does
        // not make the comparator throw.
        group.values().forEach(list -> list.sort(Comparator.comparing(dy -> dy.getDate("startdate"), Comparator.nullsFirst(Comparator.naturalOrder()))));
        return group;
    }

    public static Map<String, List<DynamicObject>> getSortGroup(String field, List<DynamicObject> data) {
        return getGroupSortMap(field, data);
    }

    /**
     * 组内时间段不重叠：后一段开始日期晚于前一段结束日期
     */
    public static Map<String, Boolean> checkTimeNonOverlap(Map<String, List<DynamicObject>> sortGroup) {
        Map<String, Boolean> result = new HashMap<>(16);
        sortGroup.forEach((key, list) -> {
            boolean nonOverlap = true;
            // Only neighbours are compared, which is enough because each group is sorted by start
            // date; a group of one row always counts as non-overlapping.
            for (int i = 1; i < list.size(); i++) {
                Date preEnd = list.get(i - 1).getDate("enddate");
                Date start = list.get(i).getDate("startdate");
                // A missing date on either side leaves that pair unchecked, and a single failing
                // pair marks the whole group false.
                if (preEnd != null && start != null && !HRDateTimeUtils.dayBefore(preEnd, start)) {
                    nonOverlap = false;
                }
            }
            result.put(key, nonOverlap);
        });
        return result;
    }

    /**
     * 组内最后一段的结束日期：离职时须早于最大结束日期，在职时须为最大结束日期
     */
    public static Map<String, Boolean> checkEndDate(Map<String, List<DynamicObject>> sortGroup, boolean isQuit) {
        Map<String, Boolean> result = new HashMap<>(16);
        Date maxEndDate = HRBaseUtils.getMaxEndDate();
        sortGroup.forEach((key, list) -> {
            // Only the row with the latest start date counts, so a group must not be empty; groups
            // from getGroupSortMap never are.
            Date lastEnd = list.get(list.size() - 1).getDate("enddate");
            boolean beforeMax = lastEnd != null && HRDateTimeUtils.dayBefore(lastEnd, maxEndDate);
            // One comparison serves both cases: for leavers the last end must be before the max
            // end date, for current staff it must not be. A missing last end counts as not before,
            // so it passes only when isQuit is false.
            result.put(key, isQuit == beforeMax);
        });
        return result;
    }

    /**
     * 结束日期不能晚于用工结束日期
     */
    public static void checkEndDate(StringBuilder msg, DynamicObject dy) {
        DynamicObject empDy = dy.getDynamicObject("employee");
        Date endDate = dy.getDate("enddate");
        // If any of the three dates is missing the row passes; the employee's end date is read
        // from the referenced employee.
        if (empDy != null && empDy.getDate("enddate") != null && endDate != null
            && HRDateTimeUtils.dayBefore(empDy.getDate("enddate"), endDate)) {
            addErrorMsg(msg, ResManager.loadKDString("结束日期不能晚于用工结束日期", "CommonServiceUtil_0", "hrmp-hrpi-business"));
        }
    }

    public static void checkTime(StringBuilder msg, Map<String, Boolean> continuity, String key) {
        // Only an explicit false fails; a key that is absent from the map passes.
        if (Boolean.FALSE.equals(continuity.get(key))) {
            addErrorMsg(msg, ResManager.loadKDString("同一人员的时间段不能重叠", "CommonServiceUtil_1", "hrmp-hrpi-business"));
        }
    }

    public static void checkStartDate(StringBuilder msg, Date startDate) {
        if (startDate == null) {
            addErrorMsg(msg, ResManager.loadKDString("开始日期不能为空", "CommonServiceUtil_2", "hrmp-hrpi-business"));
        }
    }

    public static void checkIsEmployee(StringBuilder msg, DynamicObject empDy) {
        if (empDy == null) {
            addErrorMsg(msg, ResManager.loadKDString("员工不存在", "CommonServiceUtil_3", "hrmp-hrpi-business"));
        }
    }

    /**
     * 同一分组中有一行校验失败时，该组其余行也失败
     */
    public static void checkGroup(List<DynamicObject> data, Map<String, List<DynamicObject>> sortGroup, InitOutParam initOutParam, Map<Long, HashSet<Long>> idMap, String field) {
        Map<Long, InitOutMessage> messages = initOutParam.getData();
        sortGroup.forEach((key, list) -> {
            // Each row's result is found through the id mapping, using the first id of the row's
            // set; a row missing from either map throws.
            List<InitOutMessage> groupMessages = list.stream().map(dy -> messages.get(idMap.get(dy.getLong("id")).iterator().next()))
                .collect(Collectors.toList());
            if (groupMessages.stream().anyMatch(message -> !message.isSuccess())) {
                // Rows that already failed keep their own message; only successful rows are
                // flipped, so no existing error text is overwritten.
                groupMessages.stream().filter(InitOutMessage::isSuccess).forEach(message -> {
                    message.setSuccess(false);
                    message.setMessage(ResManager.loadKDString("同一人员的其他数据校验失败", "CommonServiceUtil_4", "hrmp-hrpi-business"));
                });
            }
        });
    }

    public static void addErrorMsg(StringBuilder msg, String errorMsg) {
        // Messages are joined with a full-width semicolon, with no separator before the first one.
        if (msg.length() > 0) {
            msg.append("；");
        }
        msg.append(errorMsg);
    }

    /**
     * 由员工取人员；结束日期为空时，离职取用工结束日期，在职取最大结束日期
     */
    public static void initEmpAndNewPerson(List<DynamicObject> data, String dateField, boolean isQuit) {
        for (DynamicObject dy : data) {
            DynamicObject empDy = dy.getDynamicObject("employee");
            if (empDy != null) {
                dy.set("person", empDy.getDynamicObject("person"));
            }
            if (dy.getDate("enddate") == null) {
                Date empEnd = empDy == null ? null : empDy.getDate("enddate");
                // A leaver without an employee end date, and every current employee, gets the max
                // end date; an end date already present is never replaced.
                dy.set("enddate", isQuit && empEnd != null ? empEnd : HRBaseUtils.getMaxEndDate());
            }
        }
    }

    public static DynamicObject buildDy(DynamicObjectType type, DynamicObject source, String[] fields) {
        DynamicObject dy = new DynamicObject(type);
        for (String field : fields) {
            // Copies only the listed fields; with the list from getImportFields, the id of source
            // is not carried over.
            dy.set(field, source.get(field));
        }
        return dy;
    }

    public static void setEmpAndNewPerson(DynamicObject newDy, DynamicObject source) {
        newDy.set("employee", source.get("employee"));
        newDy.set("person", source.get("person"));
    }
}
