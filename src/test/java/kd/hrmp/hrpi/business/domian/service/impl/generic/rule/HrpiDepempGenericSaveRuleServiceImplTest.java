/*
 * Tests the generic save rule for assignments (hrpi_depemp). Rows are built in memory, and related
 * data (labour records, duty roles) is registered on a PersonGenericContext before execute runs.
 * execute then numbers each row per employee, applies the related values and the defaults, and
 * writes to the static InMemoryStore unless the operation is VALIDATE. A caller of "initialize"
 * changes how rows are numbered. Rows must be put into the context as history first, because the
 * related-data builders match against those history rows.
 */
package kd.hrmp.hrpi.business.domian.service.impl.generic.rule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.InMemoryStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hrpi.common.generic.context.IPersonGenericContext;
import kd.hrmp.hrpi.common.generic.context.PersonGenericContext;
import kd.hrmp.hrpi.common.generic.entity.PersonGenericRelateDataEntity;
import kd.hrmp.hrpi.common.generic.entity.PersonGenericSaveEntity;
import kd.hrmp.hrpi.common.generic.enums.PersonGenericOperateTypeEnums;

public class HrpiDepempGenericSaveRuleServiceImplTest {

    /**
     * A single shared instance obtained through getInstance, used by every test.
     */
    private final HrpiDepempGenericSaveRuleServiceImpl rule = HrpiDepempGenericSaveRuleServiceImpl.getInstance();

    private static long save(String entity, Object... fieldValues) {
        DynamicObject dy = new HRBaseServiceHelper(entity).generateEmptyDynamicObject();
        for (int i = 0; i < fieldValues.length; i += 2) {
            dy.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return InMemoryStore.save(entity, dy);
    }

    /**
     * The id is assigned before saving so that related-data maps and stored() can key on it. The
     * org is always 10L, which the orgteam default later copies.
     */
    private static DynamicObject depemp(long employee, String businessStatus) {
        DynamicObject dy = new HRBaseServiceHelper("hrpi_depemp").generateEmptyDynamicObject();
        dy.set("id", InMemoryStore.newId());
        dy.set("employee", employee);
        dy.set("adminorg", 10L);
        dy.set("businessstatus", businessStatus);
        return dy;
    }

    /**
     * The caller string goes into the save entity; "initialize" is the value that suppresses
     * assignment numbers.
     */
    private static IPersonGenericContext<PersonGenericSaveEntity> context(PersonGenericOperateTypeEnums type, String caller) {
        return new PersonGenericContext<>(type, new PersonGenericSaveEntity(caller));
    }

    private static DynamicObject stored(DynamicObject dy) {
        return InMemoryStore.find("hrpi_depemp", dy.getLong("id"));
    }

    @Test
    public void saveNumbersAssignmentsAndSetsLabourRecordOfWorkingEmployees() {
        long working = save("hrpi_employee", "empnumber", "E001");
        long quit = save("hrpi_employee", "empnumber", "E002");
        // Employee E001 has rows with status "1" and "2", and E002 has only "2". The quit map is
        // expected to give FALSE for E001 and TRUE for E002.
        DynamicObjectCollection rows = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType("hrpi_depemp"), null);
        rows.add(depemp(working, "1"));
        rows.add(depemp(working, "2"));
        rows.add(depemp(quit, "2"));
        // A position-org relation tied to the first row; execute is expected to copy that row's
        // number onto it.
        long posRel = save("hrpi_empposorgrel", "depemp", rows.get(0).getLong("id"));
        IPersonGenericContext<PersonGenericSaveEntity> context = context(PersonGenericOperateTypeEnums.SAVE, "hrpi");
        // Registered as history so setLabRelRecordToEmpDep can find these rows by id.
        context.getPersonGenericEntity().putHisDyns("hrpi_depemp", rows);

        Map<Long, Boolean> quitMap = rule.getQuitInfoMap(rows);
        assertEquals(Boolean.FALSE, quitMap.get(working));
        assertEquals(Boolean.TRUE, quitMap.get(quit));
        Map<Long, Object> records = new HashMap<>();
        records.put(rows.get(0).getLong("id"), 701L);
        records.put(rows.get(2).getLong("id"), 702L);
        // Records are offered for row 0 (701) and row 2 (702). Row 2's employee is marked quit, so
        // only row 0 is expected to receive its record.
        PersonGenericRelateDataEntity labour = rule.setLabRelRecordToEmpDep(context, records, "laborrelrecord", quitMap);
        context.getPersonGenericEntity().addRelateDataEntity("hrpi_depemp", labour);
        rule.execute("hrpi_depemp", rows, context);

        // Numbers are the employee number plus a four-digit serial per employee. E001's two rows
        // get 0001 and 0002, E002 starts again at 0001, and assignno is the bare employee number.
        assertEquals("E001-0001", stored(rows.get(0)).getString("number"));
        assertEquals("0002", stored(rows.get(1)).getString("serialno"));
        assertEquals("E002", stored(rows.get(2)).getString("assignno"));
        assertEquals("E002-0001", stored(rows.get(2)).getString("number"));
        assertEquals("E001-0001", InMemoryStore.find("hrpi_empposorgrel", posRel).getString("number"));
        assertEquals(701L, stored(rows.get(0)).getLong("laborrelrecord.id"));
        assertEquals("E001", stored(rows.get(0)).getString("assignno"));
        assertEquals(0L, stored(rows.get(2)).getLong("laborrelrecord.id"));
        // defaults of initRuleExecute
        assertEquals(-1L, stored(rows.get(0)).getLong("position.id"));
        assertEquals(-1L, stored(rows.get(0)).getLong("dutyworkroles.id"));
        assertEquals(10L, stored(rows.get(0)).getLong("orgteam.id"));
        assertEquals(1010L, stored(rows.get(0)).getLong("otclassify"));
    }

