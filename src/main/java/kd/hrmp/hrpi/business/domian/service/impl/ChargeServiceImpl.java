/*
 * Writes charge-person records with their default dates and data status, diffs modified records
 * against the stored ones, writes add/remove/modify logs (with before/after snapshots for
 * modifies), and sets the leader flag of the positions held by the charge persons.
 */
package kd.hrmp.hrpi.business.domian.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRBaseUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hrmp.hrpi.business.domian.repository.HRPIChargePersonRepository;
import kd.hrmp.hrpi.business.domian.service.IChargeService;
import kd.hrmp.hrpi.common.HRPIChargePersonConstants;
import kd.hrmp.hrpi.common.enums.ChangeSourceEnum;
import kd.hrmp.hrpi.common.model.charge.ModifyResult;

/**
 * Implementing the constants interface lets the entity names CHARGE_PERSON_LOG, CHARGE_PERSON_HIS
 * and CHARGE_PERSON_LOG_ENTRY be used without a prefix; one shared instance serves all callers.
 */
public class ChargeServiceImpl implements IChargeService, HRPIChargePersonConstants {

    private static final ChargeServiceImpl INSTANCE = new ChargeServiceImpl();

    /**
     * Fields compared by modifyChargePerson, and copied into the snapshots of a modify log.
     */
    private static final List<String> MODIFY_FIELDS = Arrays.asList("effdt", "leffdt", "isagencycharge");

    /**
     * Every read and save of charge-person records goes through this repository's helper.
     */
    private final HRPIChargePersonRepository chargePersonRepository = HRPIChargePersonRepository.getInstance();

    public static ChargeServiceImpl getInstance() {
        return INSTANCE;
    }

    /**
     * Missing effdt becomes today, missing leffdt the maximum end date; status "2" when leffdt is
     * before today, else "1".
     */
    @Override
    public void addChargePerson(List<DynamicObject> chargePersons) {
        // Truncated to the day, so both the default effdt and the status check work on whole days.
        Date today = HRDateTimeUtils.truncateDate(new Date());
        for (DynamicObject chargePerson : chargePersons) {
            if (chargePerson.getDate("effdt") == null) {
                chargePerson.set("effdt", today);
            }
            if (chargePerson.getDate("leffdt") == null) {
                chargePerson.set("leffdt", HRBaseUtils.getMaxEndDate());
            }
            // Example: a record with leffdt yesterday gets "2"; one with leffdt today, or with the
            // maximum end date filled in just above, gets "1".
            chargePerson.set("datastatus", HRDateTimeUtils.dayBefore(chargePerson.getDate("leffdt"), today) ? "2" : "1");
        }
        // Defaults and status are written into the caller's objects in place, then all of them are
        // saved in one call, so the caller sees the filled values afterwards.
        chargePersonRepository.save(chargePersons.toArray(new DynamicObject[0]));
    }

    /**
     * An open-ended or missing leffdt becomes yesterday; a leffdt the caller set is kept. Status is "2".
     */
    @Override
    public void removeChargePerson(List<DynamicObject> chargePersons) {
        // Yesterday is now minus 24 hours, truncated to the day.
        Date yesterday = HRDateTimeUtils.truncateDate(new Date(System.currentTimeMillis() - 86400000L));
        for (DynamicObject chargePerson : chargePersons) {
            Date leffdt = chargePerson.getDate("leffdt");
            // A leffdt that is not before the maximum end date counts as open-ended. Example: a
            // leffdt equal to the maximum end date becomes yesterday, while an explicit past or
            // future leffdt is kept.
            if (leffdt == null || !HRDateTimeUtils.dayBefore(leffdt, HRBaseUtils.getMaxEndDate())) {
                chargePerson.set("leffdt", yesterday);
            }
            // Set to "2" whatever leffdt ends up as, including a kept future date.
            chargePerson.set("datastatus", "2");
        }
        chargePersonRepository.save(chargePersons.toArray(new DynamicObject[0]));
    }

    /**
     * Compares effdt, leffdt and isagencycharge with the stored record of the same id, then saves.
     */
    @Override
    public ModifyResult modifyChargePerson(DynamicObject chargePerson) {
        // The stored record is read before the save, so the comparison sees the old values.
        DynamicObject stored = chargePersonRepository.getServiceHelper()
            .loadDynamicObject(new QFilter("id", "=", chargePerson.getLong("id")).toArray());
        // If no stored record exists, all three fields count as changed; Objects.equals also
        // treats two nulls as equal.
        List<String> modifyFields = MODIFY_FIELDS.stream()
            .filter(field -> stored == null || !Objects.equals(stored.get(field), chargePerson.get(field)))
            .collect(Collectors.toList());
        chargePersonRepository.save(new DynamicObject[] {chargePerson});
        // Before is the stored record, which may be null, and after is the passed object; the
        // modify writeChargeLog reads both, plus the changed fields.
        return new ModifyResult(stored, chargePerson, modifyFields);
    }

