/*
 * Coordinates charge-person records, which link an administrative org to the person assignments
 * (depemp rows) in charge of it, on top of a domain service and several repositories. Add, modify
 * and remove each have the service change the records and then write a change log with operate
 * type "0", "2" or "1". Add and remove can also push the change to position charges, and the
 * position-driven sync reuses both. getLogContent turns those log rows back into readable text,
 * and dataUpgrade builds records from existing person-role relations. The query methods batch-load
 * assignments and photo data once, then return per-record maps grouped by org or person id.
 */
package kd.hrmp.hrpi.business.application.impl.charge;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRBaseUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrpi.business.application.charge.IChargeApplication;
import kd.hrmp.hrpi.business.domian.repository.HRPIChargeLogRepository;
import kd.hrmp.hrpi.business.domian.repository.HRPIChargePersonRepository;
import kd.hrmp.hrpi.business.domian.repository.HRPIDepempRepository;
import kd.hrmp.hrpi.business.domian.repository.HRPIPersonRepository;
import kd.hrmp.hrpi.business.domian.repository.HRPIPersonRolerelRepository;
import kd.hrmp.hrpi.business.domian.service.IChargeService;
import kd.hrmp.hrpi.business.domian.service.impl.ChargeServiceImpl;
import kd.hrmp.hrpi.business.domian.service.impl.SynChargeToUserService;
import kd.hrmp.hrpi.common.HRPIChargePersonConstants;
import kd.hrmp.hrpi.common.enums.ChangeSourceEnum;
import kd.hrmp.hrpi.common.model.charge.ModifyResult;

/**
 * <p>负责人应用接口实现类</p>
 */
public class ChargeApplicationImpl implements IChargeApplication, HRPIChargePersonConstants {

    /**
     * Used only by the org queries and the parent-org lookups, to trace each batch load and to
     * record failures of the external structure calls.
     */
    private static final Log logger = LogFactory.getLog(ChargeApplicationImpl.class);

    /**
     * Domain service that performs the writes, the change log and the position-charge sync for
     * add, modify and remove; obtained once through its getInstance.
     */
    private IChargeService chargeService = ChargeServiceImpl.getInstance();

    /**
     * Charge-person repository, used for the by-org, by-person and by-position queries, for the
     * bulk save in dataUpgrade, and for empty records built through its service helper.
     */
    private HRPIChargePersonRepository chargePersonRepository = HRPIChargePersonRepository.getInstance();

    /**
     * Read only by getLogContent, to fetch the persons of each log and the field-level entries of
     * modify logs.
     */
    private HRPIChargeLogRepository chargeLogRepository = HRPIChargeLogRepository.getInstance();

    /**
     * Writes first, then logs, then optionally syncs positions, so the log and the position
     * charges are derived from records already handed to the service. The position-driven add path
     * calls this with records built from assignments.
     */
    @Override
    public void addChargePerson(ChargePersonParam chargePersonParam) {
        List<DynamicObject> chargePersons = chargePersonParam.getChargePersons();
        // An empty list stops here, so a no-op call produces no log row and no position sync.
        if (CollectionUtils.isEmpty(chargePersons)) {
            return;
        }
        ChangeSourceEnum changeSourceEnum = chargePersonParam.getChangeSourceEnum();
        chargeService.addChargePerson(chargePersons);
        // "0" is the operate type that getLogContent renders as the combo label followed by the
        // person list; the group-log flag from the parameter is passed on unchanged.
        chargeService.writeChargeLog(chargePersons, "0", changeSourceEnum, chargePersonParam.isGroupLog());

        // 是否同步到岗位负责人
        if (chargePersonParam.isSynPosition()) {
            // Uses the same "0" code, so the position side is told these are additions.
            chargeService.setPositionCharge(chargePersons, "0", changeSourceEnum);
        }
    }

    /**
     * Unlike add and remove, this handles a single record and never syncs positions; a null record
     * is ignored.
     */
    @Override
    public void modifyChargePerson(DynamicObject chargePerson, ChangeSourceEnum changeSourceEnum) {
        if (chargePerson == null) {
            return;
        }
        // The ModifyResult from the service goes to the log writer under operate type "2";
        // getLogContent later reads the field-level entries of such logs from the log repository.
        ModifyResult modifyResult = chargeService.modifyChargePerson(chargePerson);
        chargeService.writeChargeLog(chargePerson, "2", changeSourceEnum, modifyResult);
    }

    /**
     * Mirror of addChargePerson with operate type "1": records are removed, logged, and optionally
     * withdrawn from position charges, in that order. An empty list returns before any call.
     */
    @Override
    public void removeChargePerson(ChargePersonParam chargePersonParam) {
        List<DynamicObject> chargePersonList = chargePersonParam.getChargePersons();
        if (CollectionUtils.isEmpty(chargePersonList)) {
            return;
        }
        ChangeSourceEnum changeSourceEnum = chargePersonParam.getChangeSourceEnum();
        chargeService.removeChargePerson(chargePersonList);
        chargeService.writeChargeLog(chargePersonList, "1", changeSourceEnum, chargePersonParam.isGroupLog());

        // 是否同步到岗位负责人
        if (chargePersonParam.isSynPosition()) {
            chargeService.setPositionCharge(chargePersonList, "1", changeSourceEnum);
        }
    }

