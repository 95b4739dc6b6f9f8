/*
 * Sets the charge persons of orgs to the given lists. Each input map is one person of one org:
 * adminorg, chargeperson (assignment id, may be absent to clear the org), effdt and
 * isagencycharge. Current records not listed are ended and listed assignments without a current
 * record are added, both through the application's remove and add paths with one log per org.
 */
package kd.hrmp.hrpi.business.application.impl.charge;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.hrpi.business.domian.repository.HRPIChargePersonRepository;
import kd.hrmp.hrpi.common.enums.ChangeSourceEnum;

public class ChargePersonServiceContext {

    private final List<Map<String, Object>> chargePersonParam;

    public ChargePersonServiceContext(List<Map<String, Object>> chargePersonParam) {
        this.chargePersonParam = chargePersonParam;
    }

    /**
     * Returns the ids of the records in charge of the orgs after the change, kept ones first.
     */
    public List<Long> setChargePerson(ChangeSourceEnum changeSourceEnum) {
        HRPIChargePersonRepository repository = HRPIChargePersonRepository.getInstance();
        Map<Long, List<Map<String, Object>>> orgParamMap = chargePersonParam.stream()
            .collect(Collectors.groupingBy(param -> ((Number) param.get("adminorg")).longValue()));
        DynamicObject[] currents = repository.queryEffChargeByOrgId("id", new ArrayList<>(orgParamMap.keySet()), new Date());

        List<DynamicObject> removeList = new ArrayList<>();
        List<DynamicObject> keepList = new ArrayList<>();
        List<DynamicObject> addList = new ArrayList<>();
        orgParamMap.forEach((orgId, params) -> {
            Set<Long> listed = params.stream().filter(param -> param.get("chargeperson") != null)
                .map(param -> ((Number) param.get("chargeperson")).longValue()).collect(Collectors.toSet());
            Set<Long> current = new HashSet<>();
            for (DynamicObject dy : currents) {
                if (dy.getLong("adminorg.id") == orgId) {
                    current.add(dy.getLong("chargeperson.id"));
                    (listed.contains(dy.getLong("chargeperson.id")) ? keepList : removeList).add(dy);
                }
            }
            for (Map<String, Object> param : params) {
                Object depEmpId = param.get("chargeperson");
                if (depEmpId != null && current.add(((Number) depEmpId).longValue())) {
                    DynamicObject dy = repository.getServiceHelper().generateEmptyDynamicObject();
                    dy.set("adminorg", orgId);
                    dy.set("chargeperson", depEmpId);
                    dy.set("effdt", param.get("effdt"));
                    dy.set("isagencycharge", param.get("isagencycharge"));
                    dy.set("changesource", changeSourceEnum.getId());
                    dy.set("creator", RequestContext.get().getCurrUserId());
                    addList.add(dy);
                }
            }
        });

        ChargeApplicationImpl application = new ChargeApplicationImpl();
        ChargePersonParam removeParam = new ChargePersonParam(removeList, changeSourceEnum, false);
        removeParam.setGroupLog(true);
        application.removeChargePerson(removeParam);
        ChargePersonParam addParam = new ChargePersonParam(addList, changeSourceEnum, false);
        addParam.setGroupLog(true);
        application.addChargePerson(addParam);

        keepList.addAll(addList);
        return keepList.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
    }
}