    @Override
    public void setPositionCharge(List<DynamicObject> chargePersons, String operateType,
                                  ChangeSourceEnum changeSourceEnum) {
        // getLong gives 0 when the assignment holds no position, so those are dropped; distinct
        // updates each position once even when several records share it.
        List<Long> positionIds = chargePersons.stream().map(dy -> dy.getLong("chargeperson.position.id"))
            .filter(id -> id != 0L).distinct().collect(Collectors.toList());
        HRBaseServiceHelper positionHelper = new HRBaseServiceHelper("hbpm_positionhr");
        // Only id and isleader are read, and only isleader is changed before the save.
        DynamicObject[] positions = positionHelper.query("id, isleader", new QFilter("id", "in", positionIds).toArray());
        for (DynamicObject position : positions) {
            // "0" sets true; any other operateType sets false.
            position.set("isleader", "0".equals(operateType));
        }
        positionHelper.save(positions);
    }

    /**
     * groupLog writes one log per org listing all its persons; otherwise one log per record.
     */
    @Override
    public void writeChargeLog(List<DynamicObject> chargePersons, String operateType,
                               ChangeSourceEnum changeSourceEnum, boolean groupLog) {
        // LinkedHashMap keeps insertion order, so logs come out in the order their org or record
        // first appears.
        Map<Long, List<DynamicObject>> groups = new LinkedHashMap<>();
        for (DynamicObject chargePerson : chargePersons) {
            // Without groupLog the key is the current map size, which is new for each record, so
            // every record gets its own group. Example: three records of org 5 give one group
            // keyed 5 with groupLog, and groups 0, 1 and 2 without it.
            long key = groupLog ? chargePerson.getLong("adminorg.id") : groups.size();
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(chargePerson);
        }
        DynamicObject[] logs = groups.values().stream()
            .map(group -> buildLog(group, operateType, changeSourceEnum)).toArray(DynamicObject[]::new);
        // All logs of the batch are saved in one call; an empty input gives no groups and so no
        // logs.
        new HRBaseServiceHelper(CHARGE_PERSON_LOG).save(logs);
    }

    /**
     * One log for the record, and per changed field an entry pointing to saved before/after snapshots.
     * Nothing is written when no field changed.
     */
    @Override
    public void writeChargeLog(DynamicObject chargePerson, String operateType, ChangeSourceEnum changeSourceEnum,
                               ModifyResult modifyResult) {
        // With no changed field, no log, snapshot or entry is written.
        if (modifyResult.getModifyFields().isEmpty()) {
            return;
        }
        // The log is saved before its entries, which point to it through its id.
        DynamicObject log = buildLog(Arrays.asList(chargePerson), operateType, changeSourceEnum);
        new HRBaseServiceHelper(CHARGE_PERSON_LOG).saveOne(log);
        HRBaseServiceHelper hisHelper = new HRBaseServiceHelper(CHARGE_PERSON_HIS);
        // With no stored version, the before snapshot is built from the new record, so before and
        // after then hold the same values.
        Object beforeId = hisHelper.saveOne(buildSnapshot(hisHelper,
            modifyResult.getBefore() == null ? chargePerson : modifyResult.getBefore()));
        // The ids returned by the two saves are what every entry stores.
        Object afterId = hisHelper.saveOne(buildSnapshot(hisHelper, modifyResult.getAfter()));
        HRBaseServiceHelper entryHelper = new HRBaseServiceHelper(CHARGE_PERSON_LOG_ENTRY);
        // One entry per changed field, all pointing to the same pair of snapshots.
        for (String field : modifyResult.getModifyFields()) {
            DynamicObject entry = entryHelper.generateEmptyDynamicObject();
            entry.set("log", log.getLong("id"));
            entry.set("modifyfieldname", field);
            entry.set("beforecharge", beforeId);
            entry.set("aftercharge", afterId);
            entryHelper.saveOne(entry);
        }
    }

    /**
     * The org of the log is taken from the first record only, so a group must share one org, which
     * the per-org grouping keeps; callers never pass an empty list, since writeChargeLog builds
     * only non-empty groups.
     */
    private DynamicObject buildLog(List<DynamicObject> chargePersons, String operateType,
                                   ChangeSourceEnum changeSourceEnum) {
        DynamicObject log = new HRBaseServiceHelper(CHARGE_PERSON_LOG).generateEmptyDynamicObject();
        log.set("operatetype", operateType);
        log.set("adminorg", chargePersons.get(0).getLong("adminorg.id"));
        // The log's change source is left null when no source enum is given.
        log.set("changesource", changeSourceEnum == null ? null : changeSourceEnum.getId());
        log.set("creator", RequestContext.get().getCurrUserId());
        // Each row of the person collection holds one assignment id in fbasedataid, one row per
        // record in the group.
        DynamicObjectCollection persons = log.getDynamicObjectCollection("person");
        for (DynamicObject chargePerson : chargePersons) {
            DynamicObject person = new DynamicObject(persons.getDynamicObjectType());
            person.set("fbasedataid", chargePerson.getLong("chargeperson.id"));
            persons.add(person);
        }
        return log;
    }

    /**
     * Builds an unsaved snapshot holding the assignment, the org and the MODIFY_FIELDS values; the
     * caller saves it and keeps the returned id.
     */
    private DynamicObject buildSnapshot(HRBaseServiceHelper hisHelper, DynamicObject chargePerson) {
        DynamicObject his = hisHelper.generateEmptyDynamicObject();
        his.set("chargeperson", chargePerson.getLong("chargeperson.id"));
        his.set("adminorg", chargePerson.getLong("adminorg.id"));
        MODIFY_FIELDS.forEach(field -> his.set(field, chargePerson.get(field)));
        return his;
    }
}
