/*
 * Outcome of modifying one charge-person record: the stored record before the change, the record
 * as saved, and the names of the fields whose values differ between the two.
 */
package kd.hrmp.hrpi.common.model.charge;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class ModifyResult {

    private final DynamicObject before;

    private final DynamicObject after;

    private final List<String> modifyFields;

    public ModifyResult(DynamicObject before, DynamicObject after, List<String> modifyFields) {
        this.before = before;
        this.after = after;
        this.modifyFields = modifyFields;
    }

    public DynamicObject getBefore() {
        return before;
    }

    public DynamicObject getAfter() {
        return after;
    }

    public List<String> getModifyFields() {
        return modifyFields;
    }
}