    /**
     * Produces display text for one page of log rows, keyed by log id. All lookups are batched
     * before the loop: persons per log, field entries of modify logs grouped by log id, the
     * assignments named in those entries, the labels of the operatetype combo, and the display
     * names of charge-person fields. Each row is then formatted by the private overload.
     */
    @Override
    public Map<Long, String> getLogContent(DynamicObjectCollection pageData) {
        // Modify logs ("2") are tracked separately because only they have field entries to load;
        // every row's id goes into ids.
        Set<Long> modifyDataIdSet = Sets.newHashSetWithExpectedSize(16);
        Set<Long> ids = Sets.newHashSetWithExpectedSize(16);
        for (DynamicObject pageDatum : pageData) {
            if (HRStringUtils.equals(pageDatum.getString("operatetype"), "2")) {
                modifyDataIdSet.add(pageDatum.getLong("id"));
            }
            ids.add(pageDatum.getLong("id"));
        }

        // Only id and person are selected; the person collection of each log feeds the add/remove
        // text. Collectors.toMap throws IllegalStateException if the query returns one id twice.
        DynamicObject[] chargeLogInfoArr = chargeLogRepository.queryLogById("id, person", ids);
        Map<Long, DynamicObjectCollection> chargeLogPersonMap = Arrays.stream(chargeLogInfoArr)
            .collect(Collectors.toMap(chargeLog -> chargeLog.getLong("id"),
                chargeLog -> chargeLog.getDynamicObjectCollection("person")));
        // Field-level entries exist only for modify logs, so only their ids are queried.
        DynamicObject[] modifyDataEntities = chargeLogRepository.getLogEntry(modifyDataIdSet);
        Map<Long, List<DynamicObject>> modifyDataMap = Maps.newHashMapWithExpectedSize(modifyDataEntities.length);
        Set<Long> depEmpIds = Sets.newHashSetWithExpectedSize(16);

        for (DynamicObject modifyData : modifyDataEntities) {
            // Each entry is grouped under its parent log id. The assignment it changed is
            // remembered so its person's name and number can be loaded in one batch below.
            long chargePersonLogId = modifyData.getLong("log.id");
            long depEmpId = modifyData.getLong("beforecharge.chargeperson.id");
            depEmpIds.add(depEmpId);
            // Builds one list per log id; e.g. three entries with log id 7 give modifyDataMap {7:
            // [e1, e2, e3]}, which render as three segments of one text.
            List<DynamicObject> logEntryGroup = modifyDataMap.getOrDefault(chargePersonLogId, new ArrayList<>());
            logEntryGroup.add(modifyData);
            modifyDataMap.put(chargePersonLogId, logEntryGroup);
        }

        // Selects id and person only. The map is keyed by assignment id, matching the
        // beforecharge.chargeperson.id path that getModifyLog reads.
        DynamicObject[] depEmpInfoArr =
            HRPIDepempRepository.listDepempIds(new ArrayList<>(depEmpIds), "id, person");
        Map<Long, DynamicObject> depEmpInfoMap = Arrays.stream(depEmpInfoArr)
            .collect(Collectors.toMap(depEmp -> depEmp.getLong("id"), depEmp -> depEmp));

        // The operatetype field is looked up from the log entity's metadata so its combo item
        // labels can be shown instead of raw codes. Optional.get throws NoSuchElementException if
        // the field is absent, and the cast assumes a ComboProp.
        MainEntityType logMainEntityType = MetadataServiceHelper.getDataEntityType("hrpi_chargepersonlog");
        IDataEntityProperty property = logMainEntityType.getProperties()
            .stream().filter(prop -> HRStringUtils.equals(prop.getName(), "operatetype"))
            .findFirst().get();
        ComboProp comboProp = (ComboProp) property;

        Map<Long, String> contentMap = new HashMap<>(pageData.size());
        MainEntityType chargeMainEntityType = MetadataServiceHelper.getDataEntityType("hrpi_chargeperson");
        // Maps each named charge-person field to its display name in the current locale. Fields
        // without a name or display name are skipped, and on a duplicate name the later property
        // wins.
        Map<String, String> chargeDisplayNameMap = chargeMainEntityType.getProperties()
            .stream()
            .filter(prop -> HRStringUtils.isNotEmpty(prop.getName()) && prop.getDisplayName() != null)
            .collect(
                Collectors.toMap(IMetadata::getName, prop -> prop.getDisplayName().getLocaleValue(), (v1, v2) -> v2));

        // 循环拼接日志内容
        for (DynamicObject data : pageData) {
            StringBuilder logContent = this.getLogContent(
                modifyDataMap, depEmpInfoMap, comboProp, chargeDisplayNameMap, data, chargeLogPersonMap);
            // 添加日志内容到map中
            contentMap.put(data.getLong("id"), logContent.toString());
        }
        return contentMap;
    }

    /**
     * Add ("0") and remove ("1") logs render as the operate-type label, a full-width colon and the
     * persons; e.g. persons A numbered 001 and B numbered 002 give "label：A（001）、B（002）". Any
     * other operate type is treated as a modify log.
     */
    private StringBuilder getLogContent(Map<Long, List<DynamicObject>> modifyDataMap,
                                        Map<Long, DynamicObject> depEmpInfoMap, ComboProp comboProp,
                                        Map<String, String> chargeDisplayNameMap, DynamicObject data,
                                        Map<Long, DynamicObjectCollection> chargeLogPersonMap) {
        String operateType = data.getString("operatetype");
        StringBuilder logContent = new StringBuilder();
        if (HRStringUtils.equals(operateType, "0") || HRStringUtils.equals(operateType, "1")) {
            DynamicObjectCollection persons = chargeLogPersonMap.get(data.getLong("id"));
            // Person entries are multi-select base data, so name and number are read through the
            // fbasedataid reference.
            String personInfo = persons.stream().map(person -> person.getString("fbasedataid.person.name") + "（" + person.getString("fbasedataid.person.number") + "）")
                    .collect(Collectors.joining("、"));
            logContent.append(comboProp.getItemByName(operateType));
            logContent.append("：");
            logContent.append(personInfo);
        } else {
            // Appends into the same builder instead of returning its own text.
            this.getModifyLog(modifyDataMap, chargeDisplayNameMap, depEmpInfoMap, data, logContent);
        }
        return logContent;
    }