    /**
     * The first execute stores row 0 with the default -1 duty role and row 1 with an explicit 905.
     * A duty role of 906 is then offered for both rows, but only row 0 is expected to take it; row
     * 1 keeps 905.
     */
    @Test
    public void dutyRoleGoesOnlyToAssignmentsHoldingThePlaceholder() {
        long employee = save("hrpi_employee", "empnumber", "E301");
        DynamicObjectCollection rows = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType("hrpi_depemp"), null);
        rows.add(depemp(employee, "1"));
        rows.add(depemp(employee, "1"));
        rows.get(1).set("dutyworkroles", 905L);
        rule.execute("hrpi_depemp", rows, context(PersonGenericOperateTypeEnums.SAVE, "hrpi"));

        IPersonGenericContext<PersonGenericSaveEntity> context = context(PersonGenericOperateTypeEnums.SAVE, "hrpi");
        context.getPersonGenericEntity().putHisDyns("hrpi_depemp", rows);
        Map<Long, Object> roles = new HashMap<>();
        rows.forEach(dy -> roles.put(dy.getLong("id"), 906L));
        PersonGenericRelateDataEntity duty = rule.buildRelateDataEntity(context, "hrpi_depemp", roles, "dutyworkroles", "id", "1");
        context.getPersonGenericEntity().addRelateDataEntity("hrpi_depemp", duty);
        rule.execute("hrpi_depemp", rows, context);

