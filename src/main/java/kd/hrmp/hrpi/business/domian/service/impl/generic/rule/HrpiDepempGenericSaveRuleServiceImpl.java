/*
 * Applies save rules for hrpi_depemp records in the generic person save flow, reached through one
 * lazily created shared instance. initRuleExecute assigns numbers and fills default position, org
 * team and duty role values on each record. Outside validation and "initialize" calls,
 * customRuleExecute maps employees to their numbers, generates assign and serial numbers, and
 * passes the new numbers to the empposorgrel rule service; afterRuleExecute then refreshes numbers
 * through the code rule factory. The remaining methods build partial update rows that copy a
 * related value onto depemp records, checking in-memory history first and the database for what is
 * left.
 */
package kd.hrmp.hrpi.business.domian.service.impl.generic.rule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrpi.business.domian.service.impl.generic.factory.PersonGenericCodeRuleFactory;
import kd.hrmp.hrpi.business.helper.CodeRuleNumberHelper;
import kd.hrmp.hrpi.business.infrastructure.utils.QFilterUtil;
import kd.hrmp.hrpi.common.HRPIValueConstants;
import kd.hrmp.hrpi.common.generic.context.IPersonGenericContext;
import kd.hrmp.hrpi.common.generic.entity.PersonGenericRelateDataEntity;
import kd.hrmp.hrpi.common.generic.entity.PersonGenericSaveEntity;
import kd.hrmp.hrpi.common.generic.enums.PersonGenericOperateTypeEnums;
import kd.hrmp.hrpi.common.util.HRPIDynamicObjectUtil;

/**
 * @Description: 任职经历-保存自定义规则实现
 */
public class HrpiDepempGenericSaveRuleServiceImpl extends PersonGenericSaveRuleTimeService {
    /**
     * Used only to log the empty-collection case in customRuleExecute.
     */
    private static final Log LOGGER = LogFactory.getLog(HrpiDepempGenericSaveRuleServiceImpl.class);
    /**
     * Bound to hrpi_depemp; supplies the entity name for partial update rows and runs the database
     * query in setLabRelRecordToEmpDep.
     */
    private static final HRBaseServiceHelper DEPEMP_SERVICE_HELPER = new HRBaseServiceHelper("hrpi_depemp");
    /**
     * 特殊字段获取集合
     */
    private static final Set<String> SPECIALFIELD_SET = new HashSet<String>() {
        {
            // Redundancy fields listed here take the custom branch of updateRelateRuleExecute;
            // every other field goes to the parent implementation.
            this.add("dutyworkroles");
        }
    };

    //静态内部类单例模式
    public static HrpiDepempGenericSaveRuleServiceImpl getInstance() {
        // The instance is built the first time Holder is initialized, so every caller shares the
        // same object.
        return Holder.INSTANCE;
    }

    /**
     * 定义静态内部类，该内部类的实例与外部类的实例没有绑定关系，而且只有被调用时才会装载，从而实现了延迟加载
     *
     */
    private static class Holder {
        /**
         * 静态初始化器，由JVM来保证线程安全
         */
        static final HrpiDepempGenericSaveRuleServiceImpl INSTANCE = new HrpiDepempGenericSaveRuleServiceImpl();
    }