    /**
     * Appends one segment per field entry of the log, in grouping order. Each is shaped as
     * name（number）：field（“before”修改为“after”）； and its second half is loaded through ResManager so
     * it can be localized.
     */
    private void getModifyLog(Map<Long, List<DynamicObject>> modifyDataMap,
                              Map<String, String> chargeDisplayNameMap, Map<Long, DynamicObject> depEmpInfoMap,
                              DynamicObject data, StringBuilder logContent) {
        // The list comes from the grouping in the public getLogContent, which holds only ids of
        // rows whose operate type is "2".
        List<DynamicObject> modifyDataList = modifyDataMap.get(data.getLong("id"));
        for (DynamicObject modifyData : modifyDataList) {
            DynamicObject beforeCharge = modifyData.getDynamicObject("beforecharge");
            String modifyFieldName = modifyData.getString("modifyfieldname");
            DynamicObject afterCharge = modifyData.getDynamicObject("aftercharge");
            String displayName = chargeDisplayNameMap.get(modifyFieldName);
            // The stored field name serves both as the property key on the before and after
            // snapshots and as the key into the display-name map.
            Object before = beforeCharge.get(modifyFieldName);
            String beforeValue = "";
            String afterValue = "";
            // Before and after text is filled only when the before value is a Date, formatted by
            // HRDateTimeUtils.formatDate; both strings otherwise stay at their initial empty
            // value.
            if (before instanceof Date) {
                beforeValue = HRDateTimeUtils.formatDate((Date) before);
                afterValue = HRDateTimeUtils.formatDate(afterCharge.getDate(modifyFieldName));
            }
            // The person shown is the one on the assignment in the before snapshot, loaded in
            // batch by the public getLogContent.
            long depEmpId = beforeCharge.getLong("chargeperson.id");
            DynamicObject depEmpInfo = depEmpInfoMap.get(depEmpId);
            logContent.append(depEmpInfo.getString("person.name"));
            logContent.append("（").append(depEmpInfo.getString("person.number")).append("）：");
            logContent.append(displayName).append("（“").append(beforeValue).append("”");
            // loadKDString returns the template for the given key and project, and %s is replaced
            // by the after value.
            logContent.append(String.format(
                    ResManager.loadKDString("修改为“%s”）；", "ChargePersonLogApplication_0", "hrmp-hrpi-business"),
                afterValue));
        }
    }

    /**
     * Opens the charge-person log list in a new main tab. When org ids are given they are passed
     * as the custom parameter adminOrgIds, comma-joined in set iteration order; e.g. {10, 20}
     * gives "10,20". With no ids the list opens without that parameter.
     */
    @Override
    public void openLogList(IFormView view, Set<Long> orgIdSet) {
        ListShowParameter toShowParameter = new ListShowParameter();
        toShowParameter.setBillFormId("hrpi_chargepersonlog");
        toShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        if (!CollectionUtils.isEmpty(orgIdSet)) {
            toShowParameter.getCustomParams()
                .put("adminOrgIds", orgIdSet.stream().map(Object::toString).collect(Collectors.joining(",")));
        }
        view.showForm(toShowParameter);
    }

    /**
     * Creates charge-person records from existing person-role relations of the main charge role.
     * Role versions are grouped by business object id, and the matching relations and their
     * persons' photo data are batch-loaded. Assignments that already have an original charge
     * record are skipped, and everything built is saved in one call.
     */
    @Override
    public void dataUpgrade() {
        // Returns without any write when no main charge role exists.
        DynamicObject[] mainChargeRole = HRPIPersonRolerelRepository.getMainChargeRole();
        if (mainChargeRole.length == 0) {
            return;
        }

        // One role can have several versions, each with its own bsed and bsled dates. Grouping by
        // boid keeps them together; e.g. two versions with boid 5 give {5: [v1, v2]}.
        Map<Long, List<DynamicObject>> roleMap =
            Arrays.stream(mainChargeRole).collect(Collectors.groupingBy(role -> role.getLong("boid"), Collectors.toList()));
        Set<Long> roleBoIdSet = roleMap.keySet();

        String selectField = "id, person, adminorg, depemp, role, bsed, bsled, startdate, enddate";
        // Relations are filtered by those boids, and the private addChargePerson looks up each
        // relation's role id in roleMap, so a relation's role id is expected to be one of the boid
        // keys.
        DynamicObject[] personRoleRelArr = HRPIPersonRolerelRepository.getPersonRoleRel(selectField, roleBoIdSet);

        if (personRoleRelArr.length == 0) {
            return;
        }

        Set<Long> personIds = Sets.newHashSetWithExpectedSize(16);
        Set<Long> depEmpIds = Sets.newHashSetWithExpectedSize(16);
        for (DynamicObject personRole : personRoleRelArr) {
            personIds.add(personRole.getLong("person.id"));
            depEmpIds.add(personRole.getLong("depemp.id"));
        }

        // Keyed by person id below; Collectors.toMap throws IllegalStateException if two rows
        // share a person id.
        DynamicObject[] perNonTsPropArr = HRPIPersonRepository.listPernontsprops(new ArrayList<>(personIds));
        Map<Long, DynamicObject> perNonTsPropInfoMap = Arrays.stream(perNonTsPropArr)
            .collect(
                Collectors.toMap(perNonTsProp -> perNonTsProp.getLong("person.id"), perNonTsProp -> perNonTsProp));

        // Keyed by assignment id. An assignment present here never gets a new record from the
        // private addChargePerson.
        DynamicObject[] chargePersonInfoArr =
            HRPIChargePersonRepository.getInstance().queryOriginalChargeByDepEmps("id, chargeperson", depEmpIds);
        Map<Long, DynamicObject> chargePersonInfoMap = Arrays.stream(chargePersonInfoArr)
            .collect(Collectors.toMap(chargePerson -> chargePerson.getLong("chargeperson"),
                chargePerson -> chargePerson, (first, second) -> first));

        // Each relation may add zero or more records, one per overlapping role version.
        List<DynamicObject> chargePersonList = new ArrayList<>(personRoleRelArr.length);
        for (DynamicObject personRoleRel : personRoleRelArr) {
            this.addChargePerson(roleMap, chargePersonList, personRoleRel, perNonTsPropInfoMap, chargePersonInfoMap);
        }
        // 保存记录
        chargePersonRepository.save(chargePersonList.toArray(new DynamicObject[0]));
    }

