package kd.hrmp.hrpi.business.init.jobrel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.InMemoryStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.init.InitInParam;
import kd.hr.hbp.common.init.InitOutMessage;

public class HRPIQuitJobrelInitServiceImplTest {

    private final HRPIQuitJobrelInitServiceImpl service = new HRPIQuitJobrelInitServiceImpl();

    private final List<DynamicObject> data = new ArrayList<>();

    private final Map<Long, HashSet<Long>> idMapping = new HashMap<>();

    private static Date day(int year, int month, int dayOfMonth) {
        return Date.from(LocalDate.of(year, month, dayOfMonth).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    private static DynamicObject create(String entity, Object... fieldValues) {
        DynamicObject dy = new HRBaseServiceHelper(entity).generateEmptyDynamicObject();
        for (int i = 0; i < fieldValues.length; i += 2) {
            dy.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return dy;
    }

    private static long employee() {
        long person = InMemoryStore.save("hrpi_person", create("hrpi_person", "name", "张三"));
        return InMemoryStore.save("hrpi_employee", create("hrpi_employee", "person", person,
            "startdate", day(2020, 1, 1), "enddate", day(2024, 6, 30)));
    }

    private DynamicObject importRow(long employee, Date start, Date end, Long level, Long levelScheme) {
        DynamicObject dy = create("hrpi_empjobrel", "id", InMemoryStore.newId(), "employee", employee,
            "startdate", start, "enddate", end, "joblevel", level, "joblevelscm", levelScheme);
        data.add(dy);
        idMapping.put(dy.getLong("id"), new HashSet<>(Collections.singleton(dy.getLong("id") + 1)));
        return dy;
    }

    private Map<String, Object> validate() {
        Map<String, Object> dysMap = new HashMap<>();
        dysMap.put("data", data);
        dysMap.put("idmapping", idMapping);
        service.businessValidate(new HashMap<>(), dysMap);
        return dysMap;
    }

    private InitOutMessage message(DynamicObject row) {
        return service.getInitOutParam().getData().get(row.getLong("id") + 1);
    }

    @Test
    public void validateThenSaveStoresGoodRowsWithLevelFromCurrentScheme() {
        long employee = employee();
        long bad = employee();
        long level = InMemoryStore.save("hbjm_joblevelhr", create("hbjm_joblevelhr", "name", "P5"));
        InMemoryStore.save("hbjm_joblevelscmhr", create("hbjm_joblevelscmhr", "name", "技术", "iscurrentversion", false));
        DynamicObject scheme = create("hbjm_joblevelscmhr", "name", "技术", "iscurrentversion", true);
        DynamicObject entry = new DynamicObject(scheme.getDynamicObjectType().getProperty("entryentity").getEntryType());
        entry.set("joblevel_name", "P5");
        scheme.getDynamicObjectCollection("entryentity").add(entry);
        long schemeId = InMemoryStore.save("hbjm_joblevelscmhr", scheme);
        long oldScheme = InMemoryStore.save("hbjm_joblevelscmhr", create("hbjm_joblevelscmhr", "name", "管理", "iscurrentversion", false));
        DynamicObject gradeScheme = create("hbjm_jobgradescmhr", "name", "通用", "iscurrentversion", true);
        DynamicObject gradeEntry = new DynamicObject(gradeScheme.getDynamicObjectType().getProperty("entryentity").getEntryType());
        gradeEntry.set("jobgrade_name", "G3");
        gradeScheme.getDynamicObjectCollection("entryentity").add(gradeEntry);
        long gradeSchemeId = InMemoryStore.save("hbjm_jobgradescmhr", gradeScheme);
        service.setInitInParam(new InitInParam("B1"));

        DynamicObject good = importRow(employee, day(2021, 1, 1), null, level, schemeId);
        DynamicObject kept = importRow(employee(), day(2021, 1, 1), null, level, oldScheme);
        kept.set("jobgrade", InMemoryStore.save("hbjm_jobgradehr", create("hbjm_jobgradehr", "name", "G3")));
        kept.set("jobgradescm", gradeSchemeId);
        DynamicObject early = importRow(bad, day(2019, 1, 1), day(2019, 12, 31), null, null);
        Map<String, Object> dysMap = validate();

        assertTrue(message(good).isSuccess());
        assertEquals("开始日期必须大于等于用工开始日期；职级职等至少填写一个", message(early).getMessage());
        assertTrue(service.businessSave(new HashMap<>(), dysMap));
        DynamicObject[] saved = new HRBaseServiceHelper("hrpi_empjobrel")
            .query("id", new QFilter("initbatch", "=", "B1").toArray());
        assertEquals(2, saved.length);
        assertEquals("B1", saved[0].getString("initbatch"));
        assertEquals(1010L, saved[0].getLong("variationtype"));
        assertEquals(day(2021, 1, 1), saved[0].getDate("bsed"));
        assertEquals(day(2024, 6, 30), saved[0].getDate("enddate"));
        assertEquals(good.getLong("employee.person.id"), saved[0].getLong("person.id"));
        assertEquals(schemeId, saved[0].getLong("joblevelscm.id"));
        assertEquals(scheme.getDynamicObjectCollection("entryentity").get(0).getLong("id"), saved[0].getLong("joblevel.id"));
        // no current scheme of that name: the imported scheme and level stay, the grade is still resolved
        DynamicObject keptSaved = saved[1];
        assertEquals(oldScheme, keptSaved.getLong("joblevelscm.id"));
        assertEquals(level, keptSaved.getLong("joblevel.id"));
        assertEquals(gradeEntry.getLong("id"), keptSaved.getLong("jobgrade.id"));
    }

    @Test
    public void groupFailsWhenRowsOverlapOrOneRowFails() {
        long employee = employee();
        DynamicObject first = importRow(employee, day(2021, 1, 1), day(2022, 1, 1), 1L, 2L);
        DynamicObject second = importRow(employee, day(2022, 1, 1), day(2023, 1, 1), 1L, 2L);
        long other = employee();
        DynamicObject passing = importRow(other, day(2021, 1, 1), day(2021, 12, 31), 1L, 2L);
        DynamicObject failing = importRow(other, day(2022, 1, 1), day(2022, 12, 31), null, null);
        validate();
        assertEquals("同一人员的时间段不能重叠", message(first).getMessage());
        assertFalse(message(second).isSuccess());
        assertEquals("职级职等至少填写一个", message(failing).getMessage());
        assertEquals("同一人员的其他数据校验失败", message(passing).getMessage());
        assertFalse(message(passing).isSuccess());
    }

    @Test
    public void rowRulesReportEveryFailure() {
        long employee = employee();
        InMemoryStore.save("hrpi_empjobrel", create("hrpi_empjobrel", "employee", employee));
        DynamicObject row = importRow(employee, day(2022, 1, 1), day(2021, 1, 1), 1L, null);
        DynamicObject late = importRow(employee(), day(2021, 1, 1), day(2025, 1, 1), null, null);
        DynamicObject open = importRow(employee(), day(2021, 1, 1), day(2999, 12, 31), 1L, 2L);
        DynamicObject noEmployee = importRow(0L, day(2021, 1, 1), day(2021, 12, 31), 1L, 2L);
        Map<String, Object> dysMap = validate();
        assertEquals("员工不存在", message(noEmployee).getMessage());
        assertFalse(message(noEmployee).isSuccess());
        assertEquals("系统中已存在该人员的职级职等信息；职级对应的职级方案不能为空；结束日期必须大于等于开始日期", message(row).getMessage());
        assertTrue(message(late).getMessage().startsWith("结束日期不能晚于用工结束日期"));
        assertTrue(message(open).getMessage().endsWith("离职人员最后一段职级职等的结束日期必须早于最大结束日期"));
        assertTrue(service.businessSave(new HashMap<>(), dysMap));
        assertEquals(1, new HRBaseServiceHelper("hrpi_empjobrel").query("id", null).length);
    }
}
