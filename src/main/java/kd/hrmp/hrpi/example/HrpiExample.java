/*
 * The example start: does the host's part on the in-memory store of the platform stand-ins. It
 * seeds a few records, creates the real classes and runs each job once, printing what comes back.
 */
package kd.hrmp.hrpi.example;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.InMemoryStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.init.InitInParam;
import kd.hr.hbp.common.util.HRBaseUtils;
import kd.hrmp.hrpi.business.application.impl.charge.ChargeApplicationImpl;
import kd.hrmp.hrpi.business.application.impl.charge.ChargePersonParam;
import kd.hrmp.hrpi.business.domian.service.impl.generic.rule.HrpiDepempGenericSaveRuleServiceImpl;
import kd.hrmp.hrpi.business.infrastructure.utils.BusinessDataUtil;
import kd.hrmp.hrpi.business.infrastructure.utils.DateUtil;
import kd.hrmp.hrpi.business.init.jobrel.HRPIQuitJobrelInitServiceImpl;
import kd.hrmp.hrpi.common.enums.ChangeSourceEnum;
import kd.hrmp.hrpi.common.generic.context.PersonGenericContext;
import kd.hrmp.hrpi.common.generic.entity.PersonGenericSaveEntity;
import kd.hrmp.hrpi.common.generic.enums.PersonGenericOperateTypeEnums;

/**
 * Runs the example end to end on the in-memory store. seed writes the reference records that every
 * later step looks up by id, and the steps then run in a fixed order, each printing its results.
 * depempSaveRule queries the store for the ids it passed to its first save, and charge modifies
 * and removes records created by its own first add. Reordering main or skipping seed therefore
 * changes the output or breaks it.
 */
public class HrpiExample {

    public static void main(String[] args) {
        // seed must come first, because every step refers to ids it stores, such as employees 551
        // and 552 and organisation 10.
        seed();
        utilities();
        jobrelInit();
        depempSaveRule();
        charge();
    }