    /**
     * Delegates the whole update to ChargePersonServiceContext and wraps the returned ids as data,
     * with code 200 and an empty ErrMsg. Failures are not mapped to another code here; they
     * propagate as exceptions.
     */
    @Override
    public Map<String, Object> setChargePerson(List<Map<String, Object>> chargePersonParam, ChangeSourceEnum changeSourceEnum) {
        ChargePersonServiceContext chargePersonServiceContext =
            new ChargePersonServiceContext(chargePersonParam);
        List<Long> data = chargePersonServiceContext.setChargePerson(changeSourceEnum);
        Map<String, Object> result = Maps.newHashMapWithExpectedSize(16);
        result.put("code", 200);
        result.put("ErrMsg", "");
        result.put("data", data);
        return result;
    }

    /**
     * Entries are grouped by the string form of isleader, and any value other than "true" or
     * "false" is dropped. A Boolean true is kept, while a missing flag becomes "null" and is
     * ignored. Removals are applied before additions.
     */
    @Override
    public void setChargePersonByPosition(List<Map<String, Object>> positionParam) {
        if (CollectionUtils.isEmpty(positionParam)) {
            return;
        }
        List<String> leaderFlagList = Arrays.asList("true", "false");
        // key为false，是需要移除的岗位负责人；key为true，是需要校验并新增的岗位负责人
        Map<String, List<Map<String, Object>>> map = positionParam.stream()
                .filter(param -> leaderFlagList.contains(String.valueOf(param.get("isleader"))))
                .collect(Collectors.groupingBy(param -> String.valueOf(param.get("isleader"))));
        removeChargePersonByPosition(map.get("false"));
        addChargePersonByPosition(map.get("true"));
    }

    /**
     * Adds a charge record for every assignment held in the given positions, unless that
     * assignment's latest existing record has data status "1". The new records go through
     * addChargePerson with POSITION_CHANGE as source and are then synchronised to user charges.
     */
    private void addChargePersonByPosition(List<Map<String, Object>> list) {
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        // Each input map must carry a Long positionId and a Date effdt, or the casts fail. A
        // repeated positionId makes Collectors.toMap throw.
        Map<Long, Date> positionMap = list.stream().collect(Collectors.toMap(position -> (Long) position.get("positionId"), position -> (Date) position.get("effdt")));
        // 所有岗位待新增记录的生效日期 = 所有岗位当前生效和失效的最大日期，若无记录，则为当前岗位的切换日期
        DynamicObjectCollection chargePersonDyCol = chargePersonRepository.queryByPositionIds(positionMap.keySet());
        // Existing records are keyed by assignment id. For an assignment with several records, the
        // merge keeps the one with the later leffdt (the second on a tie), so the checks below see
        // only the most recent one.
        Map<Long, DynamicObject> chargePersonMap = chargePersonDyCol.stream().collect(Collectors.toMap(
                dy -> dy.getLong("chargeperson.id"), dy -> dy,
                (value1, value2) -> value1.getDate("leffdt").compareTo(value2.getDate("leffdt")) > 0 ? value1 : value2));
        // 查询岗位下的任职信息
        DynamicObjectCollection deptEmpDyCol = HRPIDepempRepository.queryByPositionIds(positionMap.keySet());
        // Persons of those assignments, whose photo data is loaded in one batch for the new
        // records.
        Set<Long> personIdSet = deptEmpDyCol.stream().map(deptEmpDy -> deptEmpDy.getLong("person.id")).collect(Collectors.toSet());
        // 照片数据
        DynamicObject[] perNonTsPropArr = HRPIPersonRepository.listPernontsprops(new ArrayList<>(personIdSet));
        Map<Long, DynamicObject> perNonTsPropInfoMap = Arrays.stream(perNonTsPropArr)
                .collect(Collectors.toMap(
                        perNonTsProp -> perNonTsProp.getLong("person.id"), perNonTsProp -> perNonTsProp));

        List<DynamicObject> newList = new ArrayList<>(deptEmpDyCol.size());
        for (DynamicObject deptEmpDy : deptEmpDyCol) {
            Date startDate = deptEmpDy.getDate("startdate");
            // Starts from the switch date of the assignment's own position. E.g. switch day 5 with
            // assignment start day 9 moves effDt to day 9, truncated to the day; start day 3 keeps
            // day 5.
            Date effDt = positionMap.get(deptEmpDy.getLong("position.id"));
            effDt = startDate != null && effDt.compareTo(startDate) < 0 ? HRDateTimeUtils.truncateDate(startDate) : effDt;
            // E.g. a latest record with leffdt day 20 and an effDt of day 9 gives day 20 for the
            // new record.
            DynamicObject chargePersonDy = chargePersonMap.get(deptEmpDy.getLong("id"));
            if (chargePersonDy != null) {
                // Status "1" on the latest record skips the assignment, so it gets no second
                // record.
                if ("1".equals(chargePersonDy.getString("datastatus"))) {
                    continue;
                } else {
                    // 生效日期为两者最大的日期
                    effDt = chargePersonDy.getDate("leffdt").compareTo(effDt) > 0 ? chargePersonDy.getDate("leffdt") : effDt;
                }
            }
            // The photo record may be null when the person has none; it is set as found.
            newList.add(buildChargePersonDy(deptEmpDy, effDt, perNonTsPropInfoMap.get(deptEmpDy.getLong("person.id"))));
        }

        // 新增负责人
        addChargePerson(new ChargePersonParam(newList, ChangeSourceEnum.POSITION_CHANGE, false));
        // 同步到负责人权限中
        SynChargeToUserService.getInstance().addCharge(newList);
    }

    /**
     * Builds an unsaved record that links the assignment's org and assignment id. It is open-ended
     * through HRBaseUtils.getMaxEndDate, not an agency charge, with POSITION_CHANGE as source and
     * the current user as creator. Data status is not set here.
     */
    private DynamicObject buildChargePersonDy(DynamicObject deptEmpDy, Date effDt, DynamicObject perNonTsPropDy) {
        DynamicObject newDy = chargePersonRepository.getServiceHelper().generateEmptyDynamicObject();
        newDy.set("adminorg", deptEmpDy.getLong("adminorg.id"));
        newDy.set("creator", RequestContext.get().getCurrUserId());
        newDy.set("chargeperson", deptEmpDy.getLong("id"));
        newDy.set("leffdt", HRBaseUtils.getMaxEndDate());
        newDy.set("effdt", effDt);
        newDy.set("isagencycharge", "0");
        newDy.set("changesource", ChangeSourceEnum.POSITION_CHANGE.getId());
        newDy.set("pernontsprop", perNonTsPropDy);

        return newDy;
    }