        // Only one history row, row 0, ends up in the related data.
        assertEquals(1, duty.getRelateHisDyMap().size());
        assertEquals(906L, stored(rows.get(0)).getLong("dutyworkroles.id"));
        assertEquals(905L, stored(rows.get(1)).getLong("dutyworkroles.id"));
        assertEquals("E301", stored(rows.get(0)).getString("assignno"));
    }

    /**
     * VALIDATE stores nothing and leaves the number empty. A later SAVE from "initialize" leaves
     * assignno empty and gives a number of just four digits, with no employee prefix.
     */
    @Test
    public void validateSavesNothingAndInitializeGivesNoAssignNumbers() {
        long employee = save("hrpi_employee", "empnumber", "E101");
        DynamicObjectCollection rows = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType("hrpi_depemp"), null);
        rows.add(depemp(employee, "1"));
        rule.execute("hrpi_depemp", rows, context(PersonGenericOperateTypeEnums.VALIDATE, "hrpi"));
        assertEquals(null, stored(rows.get(0)));
        assertEquals("", rows.get(0).getString("number"));

        rule.execute("hrpi_depemp", rows, context(PersonGenericOperateTypeEnums.SAVE, "initialize"));
        assertEquals("", stored(rows.get(0)).getString("assignno"));
        assertTrue(stored(rows.get(0)).getString("number").matches("\\d{4}"));
    }

    /**
     * The history row's id matches no entry in the records map, so nothing is expected from
     * history. From storage, only the current-version row gets its record (801); the old version
     * (802) is left out.
     */
    @Test
    public void labourRecordFallsBackToCurrentValidStoredAssignments() {
        long employee = save("hrpi_employee", "empnumber", "E201");
        long current = save("hrpi_depemp", "employee", employee, "datastatus", "1", "iscurrentversion", true);
        long old = save("hrpi_depemp", "employee", employee, "datastatus", "1", "iscurrentversion", false);
        Map<Long, Object> records = new HashMap<>();
        records.put(current, 801L);
        records.put(old, 802L);
        Map<Long, Boolean> quitMap = new HashMap<>();
        quitMap.put(employee, false);
        IPersonGenericContext<PersonGenericSaveEntity> context = context(PersonGenericOperateTypeEnums.SAVE, "hrpi");
        DynamicObjectCollection his = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType("hrpi_depemp"), null);
        his.add(depemp(employee, "1"));
        context.getPersonGenericEntity().putHisDyns("hrpi_depemp", his);

        PersonGenericRelateDataEntity labour = rule.setLabRelRecordToEmpDep(context, records, "laborrelrecord", quitMap);
        assertTrue(labour.getRelateHisDyMap() == null || labour.getRelateHisDyMap().isEmpty());
        assertEquals(1, labour.getRelateDbDyMap().size());
        assertEquals(current, labour.getRelateDbDyMap().get(0).getLong("id"));
        assertEquals(801L, labour.getRelateDbDyMap().get(0).getLong("laborrelrecord"));
        // no history rows at all: the stored assignments are still updated
        context.getPersonGenericEntity().putHisDyns("hrpi_depemp", new DynamicObjectCollection(EntityMetadataCache.getDataEntityType("hrpi_depemp"), null));
        // With an empty history collection the stored current row is still updated, giving one
        // entry.
        assertEquals(1, rule.setLabRelRecordToEmpDep(context, records, "laborrelrecord", quitMap).getRelateDbDyMap().size());
    }

    /**
     * When merging, a stored number wins over the target's, but an empty stored assignno does not
     * overwrite "A". The stored labour record (5) fills only an empty target field, so a later
     * target value of 6 is kept.
     */
    @Test
    public void mergeKeepsStoredNumbersAndFillsOnlyAnEmptyLabourRecord() {
        DynamicObject storedRow = new HRBaseServiceHelper("hrpi_depemp").generateEmptyDynamicObject();
        storedRow.set("number", "E001-0001");
        storedRow.set("assignno", "");
        storedRow.set("laborrelrecord", 5L);
        DynamicObject target = new HRBaseServiceHelper("hrpi_depemp").generateEmptyDynamicObject();
        target.set("number", "NEW");
        target.set("assignno", "A");
        rule.mergeRelateDataField(storedRow, target, new HashSet<>());
        assertEquals("E001-0001", target.getString("number"));
        assertEquals("A", target.getString("assignno"));
        assertEquals(5L, target.getLong("laborrelrecord.id"));
        target.set("laborrelrecord", 6L);
        rule.mergeRelateDataField(storedRow, target, new HashSet<>());
        assertEquals(6L, target.getLong("laborrelrecord.id"));
    }
}