    private static Date day(int year, int month, int dayOfMonth) {
        // Gives midnight of that day in the JVM's default time zone, so day comparisons follow the
        // local zone.
        return Date.from(LocalDate.of(year, month, dayOfMonth).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
     * Builds a record from alternating field and value arguments, sets its id and saves it to the
     * store. An odd number of arguments throws at the missing value, and a name that is not a
     * String throws ClassCastException.
     */
    private static DynamicObject row(String entity, long id, Object... fieldValues) {
        DynamicObject dy = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        dy.set("id", id);
        for (int i = 0; i < fieldValues.length; i += 2) {
            dy.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        InMemoryStore.save(entity, dy);
        return dy;
    }

    private static void seed() {
        row("haos_adminorghr", 1, "name", "总部", "number", "O1");
        row("haos_adminorghr", 10, "name", "研发部", "number", "O10");
        HRMServiceHelper.putOrg(0L, 10L, 1L);
        row("hrpi_person", 501, "name", "张三", "number", "001");
        row("hrpi_person", 502, "name", "李四", "number", "002");
        row("hrpi_pernontsprop", 601, "person", 501L, "headsculpture", "zhangsan.png");
        // Employee 551 has no end date and 552 ends on 2024-06-30; the init step's end-date rules
        // turn on this difference.
        row("hrpi_employee", 551, "person", 501L, "empnumber", "E001", "startdate", day(2020, 1, 1));
        row("hrpi_employee", 552, "person", 502L, "empnumber", "E002", "startdate", day(2019, 1, 1), "enddate", day(2024, 6, 30));
        // Work role 301 is marked main charge and runs from 2020-01-01 to the max end date;
        // position 401 carries it and position 402 carries none.
        row("hbpm_workrolehr", 301, "name", "主负责人", "boid", 301L, "ismaincharge", true, "bsed", day(2020, 1, 1), "bsled", HRBaseUtils.getMaxEndDate());
        row("hbpm_positionhr", 401, "name", "部长", "workrole", 301L);
        row("hbpm_positionhr", 402, "name", "主管");
        // Assignments 701 and 702 put both persons in organisation 10, as current versions with
        // data status 1, on positions 401 and 402.
        row("hrpi_depemp", 701, "person", 501L, "employee", 551L, "adminorg", 10L, "position", 401L, "iscurrentversion", true, "datastatus", "1");
        row("hrpi_depemp", 702, "person", 502L, "employee", 552L, "adminorg", 10L, "position", 402L, "iscurrentversion", true, "datastatus", "1");
        row("hbjm_joblevelhr", 901, "name", "P5");
        // Scheme 911 and job level 901 share the name P5 through the scheme's single entry; row
        // had stored the scheme before the entry was added, and it is saved again afterwards.
        DynamicObject scheme = row("hbjm_joblevelscmhr", 911, "name", "技术", "iscurrentversion", true);
        DynamicObject entry = new DynamicObject(scheme.getDynamicObjectType().getProperty("entryentity").getEntryType());
        entry.set("joblevel_name", "P5");
        scheme.getDynamicObjectCollection("entryentity").add(entry);
        InMemoryStore.save("hbjm_joblevelscmhr", scheme);
    }

    private static void utilities() {
        Date join = day(2020, 1, 1);
        // Inputs: joining on 2020-01-01 with a zero and a 0.5 adjustment, a null second argument
        // for service length, and a 1990 birth date.
        System.out.println("work year " + BusinessDataUtil.getWorkYear(join, BigDecimal.ZERO)
            + ", company service length " + BusinessDataUtil.getComServiceLength(day(2024, 1, 1), join, new BigDecimal("0.5"))
            + ", service length " + BusinessDataUtil.getServiceLength(join, null)
            + ", age " + BusinessDataUtil.getAge(day(1990, 5, 1)));
        // The later date is passed first in each pair: 2025-01-01 follows 2024-12-31, and the two
        // diffs span one month and four years and one month.
        System.out.println("next day " + DateUtil.isNextDay(day(2025, 1, 1), day(2024, 12, 31))
            + ", days " + DateUtil.calcDaysDiff(day(2024, 3, 1), day(2024, 2, 1))
            + ", years " + DateUtil.calcYearsDiff(day(2024, 3, 1), day(2020, 2, 1)));
    }

    private static void jobrelInit() {
        HRPIQuitJobrelInitServiceImpl service = new HRPIQuitJobrelInitServiceImpl();
        service.setInitInParam(new InitInParam("INIT-001"));
        List<DynamicObject> data = new ArrayList<>();
        Map<Long, HashSet<Long>> idMapping = new HashMap<>();
        // Row one is employee 552 with the seeded job level 901 and scheme 911. Row two is
        // employee 551 with neither, starting on 2019-01-01, before that employee's 2020 start.
        Object[][] rows = {{552L, day(2020, 1, 1), 901L, 911L}, {551L, day(2019, 1, 1), null, null}};
        for (Object[] values : rows) {
            DynamicObject dy = new HRBaseServiceHelper("hrpi_empjobrel").generateEmptyDynamicObject();
            // Each row gets a fresh store id, and the mapping sends it to a set holding only
            // itself, so results keyed by middle id use the row's own id.
            dy.set("id", InMemoryStore.newId());
            dy.set("employee", values[0]);
            dy.set("startdate", values[1]);
            dy.set("joblevel", values[2]);
            dy.set("joblevelscm", values[3]);
            data.add(dy);
            idMapping.put(dy.getLong("id"), new HashSet<>(Collections.singleton(dy.getLong("id"))));
        }
        Map<String, Object> dysMap = new HashMap<>();
        dysMap.put("data", data);
        dysMap.put("idmapping", idMapping);
        // Under CommonServiceUtil's leaver rules, row one's blank end date would take 552's end
        // date of 2024-06-30. Row two's would take the max end date, which checkEndDate with
        // isQuit true reports as false.
        service.businessValidate(new HashMap<>(), dysMap);
        service.getInitOutParam().getData().forEach((id, message) ->
            System.out.println("init row " + id + " success " + message.isSuccess() + " " + message.getMessage()));
        // The count covers every hrpi_empjobrel record in the store, because the query has no
        // filter.
        System.out.println("init saved " + service.businessSave(new HashMap<>(), dysMap) + ": "
            + new HRBaseServiceHelper("hrpi_empjobrel").query("id", null).length + " hrpi_empjobrel record(s)");
    }

    private static void depempSaveRule() {
        DynamicObjectCollection rows = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType("hrpi_depemp"), null);
        // Employee 551 gets two rows with business status 1 and 2, and employee 552 one row with
        // status 2; no serial number is set on any of them.
        long[][] values = {{551L, 1L}, {551L, 2L}, {552L, 2L}};
        for (long[] value : values) {
            DynamicObject dy = new HRBaseServiceHelper("hrpi_depemp").generateEmptyDynamicObject();
            dy.set("id", InMemoryStore.newId());
            dy.set("employee", value[0]);
            dy.set("adminorg", 10L);
            dy.set("businessstatus", String.valueOf(value[1]));
            rows.add(dy);
        }
        HrpiDepempGenericSaveRuleServiceImpl rule = HrpiDepempGenericSaveRuleServiceImpl.getInstance();
        PersonGenericSaveEntity saveEntity = new PersonGenericSaveEntity("hrpi");
        saveEntity.putHisDyns("hrpi_depemp", rows);
        PersonGenericContext<PersonGenericSaveEntity> context = new PersonGenericContext<>(PersonGenericOperateTypeEnums.SAVE, saveEntity);
        Map<Long, Boolean> quitMap = rule.getQuitInfoMap(rows);
        Map<Long, Object> records = new HashMap<>();
        // Every row is paired with labour record 1001, and the result is registered as a related
        // update of hrpi_depemp before execute.
        rows.forEach(dy -> records.put(dy.getLong("id"), 1001L));
        saveEntity.addRelateDataEntity("hrpi_depemp", rule.setLabRelRecordToEmpDep(context, records, "laborrelrecord", quitMap));
        rule.execute("hrpi_depemp", rows, context);
        // the stored assignments saved again, with a duty role handed to those still holding the -1 placeholder
        Map<Long, Object> roles = new HashMap<>();
        rows.forEach(dy -> roles.put(dy.getLong("id"), 301L));
        // The second save works on records queried from the store by the first batch's ids, not on
        // the in-memory rows.
        DynamicObjectCollection savedRows = new HRBaseServiceHelper("hrpi_depemp").queryOriginalCollection("id", new QFilter("id", "in", roles.keySet()).toArray());
        PersonGenericSaveEntity dutyEntity = new PersonGenericSaveEntity("hrpi");
        dutyEntity.putHisDyns("hrpi_depemp", savedRows);
        PersonGenericContext<PersonGenericSaveEntity> dutyContext = new PersonGenericContext<>(PersonGenericOperateTypeEnums.SAVE, dutyEntity);
        // Each id is paired with duty role 301 and passed along with the arguments dutyworkroles,
        // id and 1 as they stand.
        dutyEntity.addRelateDataEntity("hrpi_depemp", rule.buildRelateDataEntity(dutyContext, "hrpi_depemp", roles, "dutyworkroles", "id", "1"));
        rule.execute("hrpi_depemp", savedRows, dutyContext);
        System.out.println("quit map " + quitMap);
        rows.forEach(dy -> {
            // Reads from the store, not from the in-memory rows, so the output shows what the two
            // saves left there.
            DynamicObject stored = InMemoryStore.find("hrpi_depemp", dy.getLong("id"));
            System.out.println("depemp " + stored.getString("number") + " serial " + stored.getString("serialno")
                + " assignno " + stored.getString("assignno") + " labour record " + stored.getLong("laborrelrecord.id")
                + " duty role " + stored.getLong("dutyworkroles.id"));
        });
    }

    /**
     * Builds a new, unsaved charge record for organisation org, with assignment depemp as the
     * charge person.
     */
    private static DynamicObject charge(long org, long depemp) {
        DynamicObject dy = new HRBaseServiceHelper("hrpi_chargeperson").generateEmptyDynamicObject();
        dy.set("adminorg", org);
        dy.set("chargeperson", depemp);
        return dy;
    }

    private static void charge() {
        ChargeApplicationImpl app = new ChargeApplicationImpl();
        // Both assignments of organisation 10, 701 and 702, are added together under the office
        // change source.
        ChargePersonParam param = new ChargePersonParam(new ArrayList<>(Arrays.asList(charge(10, 701), charge(10, 702))), ChangeSourceEnum.OFFICE_CHANGE, true);
        param.setGroupLog(true);
        app.addChargePerson(param);
        System.out.println("charges of org 10 " + app.queryChargePersonByOrgId(Arrays.asList(10L), null));
        System.out.println("charges of persons " + app.queryChargeByPersonId(Arrays.asList(501L, 502L), null));
        // records holds whatever the unfiltered query returns, so which charge is modified and
        // which is removed follows the store's order.
        DynamicObject[] records = new HRBaseServiceHelper("hrpi_chargeperson").query("id", null);
        records[0].set("effdt", day(2024, 1, 1));
        app.modifyChargePerson(records[0], ChangeSourceEnum.OFFICE_CHANGE);
        app.removeChargePerson(new ChargePersonParam(new ArrayList<>(Arrays.asList(records[1])), ChangeSourceEnum.OFFICE_CHANGE, false));
        System.out.println("past charges of org 10 " + app.queryPastChargeByOrgId(Arrays.asList(10L), null));
        app.addChargePerson(new ChargePersonParam(new ArrayList<>(Arrays.asList(charge(1, 702))), ChangeSourceEnum.OFFICE_CHANGE, false));
        System.out.println("with parent " + app.queryChargeWithParentByOrgId(Arrays.asList(10L), null));
        System.out.println("log " + app.getLogContent(new HRBaseServiceHelper("hrpi_chargepersonlog").queryOriginalCollection("id", null)).values());
        Map<String, Object> setParam = new HashMap<>();
        setParam.put("adminorg", 10L);
        setParam.put("chargeperson", 702L);
        setParam.put("effdt", day(2025, 1, 1));
        setParam.put("isagencycharge", true);
        System.out.println("set " + app.setChargePerson(Arrays.asList(setParam), ChangeSourceEnum.OFFICE_CHANGE));
        // Position 401 carries main-charge work role 301 and is held by assignment 701.
        Map<String, Object> position = new HashMap<>();
        position.put("positionId", 401L);
        position.put("effdt", day(2020, 1, 1));
        position.put("isleader", true);
        app.setChargePersonByPosition(Arrays.asList(position));
        System.out.println("after position 401 " + app.queryChargePersonByOrgId(Arrays.asList(10L), null).get(10L).size() + " charge(s) of org 10");
        app.openLogList(parameter -> System.out.println("open " + parameter.getBillFormId() + " " + parameter.getCustomParams()),
            new HashSet<>(Arrays.asList(10L)));
        // A second assignment, 703, puts person 502 in organisation 1. A role record ties that
        // person, organisation, assignment and role 301 together from 2021-06-01 onwards, and both
        // are stored just before dataUpgrade.
        row("hrpi_depemp", 703, "person", 502L, "employee", 552L, "adminorg", 1L, "iscurrentversion", true, "datastatus", "1");
        row("hrpi_personrolerel", 801, "person", 502L, "adminorg", 1L, "depemp", 703L, "role", 301L,
            "startdate", day(2021, 6, 1), "enddate", HRBaseUtils.getMaxEndDate());
        app.dataUpgrade();
        System.out.println("after upgrade " + app.queryChargePersonByOrgId(Arrays.asList(1L), null).get(1L).size() + " charge(s) of org 1");
    }
}
