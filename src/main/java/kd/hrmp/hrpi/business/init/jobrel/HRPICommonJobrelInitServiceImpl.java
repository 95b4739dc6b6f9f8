/*
 * Validates and then saves imported employee job level and job grade records as new
 * "hrpi_empjobrel" data during initialization. businessValidate first fills employee and
 * current-person references on each row. It then computes three things shared by every row's
 * checks: the employees that already have records, the rows grouped by employee.id, and the
 * overlap and end-date results per group. Each row's errors are gathered into one message.
 * businessSave builds a new record for each row whose validation status passes, re-resolves level
 * and grade against their schemes by name, and saves everything in one batch. Subclasses supply
 * the quit flag and their own per-row validation and record customization.
 */
package kd.hrmp.hrpi.business.init.jobrel;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.init.InitOutMessage;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrpi.business.infrastructure.utils.QFilterUtil;
import kd.hrmp.hrpi.business.init.HRPICommonInitService;
import kd.hrmp.hrpi.business.init.common.CommonServiceUtil;
import kd.hrmp.hrpi.common.HRPIValueConstants;
import kd.hrmp.hrpi.common.util.InitValidateUtil;

public abstract class HRPICommonJobrelInitServiceImpl extends HRPICommonInitService {

    /**
     * Records the scheme lookups and any exception swallowed while re-resolving level and grade.
     */
    private static final Log LOGGER = LogFactory.getLog(HRPICommonJobrelInitServiceImpl.class);

    @Override
    @SuppressWarnings("unchecked")
    public void businessValidate(Map<String, Object> param, Map<String, Object> dysMap) {
        // dysMap must carry "data" as the imported rows and "idmapping" from each row id to a set
        // of ids used as message keys.
        List<DynamicObject> data = (List<DynamicObject>) dysMap.get("data");
        Map<Long, HashSet<Long>> idMap = (Map<Long, HashSet<Long>>) dysMap.get("idmapping");

        //初始化数据
        initData(data);

        //查询哪些人员已存在于数据库(业务规则不可初始化)
        Set<Long> jobrelSet = CommonServiceUtil.existsEmpIdByData(data, "hrpi_empjobrel");
        //分组获取数据
        final Map<String, List<DynamicObject>> sortGroup = CommonServiceUtil.getGroupSortMap("employee.id", data);
        //检查重叠
        final Map<String, Boolean> continuity = CommonServiceUtil.checkTimeNonOverlap(sortGroup);
        //检查离职日期
        final Map<String, Boolean> endDateMap = CommonServiceUtil.checkEndDate(sortGroup, isQuit());

        // Each row's checks append to one shared StringBuilder, and the collected text, whatever
        // it holds, is recorded against the row.
        data.stream().forEach(dy -> {
            StringBuilder msg = new StringBuilder();
            Long id = (Long) dy.get("id");
            // Only the first element the set's iterator returns is used; with more than one
            // element, HashSet gives no defined order.
            Long midId = idMap.get(id).iterator().next();

            checkIsEmployee(msg, dy);
            checkJobInfo(msg, jobrelSet, dy);
            CommonServiceUtil.checkTime(msg, continuity, dy.getString("employee.id"));
            CommonServiceUtil.checkStartDate(msg, dy.getDate("startdate"));
            checkOtherThing(dy, msg);
            // The subclass check runs last, so its messages follow those of the common checks.
            cusBusinessValidate(dy, endDateMap, msg);
            InitValidateUtil.addMsg(getInitOutParam(), midId, String.valueOf(id), msg.toString());
        });

        // Runs after every per-row message is recorded and works across each employee's group of
        // rows.
        CommonServiceUtil.checkGroup(data, sortGroup, this.getInitOutParam(), idMap, "employee.id");
    }