    /**
     * Ends every record held in the given positions at that position's switch date, then removes
     * them through removeChargePerson and withdraws them from user charges.
     */
    private void removeChargePersonByPosition(List<Map<String, Object>> list) {
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        Map<Long, Date> positionMap = list.stream().collect(Collectors.toMap(position -> (Long) position.get("positionId"), position -> (Date) position.get("effdt")));
        // Full records are loaded, not just ids, because they are changed and passed on.
        DynamicObject[] dys = chargePersonRepository.loadByPositionIds(positionMap.keySet());

        // peek sets leffdt on each loaded record, and collect drives the stream, so the dates are
        // in place before removeChargePerson and the user sync receive the list.
        List<DynamicObject> chargePersonList = Arrays.stream(dys)
                .peek(chargePersonDy -> {
                    // 失效日期取岗位的切换日期
                    chargePersonDy.set("leffdt", positionMap.get(chargePersonDy.getLong("chargeperson.position.id")));
                }).collect(Collectors.toList());
        // 移除记录
        removeChargePerson(new ChargePersonParam(chargePersonList, ChangeSourceEnum.POSITION_CHANGE, false));
        // The user sync gets the same objects, already carrying the new leffdt.
        SynChargeToUserService.getInstance().removeCharge(chargePersonList);
    }

    /**
     * Returns the charges in effect at queryDate for each org, as maps grouped by adminorg id.
     * Null or empty input, or more than 5000 orgs, returns null rather than an empty map; a null
     * date means now. A record whose assignment or photo is missing simply lacks those keys.
     */
    @Override
    public Map<Long, List<Map<String, Object>>> queryChargePersonByOrgId(List<Long> orgIds, Date queryDate) {
        if (CollectionUtils.isEmpty(orgIds) || orgIds.size() > 5000) {
            return null;
        }
        if (queryDate == null) {
            queryDate = new Date();
        }
        String selectField = "adminorg, chargeperson, pernontsprop, isagencycharge, effdt, leffdt, datastatus";
        logger.info("queryChargePersonByOrgId queryEffChargeByOrgId start!");
        // Each batch load is bracketed by start and end info logs.
        DynamicObject[] chargePersonInfoArr = this.chargePersonRepository.queryEffChargeByOrgId(selectField, orgIds, queryDate);
        logger.info("queryChargePersonByOrgId queryEffChargeByOrgId end!");

        // Sets ensure each assignment and person is loaded once, even when it is in charge of
        // several orgs.
        Set<Long> depEmpIds = Sets.newHashSetWithExpectedSize(chargePersonInfoArr.length);
        Set<Long> personIds = Sets.newHashSetWithExpectedSize(chargePersonInfoArr.length);

        for (DynamicObject chargePerson : chargePersonInfoArr) {
            depEmpIds.add(chargePerson.getLong("chargeperson.id"));
            personIds.add(chargePerson.getLong("chargeperson.person.id"));
        }

        logger.info("queryChargePersonByOrgId listDepemps start!");
        DynamicObject[] depEmpInfoArr = HRPIDepempRepository.listDepemps(depEmpIds);
        logger.info("queryChargePersonByOrgId listDepemps end!");
        Map<Long, DynamicObject> depEmpInfoMap = Arrays.stream(depEmpInfoArr)
                .collect(Collectors.toMap(depEmpInfo -> depEmpInfo.getLong("id"), depEmpInfo -> depEmpInfo));

        logger.info("queryChargePersonByOrgId listPernontspropsByProp start!");
        // Only person.id and headsculpture are selected; nothing else of the photo data is
        // returned.
        DynamicObject[] perNonTsPropArr =
            HRPIPersonRepository.listPernontspropsByProp("person.id, headsculpture", new ArrayList<>(personIds));
        logger.info("queryChargePersonByOrgId listPernontspropsByProp end!");
        Map<Long, DynamicObject> perNonTsPropInfoMap = Arrays.stream(perNonTsPropArr)
                .collect(Collectors.toMap(
                        perNonTsPropInfo -> perNonTsPropInfo.getLong("person.id"),
                        perNonTsPropInfo -> perNonTsPropInfo));

        // The expected size is the record count, an upper bound on the number of orgs.
        Map<Long, List<Map<String, Object>>> resultList =
            Maps.newHashMapWithExpectedSize(chargePersonInfoArr.length);
        for (DynamicObject chargePersonInfo : chargePersonInfoArr) {
            Map<String, Object> chargePersonInfoMap = Maps.newHashMapWithExpectedSize(16);
            long adminOrgId = chargePersonInfo.getLong("adminorg.id");
            long personId = chargePersonInfo.getLong("chargeperson.person.id");
            chargePersonInfoMap.put("id", chargePersonInfo.getLong("id"));
            chargePersonInfoMap.put("adminorg", adminOrgId);
            chargePersonInfoMap.put("adminorg.name", chargePersonInfo.getString("adminorg.name"));
            chargePersonInfoMap.put("adminorg.number", chargePersonInfo.getString("adminorg.number"));
            chargePersonInfoMap.put("person", personId);
            chargePersonInfoMap.put("isagencycharge", chargePersonInfo.getBoolean("isagencycharge"));
            chargePersonInfoMap.put("effdt", chargePersonInfo.getDate("effdt"));
            chargePersonInfoMap.put("leffdt", chargePersonInfo.getDate("leffdt"));
            chargePersonInfoMap.put("datastatus", chargePersonInfo.getString("datastatus"));

            long chargePersonId = chargePersonInfo.getLong("chargeperson.id");
            DynamicObject depEmpInfo = depEmpInfoMap.get(chargePersonId);
            // Only with a found assignment does the map get depemp and the person, position and
            // employee keys from buildChargeInfoMap.
            if (depEmpInfo != null) {
                chargePersonInfoMap.put("depemp", depEmpInfo.getLong("id"));
                this.buildChargeInfoMap(chargePersonInfoMap, depEmpInfo);
            }
            DynamicObject perNonTsPropInfo = perNonTsPropInfoMap.get(personId);
            if (perNonTsPropInfo != null) {
                chargePersonInfoMap.put("headsculpture", perNonTsPropInfo.getString("headsculpture"));
            }

            // Each org keeps its records in query order; e.g. two records of org 10 and one of org
            // 20 give {10: [r1, r2], 20: [r3]}.
            List<Map<String, Object>> chargeInfoList = resultList.getOrDefault(adminOrgId, new ArrayList<>());
            chargeInfoList.add(chargePersonInfoMap);
            resultList.put(adminOrgId, chargeInfoList);
        }
        return resultList;
    }

