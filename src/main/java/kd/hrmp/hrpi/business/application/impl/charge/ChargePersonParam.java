/*
 * Input of the add and remove paths: the charge-person records, where the change came from,
 * whether to sync position charges, and whether to write one log per org instead of per record.
 */
package kd.hrmp.hrpi.business.application.impl.charge;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.hrpi.common.enums.ChangeSourceEnum;

public class ChargePersonParam {

    private final List<DynamicObject> chargePersons;

    private final ChangeSourceEnum changeSourceEnum;

    private final boolean synPosition;

    private boolean groupLog;

    public ChargePersonParam(List<DynamicObject> chargePersons, ChangeSourceEnum changeSourceEnum,
                             boolean synPosition) {
        this.chargePersons = chargePersons;
        this.changeSourceEnum = changeSourceEnum;
        this.synPosition = synPosition;
    }

    public List<DynamicObject> getChargePersons() {
        return chargePersons;
    }

    public ChangeSourceEnum getChangeSourceEnum() {
        return changeSourceEnum;
    }

    public boolean isSynPosition() {
        return synPosition;
    }

    public boolean isGroupLog() {
        return groupLog;
    }

    public void setGroupLog(boolean groupLog) {
        this.groupLog = groupLog;
    }
}