    /**
     * Numbers are assigned to the whole collection before the per-record defaults. initPosition
     * runs before initOtValueRuleExecute, so a record with no position reaches it with position -1
     * and a blank dutyworkroles is also set to -1. That -1 is the placeholder the dutyworkroles
     * branch of updateRelateRuleExecute later looks for.
     */
    @Override
    public void initRuleExecute(String entityNumber, DynamicObjectCollection dyColl, IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {
        //获取编号
        PersonGenericCodeRuleFactory.getInstance(personGenericContext,entityNumber).getNumbersAndSet(entityNumber,dyColl,"number");
        //初始化岗位，编制岗位为空时设置为-1
        for (DynamicObject dynamicObject : dyColl) {
            //初始化岗位
            initPosition(dynamicObject);
            //初始化组织团队及职责角色
            initOtValueRuleExecute(dynamicObject);
        }
    }

    /**
     * 编制岗位为空，设置为-1
     *
     * @param dynamicObject
     */
    private void initPosition(DynamicObject dynamicObject) {
        // A value of 0 means no position is set, and it is replaced with -1 rather than left
        // empty.
        long positionId = HRPIDynamicObjectUtil.getBasicDataValue(dynamicObject, "position");
        if (0 == positionId) {
            dynamicObject.set("position", -1L);
        }
    }

    /**
     * 初始化组织团队及职责角色
     *
     * @param dynamicObject
     */
    private void initOtValueRuleExecute(DynamicObject dynamicObject) {
        // All four ids are read before anything is written, so the orgteam and dutyworkroles
        // defaults are decided from the incoming values.
        long adminorgId = HRPIDynamicObjectUtil.getBasicDataValue(dynamicObject, "adminorg");
        long positionId = HRPIDynamicObjectUtil.getBasicDataValue(dynamicObject, "position");
        long orgteamId = HRPIDynamicObjectUtil.getBasicDataValue(dynamicObject, "orgteam");
        long dutyworkrolesId = HRPIDynamicObjectUtil.getBasicDataValue(dynamicObject, "dutyworkroles");
        // The org team defaults to the admin org, with the matching otclassify constant, only when
        // the admin org is positive and no team is set.
        if (adminorgId > 0 && orgteamId == 0) {
            dynamicObject.set("orgteam", adminorgId);
            dynamicObject.set("otclassify", HRPIValueConstants.OTCLASSIFY_1010);
        }
        // The check is != 0 rather than > 0, so a position of -1 is copied into dutyworkroles as
        // well.
        if (positionId != 0 && dutyworkrolesId == 0) {
            dynamicObject.set("dutyworkroles", positionId);
        }
    }

    /**
     * Validation runs and empty collections end here; number generation also stays off for the
     * "initialize" caller.
     */
    @Override
    protected void customRuleExecute(String entityNumber, DynamicObjectCollection dyColl, IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {
        PersonGenericOperateTypeEnums operateTypeEnums = personGenericContext.getOperateTypeEnums();
        if (PersonGenericOperateTypeEnums.VALIDATE == operateTypeEnums || CollectionUtils.isEmpty(dyColl)) {
            return;
        }

        if (CollectionUtils.isEmpty(dyColl)) {
            LOGGER.info("customRuleExecuteEmptyDys");
            return;
        }

        PersonGenericSaveEntity personGenericEntity = personGenericContext.getPersonGenericEntity();
        if (!"initialize".equals(personGenericEntity.getCaller())) {
            this.makeAssignNoAndSerialNo(entityNumber, dyColl, personGenericContext);
        }
    }

    /**
     * 生成分配号、流水号
     *
     */
    private void makeAssignNoAndSerialNo(String entityNumber, DynamicObjectCollection dyColl, IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {
        // The employee-number map must be built first, because assign and serial numbers are
        // derived from it. The generated numbers are written onto the records before
        // setNumberToEmpPos copies them to the position records.
        Map<Long, String> numberByDepEmp = this.setUpEmployIdAndNumberRel(dyColl, personGenericContext);
        this.generateNumberAndSerialNo(entityNumber,dyColl,numberByDepEmp);
        //更新任职信息中的编号
        setNumberToEmpPos(dyColl, personGenericContext, entityNumber);
    }

    public void generateNumberAndSerialNo(String entityNumber,DynamicObjectCollection dyColl, Map<Long, String> numberByDepEmp) {
        // The helper returns groups of records that still need serial numbers. The groups are
        // flattened into one list so a single getNumbers call covers them all, and the i-th
        // returned number belongs to the i-th record in serialList.
        Map<Long, List<DynamicObject>> serialMap = CodeRuleNumberHelper.getInstance().setAssignNoMapAndSerial(dyColl, numberByDepEmp);
        //生成流水号
        if (!HRMapUtils.isEmpty(serialMap)){
            List<DynamicObject> serialList = new ArrayList<>(10);
            for (Map.Entry<Long, List<DynamicObject>> eveDys : serialMap.entrySet()) {
                serialList.addAll(eveDys.getValue());
            }
            List<String> numbers = CodeRuleServiceHelper.getNumbers(entityNumber, serialList);
            //遍历生成的序列号修改对应任职经历
            if (!CollectionUtils.isEmpty(numbers)){
                // Collectors.toMap throws IllegalStateException if two records in dyColl share an
                // id. Records are matched back by id, so a serialList entry with no matching id in
                // dyColl is skipped.
                Map<Long,DynamicObject> contextMap = dyColl.stream().collect(Collectors.toMap(dy->dy.getLong("id"),dy->dy));
                // The loop is bounded by the count of returned numbers, so if fewer numbers come
                // back than records, the extra records keep their old values.
                for (int i=0;i< numbers.size();i++) {
                    DynamicObject dy = serialList.get(i);
                    String codeRuleValue = numbers.get(i);
                    DynamicObject conDy = contextMap.get(dy.getLong("id"));
                    if (conDy!=null){
                        conDy.set("number",codeRuleValue);
                        // The serial number is the text after the last hyphen; for example
                        // "E001-0003" gives "0003". A number with no hyphen gives lastIndexOf -1,
                        // so the whole string is used.
                        String serial = codeRuleValue.substring(codeRuleValue.lastIndexOf("-") + 1);
                        conDy.set("serialno",serial);
                    }
                }
            }
        }
    }

    /**
     * 设置编号到任职信息
     *
     * @param totalDys               所有任职经历
     * @param personGenericContext   上下文
     */
    private void setNumberToEmpPos(DynamicObjectCollection totalDys, IPersonGenericContext<PersonGenericSaveEntity> personGenericContext, String entityNumber) {
        // The depemp numbers are handed to the empposorgrel rule service, using field "number" and
        // flag "1". Only a non-empty result is registered on the save entity under this entity
        // number.
        HrpiEmpposorgrelGenericSaveRuleServiceImpl empposorgrelGenericSaveRuleService = HrpiEmpposorgrelGenericSaveRuleServiceImpl.getInstance();
        PersonGenericRelateDataEntity personGenericRelateDataEntity = empposorgrelGenericSaveRuleService.updateNumber(personGenericContext,totalDys,"number","1");
        if (!personGenericRelateDataEntity.isEmpty()) {
            //设置更新结果
            personGenericContext.getPersonGenericEntity().addRelateDataEntity(entityNumber, personGenericRelateDataEntity);
        }
    }

    /**
     * 建立人员boId与人员编号的对应关系
     *
     * @param dyColl                 所有任职经历
     * @param personGenericContext   上下文
     * @return
     */
    private Map<Long,String> setUpEmployIdAndNumberRel(DynamicObjectCollection dyColl, IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {
        // The map is seeded from employee history records, keyed by boid, with the record id used
        // when boid is 0. The same map is then passed to getNumberByDepEmp together with the
        // depemp records and returned.
        PersonGenericSaveEntity personGenericEntity = personGenericContext.getPersonGenericEntity();
        DynamicObjectCollection hisDyns = personGenericEntity.getHisDyns("hrpi_employee");
        Map<Long, String> empMap = new HashMap<>(16);
        if (!CollectionUtils.isEmpty(hisDyns)){
            for (DynamicObject hisDy : hisDyns) {
                long boId = hisDy.getLong("boid");
                if (boId==0L){
                    boId = hisDy.getLong("id");
                }
                //map-k:人员boId-v编号
                empMap.put(boId,hisDy.getString("empnumber"));
            }
        }
        CodeRuleNumberHelper.getInstance().getNumberByDepEmp(dyColl,empMap);
        return empMap;
    }

    /**
     * 按人员判断其任职经历是否全部离职
     *
     * @param dyColl 所有任职经历
     * @return K-人员Id V-是否全离职
     */
    public Map<Long,Boolean> getQuitInfoMap(DynamicObjectCollection dyColl) {
        //先按人员 groupby
        Map<Long, List<DynamicObject>> employDyMap = dyColl.stream().collect(Collectors.groupingBy(dy -> HRPIDynamicObjectUtil.getBasicDataValue(dy, "employee")));
        Map<Long, Boolean> quitMap = new HashMap<>(16);
        for (Map.Entry<Long, List<DynamicObject>> eveDys : employDyMap.entrySet()) {
            List<DynamicObject> depDys = eveDys.getValue();
            Long employId = eveDys.getKey();
            //离职
            List<String> loseStatus = depDys.stream().filter(dy -> "2".equals(dy.getString("businessstatus"))).map(dy -> dy.getString("businessstatus")).collect(Collectors.toList());
            //全离职true
            quitMap.put(employId,(!CollectionUtils.isEmpty(loseStatus) && loseStatus.size() == depDys.size()));
        }
        return quitMap;
    }

    /**
     * 更新冗余字段
     *
     * @param entityNumber      实体编码
     * @param personRelateMap   关联字段集合
     * @param dyCollData        实体currentMap数据
     * @param redundancyField   需要更新的冗余字段
     * @param relateField       关联字段
     * @return
     */
    @Override
    protected DynamicObjectCollection updateRelateRuleExecute(String entityNumber, Map<Long, Object> personRelateMap, DynamicObjectCollection dyCollData, String redundancyField, String relateField) {
        // For the special fields, each related id is applied to at most one record.
        if (!SPECIALFIELD_SET.contains(redundancyField)){
            return super.updateRelateRuleExecute(entityNumber,personRelateMap,dyCollData,redundancyField,relateField);
        }
        // id集合
        Set<Long> relateIds = personRelateMap.keySet();
        //构造数据
        DynamicObjectCollection updateDyColl = new DynamicObjectCollection();
        for (DynamicObject dy : dyCollData) {
            long relateId = HRPIDynamicObjectUtil.getBasicDataValue(dy, relateField);
            // 更新的数据集不包含
            if (!relateIds.contains(relateId)) {
                continue;
            }
            // The row type holds only id and the redundancy field, so the update touches just
            // those columns.
            DynamicObjectType subDataEntityType = EntityMetadataCache.getSubDataEntityType(entityNumber, Arrays.asList("id",redundancyField));
            DynamicObject updateRelateDy = (DynamicObject) subDataEntityType.createInstance();
            //防脏
            if (!HRObjectUtils.isEmpty(getEntityBillNoField(updateRelateDy)) && !redundancyField.equals(getEntityBillNoField(updateRelateDy))){
                updateRelateDy.set(getEntityBillNoField(updateRelateDy),"DEFAULT_BILLNO");
            }
            updateRelateDy.set("id",dy.getLong("id"));
            if (HRStringUtils.equals(redundancyField,"dutyworkroles")){
                long dutyworkrolesId = HRPIDynamicObjectUtil.getBasicDataValue(dy, "dutyworkroles");
                // Only records still holding the -1 placeholder from initRuleExecute get a row.
                // Records with a real duty role produce none, but their related id is still used
                // up by the remove below.
                if (dutyworkrolesId == -1L){
                    //填充数据
                    Object relateObj = personRelateMap.get(relateId);
                    updateRelateDy.set(redundancyField,relateObj);
                    updateDyColl.add(updateRelateDy);
                }
            }
            // 关联id
            relateIds.remove(relateId);
        }
        return updateDyColl;
    }

    /**
     * 非初始化调用时，获取并更新编号
     *
     * @param entityNumber           实体
     * @param dyColl                 万能异动的数据
     * @param personGenericContext   上下文信息
     */
    @Override
    protected void afterRuleExecute(String entityNumber, DynamicObjectCollection dyColl, IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {
        // Number refresh is skipped for the "initialize" caller, the same condition
        // customRuleExecute uses.
        PersonGenericSaveEntity personGenericEntity = personGenericContext.getPersonGenericEntity();
        if (!"initialize".equals(personGenericEntity.getCaller())) {
            //获取编号
            PersonGenericCodeRuleFactory.getInstance(personGenericContext,entityNumber).getNumbersAndUpdate(entityNumber,dyColl,"number");
        }
    }

    /**
     * @param personGenericContext
     * @param recordDepIdMap
     * @param relateField 任职经历字段
     * @param quitInfoMap
     * @return
     */
    public PersonGenericRelateDataEntity setLabRelRecordToEmpDep(IPersonGenericContext<PersonGenericSaveEntity> personGenericContext, Map<Long, Object> recordDepIdMap, String relateField, Map<Long, Boolean> quitInfoMap) {
        // Copies related values onto depemp records in two passes. It first uses in-memory history
        // records (type "1"), whose rows go to the history map. If any related id or history record
        // fails to match, it queries the database by every id in recordDepIdMap, not just the
        // unmatched ones, and those rows go to the database map.
        PersonGenericRelateDataEntity relateDataEntity = new PersonGenericRelateDataEntity("hrpi_depemp");
        Set<Long> depIdSet = recordDepIdMap.keySet();
        Set<Long> notHandleSet = new HashSet<>(depIdSet);
        PersonGenericSaveEntity personGenericEntity = personGenericContext.getPersonGenericEntity();
        DynamicObjectCollection dyCollData = personGenericEntity.getHisDyns("hrpi_depemp");
        if (!CollectionUtils.isEmpty(dyCollData)) {
            DynamicObjectCollection updateHisDyColl = this.updateRelateRuleExecute(recordDepIdMap, dyCollData, relateField, notHandleSet, "1", quitInfoMap);
            if (!CollectionUtils.isEmpty(updateHisDyColl)) {
                // 设置历史事务处理结果
                relateDataEntity.setRelateHisDyMap(updateHisDyColl);
            }
        }
        //存在未处理数据时，查询数据库数据更新
        if (!CollectionUtils.isEmpty(notHandleSet)) {
            //查询数据库中的任职经历
            QFilter qFilter = new QFilter("id", "in", depIdSet).and(QFilterUtil.getDataStatusFilter()).and(QFilterUtil.getCurrentQf());
            // The query is limited to current, valid data by the status and current-version
            // filters, and reads only id, assignno, boid, employee and the related field.
            DynamicObjectCollection depDyColl = DEPEMP_SERVICE_HELPER.queryOriginalCollection(String.format("id,assignno,boid,employee,%s", relateField), qFilter.toArray());
            if (!CollectionUtils.isEmpty(depDyColl)) {
                DynamicObjectCollection updateDyColl = updateRelateRuleExecute(recordDepIdMap, depDyColl, relateField, notHandleSet, "0", quitInfoMap);
                if (!CollectionUtils.isEmpty(updateDyColl)) {
                    // 设置数据库事务处理结果
                    relateDataEntity.setRelateDbDyMap(updateDyColl);
                }
            }
        }
        return relateDataEntity;
    }

    /**
     * 构造任职经历关联字段的更新数据
     *
     * @param personRelateMap 更新数据Map<任职经历Id, 关联字段值>
     * @param dyCollData      任职经历数据集新增好的数据/数据库历史数据
     * @param relateField     关联字段
     * @param notHandleSet    未处理的Id集合
     * @param type            0-数据库 1-历史
     * @return
     */
    private DynamicObjectCollection updateRelateRuleExecute(Map<Long, Object> personRelateMap, DynamicObjectCollection dyCollData, String relateField, Set<Long> notHandleSet, String type, Map<Long, Boolean> quitInfoMap) {
        // id集合
        Set<Long> personIdSet = personRelateMap.keySet();
        //构造数据
        DynamicObjectCollection updateDyColl = new DynamicObjectCollection();
        for (DynamicObject dy : dyCollData) {
            // quitInfoMap must hold an entry for every employee met here, because a missing key
            // yields null and unboxing it throws NullPointerException. Employees whose records are
            // all quit get no update.
            long empId = HRPIDynamicObjectUtil.getBasicDataValue(dy,"employee");
            //人员已全部离职则跳过
            if (quitInfoMap.get(empId)){
                continue;
            }
            // History rows match on boid, falling back to id when boid is 0; database rows match
            // on id.
            long matchId = dy.getLong("boid");
            if ("1".equals(type)) {
                //无boid时取id
                if (matchId == 0) {
                    matchId = dy.getLong("id");
                }
            } else {
                matchId = HRPIDynamicObjectUtil.getBasicDataValue(dy, "id");
            }
            // 更新的数据集包含
            if (personIdSet.contains(matchId)) {
                notHandleSet.remove(matchId);
                // The row type includes assignno, but only id and the related field are set on it.
                DynamicObjectType subDataEntityType = EntityMetadataCache.getSubDataEntityType(DEPEMP_SERVICE_HELPER.getEntityName(),
                        Arrays.asList("id", relateField, "assignno"));
                DynamicObject updateRelateDy = (DynamicObject) subDataEntityType.createInstance();
                updateRelateDy.set("id", dy.getLong("id"));
                //填充数据
                updateRelateDy.set(relateField, personRelateMap.get(matchId));
                updateDyColl.add(updateRelateDy);
            } else {
                // Unmatched keys are collected; setLabRelRecordToEmpDep uses a non-empty set to
                // decide whether to query the database.
                notHandleSet.add(matchId);
            }
        }
        return updateDyColl;
    }

    /**
     * 赋值关系字段
     *
     * @param relateData 数据库数据
     */
    @Override
    public void mergeRelateDataField(DynamicObject relateData, DynamicObject targetData, Set<String> redundancyFields) {
        // The parent merge runs first, then three fields get their own rules. laborrelrecord is
        // taken from the stored record only when the target has none. number and assignno are
        // taken from the stored record whenever the old value is non-empty, so existing numbers
        // are kept.
        super.mergeRelateDataField(relateData, targetData, redundancyFields);
        // 数据库字段
        DataEntityPropertyCollection properties = relateData.getDynamicObjectType().getProperties();
        // laborrelrecord
        if (properties.containsKey("laborrelrecord")) {
            long laborrelrecord = HRPIDynamicObjectUtil.getBasicDataValue(targetData, "laborrelrecord");
            if (0 == laborrelrecord) {
                this.mergeRelateDataValue(relateData, targetData, properties, "laborrelrecord");
            }
        }
        // 旧值number不为空时合并旧值，防脏
        if (properties.containsKey("number") && HRStringUtils.isNotEmpty(relateData.getString("number"))) {
            this.mergeRelateDataValue(relateData, targetData, properties, "number");
        }
        // 旧值assignno不为空时合并旧值，防脏
        if (properties.containsKey("assignno") && HRStringUtils.isNotEmpty(relateData.getString("assignno"))) {
            this.mergeRelateDataValue(relateData, targetData, properties, "assignno");
        }
    }
}