    /**
     * Returns, per person, the orgs that person is in charge of at queryDate. Null or empty input,
     * or more than 5000 ids, gives null, and a null date means now. Here name and number belong to
     * the org, while the org queries use the same keys for the person.
     */
    @Override
    public Map<Long, List<Map<String, Object>>> queryChargeByPersonId(List<Long> personIds, Date queryDate) {
        if (CollectionUtils.isEmpty(personIds) || personIds.size() > 5000) {
            return null;
        }
        if (queryDate == null) {
            queryDate = new Date();
        }
        String selectField = "adminorg, chargeperson, isagencycharge, chargeperson.person.id";
        DynamicObject[] chargePersonInfoArr = chargePersonRepository.queryEffChargeByPersonId(selectField, personIds, queryDate);

        Map<Long, List<Map<String, Object>>> chargePersonInfoMap = Maps.newHashMapWithExpectedSize(chargePersonInfoArr.length);
        for (DynamicObject chargePersonInfo : chargePersonInfoArr) {
            Map<String, Object> chargeInfoMap = Maps.newHashMapWithExpectedSize(16);
            chargeInfoMap.put("adminorg", chargePersonInfo.getLong("adminorg.id"));
            chargeInfoMap.put("number", chargePersonInfo.getString("adminorg.number"));
            chargeInfoMap.put("name", chargePersonInfo.getString("adminorg.name"));
            chargeInfoMap.put("isagencycharge", chargePersonInfo.getBoolean("isagencycharge"));

            // The grouping key is the person behind the assignment, so several assignments of one
            // person fall into one list.
            long personId = chargePersonInfo.getLong("chargeperson.person.id");
            List<Map<String, Object>> chargePersonInfoList =  chargePersonInfoMap.getOrDefault(personId, new ArrayList<>());
            chargePersonInfoList.add(chargeInfoMap);
            chargePersonInfoMap.put(personId, chargePersonInfoList);
        }

        return chargePersonInfoMap;
    }

    /**
     * Same shape as queryChargePersonByOrgId, but reads the records returned by
     * queryPastChargeByOrgId for queryDate, and its maps omit id, adminorg and depemp. Null or
     * empty input, or more than 5000 ids, gives null; a null date means now.
     */
    @Override
    public Map<Long, List<Map<String, Object>>> queryPastChargeByOrgId(List<Long> orgIds, Date queryDate) {
        if (CollectionUtils.isEmpty(orgIds) || orgIds.size() > 5000) {
            return null;
        }
        if (queryDate == null) {
            queryDate = new Date();
        }
        String selectField = "adminorg, chargeperson, pernontsprop, isagencycharge, effdt, leffdt, datastatus";
        DynamicObject[] chargePersonInfoArr =
            this.chargePersonRepository.queryPastChargeByOrgId(selectField, orgIds, queryDate);

        Set<Long> depEmpIds = Sets.newHashSetWithExpectedSize(chargePersonInfoArr.length);
        Set<Long> personIds = Sets.newHashSetWithExpectedSize(chargePersonInfoArr.length);

        for (DynamicObject chargePerson : chargePersonInfoArr) {
            depEmpIds.add(chargePerson.getLong("chargeperson.id"));
            personIds.add(chargePerson.getLong("chargeperson.person.id"));
        }

        DynamicObject[] depEmpInfoArr = HRPIDepempRepository.listDepemps(depEmpIds);
        Map<Long, DynamicObject> depEmpInfoMap = Arrays.stream(depEmpInfoArr)
                .collect(Collectors.toMap(depEmpInfo -> depEmpInfo.getLong("id"), depEmpInfo -> depEmpInfo));

        // Loads full photo rows through listPernontsprops, unlike the selected-field load in
        // queryChargePersonByOrgId.
        DynamicObject[] perNonTsPropArr = HRPIPersonRepository.listPernontsprops(new ArrayList<>(personIds));
        Map<Long, DynamicObject> perNonTsPropInfoMap = Arrays.stream(perNonTsPropArr)
                .collect(Collectors.toMap(perNonTsPropInfo -> perNonTsPropInfo.getLong("person.id"),
                        perNonTsPropInfo -> perNonTsPropInfo));

        Map<Long, List<Map<String, Object>>> chargeInfoResultMap =
            Maps.newHashMapWithExpectedSize(chargePersonInfoArr.length);
        for (DynamicObject chargePersonInfo : chargePersonInfoArr) {
            long adminOrgId = chargePersonInfo.getLong("adminorg.id");
            long personId = chargePersonInfo.getLong("chargeperson.person.id");
            long chargePersonId = chargePersonInfo.getLong("chargeperson.id");
            Map<String, Object> chargeInfoMap = Maps.newHashMapWithExpectedSize(16);
            chargeInfoMap.put("person", personId);
            chargeInfoMap.put("isagencycharge", chargePersonInfo.getBoolean("isagencycharge"));
            chargeInfoMap.put("effdt", chargePersonInfo.getDate("effdt"));
            chargeInfoMap.put("leffdt", chargePersonInfo.getDate("leffdt"));
            chargeInfoMap.put("datastatus", chargePersonInfo.getString("datastatus"));
            // A missing assignment or photo leaves the person-detail and headsculpture keys out.
            DynamicObject depEmpInfo = depEmpInfoMap.get(chargePersonId);
            if (depEmpInfo != null) {
                this.buildChargeInfoMap(chargeInfoMap, depEmpInfo);
            }
            DynamicObject perNonTsPropInfo = perNonTsPropInfoMap.get(personId);
            if (perNonTsPropInfo != null) {
                chargeInfoMap.put("headsculpture", perNonTsPropInfo.getString("headsculpture"));
            }
            List<Map<String, Object>> chargeInfoList = chargeInfoResultMap.getOrDefault(adminOrgId, new ArrayList<>());
            chargeInfoList.add(chargeInfoMap);
            chargeInfoResultMap.put(adminOrgId, chargeInfoList);
        }
        return chargeInfoResultMap;
    }

