/*
 * Passes added or ended charge persons on to the user-permission side (hrcs) as a list of maps
 * with adminorg, chargeperson (assignment id) and effdt or leffdt.
 */
package kd.hrmp.hrpi.business.domian.service.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;

/**
 * One shared instance with no state; both public methods funnel into invoke.
 */
public class SynChargeToUserService {

    private static final SynChargeToUserService INSTANCE = new SynChargeToUserService();

    public static SynChargeToUserService getInstance() {
        return INSTANCE;
    }

    /**
     * Added records send their effdt as the date.
     */
    public void addCharge(List<DynamicObject> chargePersons) {
        invoke("addChargePerson", chargePersons, "effdt");
    }

    /**
     * Ended records send their leffdt, as held by the objects at the time of the call.
     */
    public void removeCharge(List<DynamicObject> chargePersons) {
        invoke("removeChargePerson", chargePersons, "leffdt");
    }

    private void invoke(String methodName, List<DynamicObject> chargePersons, String dateField) {
        // A null or empty list makes no remote call.
        if (chargePersons == null || chargePersons.isEmpty()) {
            return;
        }
        List<Map<String, Object>> payload = chargePersons.stream().map(dy -> {
            // Capacity 4 holds the three keys without a resize.
            Map<String, Object> map = new HashMap<>(4);
            map.put("adminorg", dy.getLong("adminorg.id"));
            map.put("chargeperson", dy.getLong("chargeperson.id"));
            map.put(dateField, dy.getDate(dateField));
            return map;
        }).collect(Collectors.toList());
        // One remote call carries the whole list as its single argument to the hrcs service method
        // named methodName.
        HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSChargePersonService", methodName, new Object[] {payload});
    }
}
