/*
 * Exercises the charge-person application service against the static InMemoryStore. Small helpers
 * save organisations, positions, persons and assignments (hrpi_depemp rows), then build unsaved
 * charge rows that point an org at an assignment. Each test drives one add, remove, modify, set,
 * position-switch or upgrade path and checks the query maps, the position's isleader flag, the
 * stored rows or the log text. The store is shared by every test, so each test creates its own org
 * and reads only rows filtered by that org's id.
 */
package kd.hrmp.hrpi.business.application.impl.charge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.InMemoryStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRBaseUtils;
import kd.hrmp.hrpi.common.enums.ChangeSourceEnum;

public class ChargeApplicationImplTest {

    private final ChargeApplicationImpl app = new ChargeApplicationImpl();

    /**
     * Midnight in the system default zone, so dates built here compare equal to day-only dates the
     * service stores or that other calls produce.
     */
    private static Date day(int year, int month, int dayOfMonth) {
        return Date.from(LocalDate.of(year, month, dayOfMonth).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
     * fieldValues alternate name and value; an odd count throws ArrayIndexOutOfBoundsException at
     * i + 1. Returns the id assigned by the store.
     */
    private static long save(String entity, Object... fieldValues) {
        DynamicObject dy = new HRBaseServiceHelper(entity).generateEmptyDynamicObject();
        for (int i = 0; i < fieldValues.length; i += 2) {
            dy.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return InMemoryStore.save(entity, dy);
    }

    /** An assignment of a new person "name" with number "number" in org at position. */
    private static long depemp(long org, long position, String name) {
        // The person's number is derived from the name, e.g. "张三" gives "张三-no", which the log
        // assertions expect to see in parentheses after the name.
        long person = save("hrpi_person", "name", name, "number", name + "-no");
        // Callers pass 0L as the position when the person should hold none; only a real position
        // id lets the add path flag that position as leader.
        return save("hrpi_depemp", "person", person, "adminorg", org, "position", position, "iscurrentversion", true, "datastatus", "1");
    }

    /**
     * The charge row references the assignment id, not the person id, and is left unsaved so the
     * add call stores it.
     */
    private static DynamicObject charge(long org, long depemp) {
        DynamicObject dy = new HRBaseServiceHelper("hrpi_chargeperson").generateEmptyDynamicObject();
        dy.set("adminorg", org);
        dy.set("chargeperson", depemp);
        return dy;
    }

    /**
     * Filtering on adminorg.id keeps other tests' charge rows, which share the static store, out
     * of the result.
     */
    private static DynamicObject[] stored(long org) {
        return new HRBaseServiceHelper("hrpi_chargeperson").query("id", new QFilter("adminorg.id", "=", org).toArray());
    }

    /**
     * Runs the service's own log formatting over the org's raw log rows and flattens the values
     * into one string, so tests can check fragments with contains.
     */
    private static String logOf(ChargeApplicationImpl app, long org) {
        return app.getLogContent(new HRBaseServiceHelper("hrpi_chargepersonlog")
            .queryOriginalCollection("id", new QFilter("adminorg.id", "=", org).toArray())).values().toString();
    }

    /**
     * A missing key gives an empty list instead of a NullPointerException, so the result can be
     * compared with an expected list.
     */
    private List<Long> persons(Map<Long, List<Map<String, Object>>> result, long key) {
        List<Long> persons = new ArrayList<>();
        result.getOrDefault(key, Collections.emptyList()).forEach(info -> persons.add((Long) info.get("person")));
        return persons;
    }

    @Test
    public void addQueryRemoveAndLog() {
        long org = save("haos_adminorghr", "name", "研发部", "number", "O10");
        long position = save("hbpm_positionhr", "name", "部长");
        long first = depemp(org, position, "张三");
        long second = depemp(org, 0L, "李四");
        // With group logging on, the later assertion expects both new persons on a single add line
        // in the log.
        ChargePersonParam param = new ChargePersonParam(new ArrayList<>(Arrays.asList(charge(org, first), charge(org, second))), ChangeSourceEnum.OFFICE_CHANGE, true);
        param.setGroupLog(true);
        app.addChargePerson(param);

        Map<Long, List<Map<String, Object>>> byOrg = app.queryChargePersonByOrgId(Arrays.asList(org), null);
        assertEquals(2, byOrg.get(org).size());
        assertEquals("研发部", byOrg.get(org).get(0).get("adminorg.name"));
        // queryChargeByPersonId is keyed by person id, so the person is read from the assignment;
        // the entry's "number" is the org number "O10".
        long firstPerson = InMemoryStore.find("hrpi_depemp", first).getLong("person.id");
        assertEquals("O10", app.queryChargeByPersonId(Arrays.asList(firstPerson), null).get(firstPerson).get(0).get("number"));
        // Adding a charge for an assignment that holds a position sets that position's isleader
        // flag; the removal below clears it again.
        assertTrue(InMemoryStore.find("hbpm_positionhr", position).getBoolean("isleader"));

        // The row to remove is read back from storage so that it carries its stored id.
        DynamicObject removed = Arrays.stream(stored(org)).filter(dy -> dy.getLong("chargeperson.id") == first).findFirst().get();
        app.removeChargePerson(new ChargePersonParam(new ArrayList<>(Arrays.asList(removed)), ChangeSourceEnum.OFFICE_CHANGE, true));
        assertEquals(Arrays.asList(InMemoryStore.find("hrpi_depemp", second).getLong("person.id")),
            persons(app.queryChargePersonByOrgId(Arrays.asList(org), null), org));
        // After removal, the removed person no longer appears in the current charges and shows up
        // in the past-charge query instead.
        assertEquals(Arrays.asList(firstPerson), persons(app.queryPastChargeByOrgId(Arrays.asList(org), null), org));
        assertFalse(InMemoryStore.find("hbpm_positionhr", position).getBoolean("isleader"));

        String log = logOf(app, org);
        assertTrue(log, log.contains("新增负责人：张三（张三-no）、李四（李四-no）"));
        assertTrue(log, log.contains("删除负责人：张三（张三-no）"));
    }

    @Test
    public void modifyLogsTheChangedDate() {
        long org = save("haos_adminorghr", "name", "财务部");
        long depemp = depemp(org, 0L, "王五");
        app.addChargePerson(new ChargePersonParam(new ArrayList<>(Arrays.asList(charge(org, depemp))), ChangeSourceEnum.OFFICE_CHANGE, false));
        DynamicObject record = stored(org)[0];
        // The stored effective date is captured before the change, so the expected log text can
        // show the old date and the new one, both in yyyy-MM-dd form.
        Date before = record.getDate("effdt");
        record.set("effdt", day(2024, 1, 1));
        app.modifyChargePerson(record, ChangeSourceEnum.OFFICE_CHANGE);
        assertTrue(logOf(app, org).contains("王五（王五-no）：生效日期（“"
            + new java.text.SimpleDateFormat("yyyy-MM-dd").format(before) + "”修改为“2024-01-01”）；"));
    }

    @Test
    public void parentQueriesAddParentChargesAndFailWithoutStructure() {
        long parent = save("haos_adminorghr", "name", "总部");
        long child = save("haos_adminorghr", "name", "分部");
        app.addChargePerson(new ChargePersonParam(new ArrayList<>(Arrays.asList(charge(parent, depemp(parent, 0L, "赵六")))), ChangeSourceEnum.OFFICE_CHANGE, false));
        // The child is registered under the parent for structure ids 0 and 7 only, so the query
        // with id 8 further down finds no structure and throws.
        HRMServiceHelper.putOrg(0L, child, parent);
        HRMServiceHelper.putOrg(7L, child, parent);

        // The result holds both orgs: the parent's list carries its charge, while the child's only
        // entry links to the parent and has a null person.
        Map<Long, List<Map<String, Object>>> result = app.queryChargeWithParentByOrgId(Arrays.asList(child), null);
        assertEquals(1, result.get(parent).size());
        assertEquals(parent, result.get(child).get(0).get("parentorg"));
        assertNull(result.get(child).get(0).get("person"));
        // The three-argument overload with structure 7 is expected to return the same keys as the
        // two-argument call.
        assertEquals(result.keySet(), app.queryChargeWithParentByOrgId(Arrays.asList(child), null, 7L).keySet());
        try {
            app.queryChargeWithParentByOrgId(Arrays.asList(child), null, 8L);
            throw new AssertionError("expected KDBizException");
        } catch (KDBizException expected) {
            assertEquals("根据架构方案id查询结构信息错误。", expected.getMessage());
        }
        // An empty or null id list yields null rather than an empty map.
        assertNull(app.queryChargePersonByOrgId(new ArrayList<>(), null));
        assertNull(app.queryChargeByPersonId(null, null));
    }

    /**
     * setChargePerson replaces the org's charges with the listed ones: "乙", added before, is gone
     * afterwards, and "甲" is the only current charge, carrying the agency flag from the input map.
     */
    @Test
    public void setChargePersonKeepsOnlyTheListedPersons() {
        long org = save("haos_adminorghr", "name", "市场部");
        long kept = depemp(org, 0L, "甲");
        long dropped = depemp(org, 0L, "乙");
        app.addChargePerson(new ChargePersonParam(new ArrayList<>(Arrays.asList(charge(org, dropped))), ChangeSourceEnum.OFFICE_CHANGE, false));
        Map<String, Object> param = new HashMap<>();
        param.put("adminorg", org);
        param.put("chargeperson", kept);
        param.put("effdt", day(2025, 1, 1));
        param.put("isagencycharge", true);

        Map<String, Object> result = app.setChargePerson(Arrays.asList(param), ChangeSourceEnum.OFFICE_CHANGE);
        assertEquals(200, result.get("code"));
        List<Map<String, Object>> current = app.queryChargePersonByOrgId(Arrays.asList(org), null).get(org);
        assertEquals(1, current.size());
        assertEquals(kept, current.get(0).get("depemp"));
        assertEquals(true, current.get(0).get("isagencycharge"));
        // The response data lists the ids of the records it created, here the single new record's
        // id.
        assertEquals(Arrays.asList(current.get(0).get("id")), result.get("data"));
    }

    /**
     * setChargePersonByPosition adds a charge for the assignment holding the position when
     * isleader is true. Repeating the call adds nothing while the record is current. A removal
     * ends the record with leffdt set to the removal date but keeps it in storage.
     */
    @Test
    public void positionSwitchEndsAndAddsCharges() {
        long org = save("haos_adminorghr", "name", "采购部");
        long position = save("hbpm_positionhr", "name", "经理");
        long depemp = depemp(org, position, "丙");
        Map<String, Object> add = new HashMap<>();
        add.put("positionId", position);
        add.put("effdt", day(2020, 1, 1));
        add.put("isleader", true);
        app.setChargePersonByPosition(Arrays.asList(add));
        assertEquals(1, app.queryChargePersonByOrgId(Arrays.asList(org), null).get(org).size());
        assertEquals(day(2020, 1, 1), stored(org)[0].getDate("effdt"));
        app.setChargePersonByPosition(Arrays.asList(add));
        assertEquals("a current record blocks a second one", 1, stored(org).length);

        Map<String, Object> remove = new HashMap<>(add);
        // isleader is given as the String "false" here, so the service has to accept text as well
        // as a Boolean.
        remove.put("isleader", "false");
        remove.put("effdt", day(2021, 1, 1));
        app.setChargePersonByPosition(Arrays.asList(remove));
        assertNull(app.queryChargePersonByOrgId(Arrays.asList(org), null).get(org));
        assertEquals(day(2021, 1, 1), stored(org)[0].getDate("leffdt"));
        assertEquals(depemp, stored(org)[0].getLong("chargeperson.id"));
    }

    /**
     * The role has two versions that share boid: 2020-01-01 to 2022-12-31, then 2023-01-01 onward.
     * The person-role relation starts 2021-06-01 and overlaps both, so the upgrade writes two
     * records. The first is clipped to 2021-06-01..2022-12-31 with datastatus "2" and
     * OFFICE_CHANGE. The second starts 2023-01-01 with datastatus "1" and POSITION_CHANGE.
     */
    @Test
    public void dataUpgradeBuildsOneRecordPerOverlappingRoleVersion() {
        long org = save("haos_adminorghr", "name", "法务部");
        long depemp = depemp(org, 0L, "丁");
        long role = save("hbpm_workrolehr", "ismaincharge", true, "bsed", day(2020, 1, 1), "bsled", day(2022, 12, 31));
        save("hbpm_workrolehr", "boid", role, "ismaincharge", true, "bsed", day(2023, 1, 1), "bsled", HRBaseUtils.getMaxEndDate());
        // The first version's id is only known after it is saved, so it is re-read and saved again
        // with boid pointing to itself.
        DynamicObject first = InMemoryStore.find("hbpm_workrolehr", role);
        first.set("boid", role);
        InMemoryStore.save("hbpm_workrolehr", first);
        save("hrpi_personrolerel", "person", InMemoryStore.find("hrpi_depemp", depemp).getLong("person.id"), "adminorg", org,
            "depemp", depemp, "role", role, "startdate", day(2021, 6, 1), "enddate", HRBaseUtils.getMaxEndDate());

        app.dataUpgrade();
        DynamicObject[] records = stored(org);
        assertEquals(2, records.length);
        Arrays.sort(records, (a, b) -> a.getDate("effdt").compareTo(b.getDate("effdt")));
        assertEquals(day(2021, 6, 1), records[0].getDate("effdt"));
        assertEquals(day(2022, 12, 31), records[0].getDate("leffdt"));
        assertEquals("2", records[0].getString("datastatus"));
        assertEquals(ChangeSourceEnum.OFFICE_CHANGE.getId().longValue(), records[0].getLong("changesource"));
        assertEquals(day(2023, 1, 1), records[1].getDate("effdt"));
        assertEquals("1", records[1].getString("datastatus"));
        assertEquals(ChangeSourceEnum.POSITION_CHANGE.getId().longValue(), records[1].getLong("changesource"));

        // A second run must not add records: the count stays at two.
        app.dataUpgrade();
        assertEquals(2, stored(org).length);
    }

    @Test
    public void openLogListOpensTheLogListWithTheOrgs() {
        List<ListShowParameter> shown = new ArrayList<>();
        // openLogList hands the parameter to the given consumer. The org ids are comma-joined in
        // the set's insertion order ("10,20"), and null leaves the custom params empty.
        app.openLogList(shown::add, new LinkedHashSet<>(Arrays.asList(10L, 20L)));
        app.openLogList(shown::add, null);
        assertEquals("hrpi_chargepersonlog", shown.get(0).getBillFormId());
        assertEquals("10,20", shown.get(0).getCustomParams().get("adminOrgIds"));
        assertTrue(shown.get(1).getCustomParams().isEmpty());
    }
}