    /**
     * Resolves each org's parent through the haos adminOrgStructQuery service, then returns
     * charges for the orgs and their parents via buildChargeInfoFromOrgInfoMap. Any failure of the
     * call is logged with the org ids and rethrown as a KDBizException with a localized message.
     */
    @Override
    public Map<Long, List<Map<String, Object>>> queryChargeWithParentByOrgId(List<Long> orgIds, Date queryDate) {

        logger.info("queryChargeWithParentByOrgId start : orgIds {}", orgIds);

        Map<String, Map<String, Object>> orgList;
        try {
            // The reply is cast unchecked to a map from org id as a string to org info;
            // buildChargeInfoFromOrgInfoMap reads its parentorg entry as a Long.
            orgList = (Map<String, Map<String, Object>>) HRMServiceHelper.invokeHRMPService("haos",
                    "IHAOSBatchAdminOrgStructQueryService", "adminOrgStructQuery",
                    new Object[] {orgIds, queryDate, false});
            logger.info("queryChargeWithParentByOrgId1 adminOrgStructQuery:{}", JSON.toJSONString(orgList));
        } catch (Exception ex) {
            logger.error("queryChargeWithParentByOrgId1 orgIds:{} error:{}", orgIds.toArray(), ex);
            throw new KDBizException(ResManager.loadKDString(
                "查询上级行政组织异常。", "ChargeApplicationImpl_1", "hrmp-hrpi-business"));
        }

        return buildChargeInfoFromOrgInfoMap(orgIds, queryDate, orgList);
    }

    /**
     * Same flow as the two-argument overload, but the parent structure comes from
     * queryStructInfoByProId for the given structure project id.
     */
    @Override
    public Map<Long, List<Map<String, Object>>> queryChargeWithParentByOrgId(List<Long> orgIds,
                                                                             Date queryDate,
                                                                             Long structProject) {
        Map<String, Map<String, Object>> orgList;
        try {
            orgList = (Map<String, Map<String, Object>>) HRMServiceHelper.invokeHRMPService("haos",
                "IHAOSStructProjectService", "queryStructInfoByProId",
                new Object[] {orgIds, queryDate, structProject, false});
            logger.info("queryChargeWithParentByOrgId2 adminOrgStructQuery:{}", JSON.toJSONString(orgList));
        } catch (Exception ex) {
            logger.error("queryChargeWithParentByOrgId2 orgIds:{} error:{}", orgIds.toArray(), ex);
            throw new KDBizException(ResManager.loadKDString(
                "根据架构方案id查询结构信息错误。", "ChargeApplicationImpl_2", "hrmp-hrpi-business"));
        }

        return buildChargeInfoFromOrgInfoMap(orgIds, queryDate, orgList);
    }

    /**
     * Copies person, position type, position, standard position, employee, labour relation and
     * work role fields of the assignment into the map. Names are stored as strings, ids as longs,
     * and isprimary as the raw value.
     */
    private void buildChargeInfoMap(Map<String, Object> chargeInfoMap, DynamicObject depEmpInfo) {
        chargeInfoMap.put("name", depEmpInfo.getString("person.name"));
        chargeInfoMap.put("number", depEmpInfo.getString("person.number"));
        chargeInfoMap.put("postype", depEmpInfo.getString("postype.name"));
        chargeInfoMap.put("postype.id", depEmpInfo.getLong("postype.id"));
        chargeInfoMap.put("apositiontype", depEmpInfo.getString("apositiontype"));
        chargeInfoMap.put("position", depEmpInfo.getString("position.name"));
        chargeInfoMap.put("position.id", depEmpInfo.getLong("position.id"));
        chargeInfoMap.put("stdposition", depEmpInfo.getString("stdposition.name"));
        chargeInfoMap.put("stdposition.id", depEmpInfo.getLong("stdposition.id"));
        long employeeId = depEmpInfo.getLong("employee.id");
        chargeInfoMap.put("employee.id", employeeId);
        chargeInfoMap.put("laborreltype", depEmpInfo.getString("employee.laborreltype.name"));
        chargeInfoMap.put("laborrelstatus", depEmpInfo.getString("employee.laborrelstatus.name"));
        chargeInfoMap.put("isprimary", depEmpInfo.get("isprimary"));
        chargeInfoMap.put("workrole.id", depEmpInfo.getLong("position.workrole.id"));
        chargeInfoMap.put("workrole.name", depEmpInfo.getString("position.workrole.name"));
        chargeInfoMap.put("workrole.number", depEmpInfo.getString("position.workrole.number"));
    }

