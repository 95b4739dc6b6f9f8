/*
 * Number helpers for depemp records: looks up employee numbers, and sets the assign number of
 * records still without a serial number, grouping them by employee for serial numbering.
 */
package kd.hrmp.hrpi.business.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrpi.common.util.HRPIDynamicObjectUtil;

/**
 * Fills in employee numbers and assign numbers of depemp rows. getNumberByDepEmp adds to a
 * caller-owned map the empnumber of each employee not yet in it, with one hrpi_employee query per
 * call. setAssignNoMapAndSerial reads that map, so it should run after the map holds every
 * employee of the rows. Rows whose employee has no entry get a null assignno. Only rows with an
 * empty serialno are changed, and they come back grouped by employee id in the order each employee
 * first appears.
 */
public class CodeRuleNumberHelper {

    private static final CodeRuleNumberHelper INSTANCE = new CodeRuleNumberHelper();

    public static CodeRuleNumberHelper getInstance() {
        return INSTANCE;
    }

    /**
     * 补全人员编号：empMap中没有的人员从库中查询，放入人员id -> 员工编号
     */
    public void getNumberByDepEmp(DynamicObjectCollection depemps, Map<Long, String> empMap) {
        // Ids come through getBasicDataValue, so a row without an employee gives 0, and 0 is then
        // queried like any other id.
        Set<Long> employeeIds = depemps.stream().map(dy -> HRPIDynamicObjectUtil.getBasicDataValue(dy, "employee"))
                .filter(id -> !empMap.containsKey(id)).collect(Collectors.toSet());
        if (employeeIds.isEmpty()) {
            return;
        }
        DynamicObject[] employees = new HRBaseServiceHelper("hrpi_employee").query("id,empnumber", new QFilter("id", "in", employeeIds).toArray());
        for (DynamicObject employee : employees) {
            empMap.put(employee.getLong("id"), employee.getString("empnumber"));
        }
    }

    /**
     * 无流水号的任职经历：分配号设为人员编号
     *
     * @return 人员id -> 需生成流水号的任职经历
     */
    public Map<Long, List<DynamicObject>> setAssignNoMapAndSerial(DynamicObjectCollection depemps, Map<Long, String> empMap) {
        Map<Long, List<DynamicObject>> serialMap = new LinkedHashMap<>(16);
        for (DynamicObject depemp : depemps) {
            if (HRStringUtils.isNotEmpty(depemp.getString("serialno"))) {
                continue;
            }
            long employeeId = HRPIDynamicObjectUtil.getBasicDataValue(depemp, "employee");
            depemp.set("assignno", empMap.get(employeeId));
            // The LinkedHashMap keeps employees in first-seen order: rows for 551, 552, 551 give
            // keys 551 then 552, and 551's two rows stay in row order.
            serialMap.computeIfAbsent(employeeId, key -> new ArrayList<>()).add(depemp);
        }
        return serialMap;
    }
}
