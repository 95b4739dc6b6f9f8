/*
 * Domain operations on charge-person records: write them, log the change, and mark the
 * assignments' positions as leader positions or not.
 */
package kd.hrmp.hrpi.business.domian.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.hrpi.common.enums.ChangeSourceEnum;
import kd.hrmp.hrpi.common.model.charge.ModifyResult;

public interface IChargeService {

    void addChargePerson(List<DynamicObject> chargePersons);

    void removeChargePerson(List<DynamicObject> chargePersons);

    ModifyResult modifyChargePerson(DynamicObject chargePerson);

    /**
     * operateType "0" marks the positions as leader positions, "1" unmarks them.
     */
    void setPositionCharge(List<DynamicObject> chargePersons, String operateType, ChangeSourceEnum changeSourceEnum);

    void writeChargeLog(List<DynamicObject> chargePersons, String operateType, ChangeSourceEnum changeSourceEnum,
                        boolean groupLog);

    void writeChargeLog(DynamicObject chargePerson, String operateType, ChangeSourceEnum changeSourceEnum,
                        ModifyResult modifyResult);
}