    @Override
    public void initData(List<DynamicObject> data) {
        //给人员id和当前人员信息id赋值
        CommonServiceUtil.initEmpAndNewPerson(data, "startdate", isQuit());
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean businessSave(Map<String, Object> param, Map<String, Object> dysMap) {
        // Reads the same "data" and "idmapping" entries that businessValidate reads.
        List<DynamicObject> data = (List<DynamicObject>) dysMap.get("data");
        Map<Long, HashSet<Long>> idmapping = (Map<Long, HashSet<Long>>) dysMap.get("idmapping");

        Map<Long, InitOutMessage> outMessageMap =  getInitOutParam().getData();
        //职级职等
        DynamicObjectType jobType = EntityMetadataCache.getDataEntityType("hrpi_empjobrel");
        // These are the fields buildDy copies from the imported row into the new record.
        String[] needImpPros = getImportFields(jobType);
        DynamicObjectCollection jobCollection = new DynamicObjectCollection(jobType, null);
        //分组获取数据
        final Map<String, List<DynamicObject>> sortGroup = CommonServiceUtil.getSortGroup("employee.id", data);

        data.forEach(tempDy -> {
            // Returning inside the lambda skips only this row, which leaves rows whose recorded
            // status fails out of the save.
            if (!InitValidateUtil.checkDateStatus(outMessageMap, idmapping, tempDy)) {
                return;
            }

            //职级职等
            DynamicObject newJobDy = CommonServiceUtil.buildDy(jobType, tempDy, needImpPros);
            newJobDy.set("initbatch", getInitInParam().getBatchNumber());
            setCommonFilet(newJobDy);
            CommonServiceUtil.setEmpAndNewPerson(newJobDy, tempDy);
            cusDynamicObject(newJobDy, sortGroup);
            // This is set after cusDynamicObject, so it overwrites any variation type the subclass
            // put there.
            newJobDy.set("variationtype", HRPIValueConstants.ACTION_TYPE_INIT);
            // A failure here is logged and swallowed, and the record is still added with whatever
            // references were set before the exception.
            try{
                setjobLevelOrjobGrade(newJobDy);
            }catch (Exception exception){
                LOGGER.error("setjobLevelOrjobGrade is exception:", exception);
            }
            jobCollection.add(newJobDy);
        });

        // With no rows to save, saveBatch is not called and the method reports success; otherwise
        // it returns the batch's "success" flag.
        if (!CollectionUtils.isEmpty(jobCollection)) {
            Map<String, Object> paramMap = buildDatasByCollection(jobCollection);
            Map<String, Object> result = this.personGenericService.saveBatch(paramMap);
            return (Boolean) result.get("success");
        }

        return true;
    }

    /**
     * Each filled, non-null scheme reference is replaced by the current scheme record of that
     * name. If one of that scheme's entries has the same name as the level or grade, it replaces
     * that reference too. For example, level "P5" with scheme "Tech" loads the current "Tech"
     * scheme, and the entry whose joblevel_name is "P5" becomes joblevel. If no entry matches, the
     * original level stays; with no current scheme of that name, the original scheme stays too.
     */
    private void setjobLevelOrjobGrade(DynamicObject newJobDy) {
        DynamicObject jobLevel = newJobDy.getDynamicObject("joblevel");
        if (jobLevel != null) {
            String jobLevelName = jobLevel.getString("name");
            DynamicObject joblevelscm = newJobDy.getDynamicObject("joblevelscm");
            if (joblevelscm != null) {
                String jobLevelScmName = joblevelscm.getString("name");
                // Matching is by name only, combined with the current-data filter from
                // QFilterUtil.
                QFilter qFilter = new QFilter("name", "=", jobLevelScmName);
                DynamicObject jobLevelScmDy = HRBaseServiceHelper.create("hbjm_joblevelscmhr")
                    .loadDynamicObject(new QFilter[]{qFilter, QFilterUtil.getCurrentQf()});
                LOGGER.info("setjobLevelOrjobGrade#jobLevelName={},jobLevelScmName={},jobLevelScmDy={}",
                    jobLevelName, jobLevelScmName, jobLevelScmDy);
                newJobDy.set("joblevelscm", jobLevelScmDy == null ? joblevelscm : jobLevelScmDy);
                DynamicObjectCollection entryEntity = jobLevelScmDy == null ? null : jobLevelScmDy.getDynamicObjectCollection("entryentity");
                if (!CollectionUtils.isEmpty(entryEntity)) {
                    for (DynamicObject dy : entryEntity) {
                        // The first entry whose name matches wins, and the loop stops there.
                        if (HRStringUtils.equals(jobLevelName, dy.getString("joblevel_name"))) {
                            newJobDy.set("joblevel", dy);
                            break;
                        }
                    }
                }
            }
        }

        // Grades are resolved independently of levels, in the same way, against the grade scheme
        // entries.
        DynamicObject jobGrade = newJobDy.getDynamicObject("jobgrade");
        if (jobGrade != null) {
            String jobGradeName = jobGrade.getString("name");
            DynamicObject jobgradescm = newJobDy.getDynamicObject("jobgradescm");
            if (jobgradescm != null) {
                String jobGradeScmName = jobgradescm.getString("name");
                QFilter filter = new QFilter("name", "=", jobGradeScmName);
                DynamicObject jobGradeScmDy = HRBaseServiceHelper.create("hbjm_jobgradescmhr")
                    .loadDynamicObject(new QFilter[]{filter, QFilterUtil.getCurrentQf()});
                LOGGER.info("setjobLevelOrjobGrade#jobGradeName={},jobGradeScmName={},jobGradeScmDy={}",
                    jobGradeName, jobGradeScmName, jobGradeScmDy);
                newJobDy.set("jobgradescm", jobGradeScmDy == null ? jobgradescm : jobGradeScmDy);
                DynamicObjectCollection entryEntity = jobGradeScmDy == null ? null : jobGradeScmDy.getDynamicObjectCollection("entryentity");
                if (!CollectionUtils.isEmpty(entryEntity)) {
                    for (DynamicObject dy : entryEntity) {
                        if (HRStringUtils.equals(jobGradeName, dy.getString("jobgrade_name"))) {
                            newJobDy.set("jobgrade", dy);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies the start date into bsed on the new record.
     */
    public void setCommonFilet(DynamicObject newJobDy) {
        newJobDy.set("bsed", newJobDy.get("startdate"));
    }

    /**
     * The common checks run even when the employee is missing, and the date comparison is skipped
     * only then.
     */
    private void checkIsEmployee(StringBuilder msg, DynamicObject dynamicObject) {
        DynamicObject empDy = dynamicObject.getDynamicObject("employee");
        CommonServiceUtil.checkIsEmployee(msg, empDy);
        CommonServiceUtil.checkEndDate(msg, dynamicObject);

        if (Objects.isNull(empDy)) {
            return;
        }

        //开始日期必须大于等于用工开始日期
        Date empDate = empDy.getDate("startdate");
        Date jobStartDate = dynamicObject.getDate("startdate");
        // A job start on the same day as the employment start passes, since only a strictly
        // earlier date is rejected.
        if (jobStartDate.compareTo(empDate) < 0) {
            CommonServiceUtil.addErrorMsg(msg, ResManager.loadKDString("开始日期必须大于等于用工开始日期", "HRPICommonJobrelInitServiceImpl_2", "hrmp-hrpi-business"));
        }
    }

    /**
     * Appends every rule that fails rather than stopping at the first, so one row can report
     * several errors.
     */
    private void checkJobInfo(StringBuilder msg, Set<Long> jobrelSet, DynamicObject dynamicObject) {
        if (jobrelSet.contains(dynamicObject.getLong("employee.id"))) {
            CommonServiceUtil.addErrorMsg(msg, ResManager.loadKDString("系统中已存在该人员的职级职等信息", "HRPICommonJobrelInitServiceImpl_1", "hrmp-hrpi-business"));
        }

        DynamicObject jobLevel = dynamicObject.getDynamicObject("joblevel");
        DynamicObject jobGrade = dynamicObject.getDynamicObject("jobgrade");
        DynamicObject joblevelscm = dynamicObject.getDynamicObject("joblevelscm");
        DynamicObject jobgradescm = dynamicObject.getDynamicObject("jobgradescm");

        // A row must carry at least one of level or grade.
        if (jobLevel == null && jobGrade == null) {
            CommonServiceUtil.addErrorMsg(msg, ResManager.loadKDString("职级职等至少填写一个", "HRPICommonJobrelInitServiceImpl_3", "hrmp-hrpi-business"));
        }

        // Each filled level or grade needs its scheme, because save looks the scheme up by name to
        // resolve the level or grade.
        if (jobLevel != null && joblevelscm == null) {
            CommonServiceUtil.addErrorMsg(msg, ResManager.loadKDString("职级对应的职级方案不能为空", "HRPICommonJobrelInitServiceImpl_4", "hrmp-hrpi-business"));
        }

        if (jobGrade != null && jobgradescm == null) {
            CommonServiceUtil.addErrorMsg(msg, ResManager.loadKDString("职等对应的职等方案不能为空", "HRPICommonJobrelInitServiceImpl_5", "hrmp-hrpi-business"));
        }
    }

    /**
     * An end date equal to the start date passes; only an end date before the start adds an error.
     */
    private void checkOtherThing(DynamicObject item, StringBuilder msg) {
        Date startdate = item.getDate("startdate");
        Date enddate = item.getDate("enddate");

        if (enddate.compareTo(startdate) < 0) {
            addErrorMsg(msg, ResManager.loadKDString("结束日期必须大于等于开始日期", "HRPIQuitJobrelInitServiceImpl_1", "hrmp-hrpi-business"));
        }
    }

    /**
     * Passed to initEmpAndNewPerson and to the group end-date check, which changes how they treat
     * the rows.
     */
    public abstract boolean isQuit();

    /**
     * Called for each new record in businessSave, after the common fields are copied and before
     * variationtype and level or grade re-resolution.
     */
    public abstract void cusDynamicObject(DynamicObject newDy, Map<String, List<DynamicObject>> sortGroup);

    /**
     * Receives the per-employee end-date results computed in businessValidate and appends any
     * errors to the row's message.
     */
    public abstract void cusBusinessValidate(DynamicObject dy, Map<String, Boolean> endDateMap, StringBuilder msg);
}