    /**
     * Builds one record per role version whose period overlaps the relation's startdate to
     * enddate, as compared by HRDateTimeUtils.dayBefore, provided the assignment had no original
     * charge record. Each record covers only the intersection of the two periods.
     */
    private void addChargePerson(Map<Long, List<DynamicObject>> roleMap, List<DynamicObject> chargePersonList,
                                 DynamicObject personRoleRel, Map<Long, DynamicObject> perNonTsPropInfoMap,
                                 Map<Long, DynamicObject> chargePersonInfoMap) {
        long roleId = personRoleRel.getLong("role.id");
        Date personRoleStartDt = personRoleRel.getDate("startdate");
        Date personRoleEndDt = personRoleRel.getDate("enddate");
        // The relation's role id is used as a roleMap key, and dataUpgrade grouped that map by
        // boid.
        List<DynamicObject> roleHisList = roleMap.get(roleId);
        for (DynamicObject role : roleHisList) {
            Date roleEffDt = role.getDate("bsed");
            Date roleEndDt = role.getDate("bsled");

            long depEmpId = personRoleRel.getLong("depemp.id");
            // chargePersonInfoMap is not updated here, so a relation overlapping two versions
            // yields two records, one per intersection.
            DynamicObject chargePersonInfo = chargePersonInfoMap.get(depEmpId);

            // 只有角色历史与人员角色关系有交集，且chargePerson不存在，则构造处理
            if (!HRDateTimeUtils.dayBefore(roleEndDt, personRoleStartDt)
                    && !HRDateTimeUtils.dayBefore(personRoleEndDt, roleEffDt)
                    && chargePersonInfo == null) {
                // E.g. a version from day 10 to day 30 and a relation from day 5 to day 20 give
                // effdt day 10 and leffdt day 20. The source is POSITION_CHANGE since day 5 is
                // before day 10, and the status is "2" since day 20 is before the maximum end
                // date.
                DynamicObject chargePerson = chargePersonRepository.getServiceHelper().generateEmptyDynamicObject();
                // 变更来源：人员角色关系生效日期早于角色生效日期则为POSITION_CHANGE，否则为OFFICE_CHANGE
                Long changeSource = HRDateTimeUtils.dayBefore(personRoleStartDt, roleEffDt)
                    ? ChangeSourceEnum.POSITION_CHANGE.getId() : ChangeSourceEnum.OFFICE_CHANGE.getId();

                // adminorg and depemp are copied as loaded from the relation, not as bare ids.
                chargePerson.set("adminorg", personRoleRel.get("adminorg"));
                chargePerson.set("chargeperson", personRoleRel.get("depemp"));
                long personId = personRoleRel.getLong("person.id");
                DynamicObject perNonTsProp = perNonTsPropInfoMap.get(personId);
                // The photo record is null when the person has none.
                chargePerson.set("pernontsprop", perNonTsProp);
                chargePerson.set("creator", RequestContext.get().getCurrUserId());
                chargePerson.set("changesource", changeSource);
                chargePerson.set("isagencycharge", "0");
                // 构建生效日期，历史角色的生效日期大于人员角色关系的生效日期则取历史角色，否则取人员角色的生效日期
                chargePerson.set("effdt",
                    HRDateTimeUtils.dayBefore(personRoleStartDt, roleEffDt) ? roleEffDt : personRoleStartDt);
                // 构建失效日期，历史角色的失效日期小于人员角色关系的失效日期则取历史角色，否则取人员角色的失效日期
                Date lEffDt = HRDateTimeUtils.dayBefore(personRoleEndDt, roleEndDt) ? personRoleEndDt : roleEndDt;
                // 数据状态：失效日期早于最大失效日期为2，否则为1
                String dataStatus = HRDateTimeUtils.dayBefore(lEffDt, Objects.requireNonNull(HRBaseUtils.getMaxEndDate())) ? "2" : "1";
                chargePerson.set("datastatus", dataStatus);
                chargePerson.set("leffdt", lEffDt);
                chargePersonList.add(chargePerson);
            }
        }
    }

    /**
     * Turns the org-to-parent map from haos into charge lists for each org and each parent. An
     * empty map returns null. Otherwise the charges of the requested orgs and all parents are
     * loaded in one queryChargePersonByOrgId call.
     */
    public Map<Long, List<Map<String, Object>>> buildChargeInfoFromOrgInfoMap(List<Long> orgIds, Date queryDate,
                                                                              Map<String, Map<String, Object>> orgList) {
        if (CollectionUtils.isEmpty(orgList)) {
            return null;
        }

        Map<Long, List<Map<String, Object>>> resultMap = Maps.newHashMapWithExpectedSize(16);
        Set<Long> orgAndParentOrgIds = Sets.newHashSetWithExpectedSize(16);
        Map<Long, Long> adminOrgParentIdMap = Maps.newHashMapWithExpectedSize(16);
        // The requested ids are added along with every parent, so the single query below covers
        // both.
        orgAndParentOrgIds.addAll(orgIds);
        for (Map.Entry<String, Map<String, Object>> orgInfoMap : orgList.entrySet()) {
            Map<String, Object> orgInfoMapValue = orgInfoMap.getValue();
            // Keys are org ids as strings, parsed by Long.valueOf; parentorg must be a Long for
            // the cast.
            orgAndParentOrgIds.add((Long)orgInfoMapValue.get("parentorg"));
            adminOrgParentIdMap.put(Long.valueOf(orgInfoMap.getKey()), (Long)orgInfoMapValue.get("parentorg"));
        }

        Map<Long, List<Map<String, Object>>> chargePersonInfoMap = this.queryChargePersonByOrgId(new ArrayList<>(orgAndParentOrgIds), queryDate);

        adminOrgParentIdMap.forEach((adminOrgId, parentOrgId) -> {
            List<Map<String, Object>> chargeInfoList = chargePersonInfoMap.get(adminOrgId);
            List<Map<String, Object>> parentChargeInfoList = chargePersonInfoMap.get(parentOrgId);
            if (!CollectionUtils.isEmpty(chargeInfoList)) {
                // The org's charge maps are tagged with parentorg in place; they are the same map
                // objects that queryChargePersonByOrgId returned.
                chargeInfoList.forEach(chargeInfo -> chargeInfo.put("parentorg", parentOrgId));
            } else {
                // The placeholder holds only adminorg and parentorg, with no person or position
                // keys.
                chargeInfoList = Lists.newArrayListWithExpectedSize(16);
                Map<String, Object> chargeInfo = Maps.newHashMapWithExpectedSize(16);
                // 没有负责人的组织也返回
                chargeInfo.put("adminorg", adminOrgId);
                chargeInfo.put("parentorg", parentOrgId);
                chargeInfoList.add(chargeInfo);
            }
            // A parent's list is added only when it has charges. E.g. org 10 with parent 1, where
            // only 1 has charges, gives {1: charges of 1, 10: [{adminorg 10, parentorg 1}]}.
            if (!CollectionUtils.isEmpty(parentChargeInfoList)) {
                resultMap.put(parentOrgId, parentChargeInfoList);
            }
            resultMap.put(adminOrgId, chargeInfoList);
        });

        // Keys can include parent orgs that were not requested.
        return resultMap;
    }
}
