/*
 * Application entry for charge persons: add, modify and remove with change logs, readable log
 * text, queries by org, person and parent org, bulk set by org or by position, and an upgrade
 * from person-role relations.
 */
package kd.hrmp.hrpi.business.application.charge;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.hrmp.hrpi.business.application.impl.charge.ChargePersonParam;
import kd.hrmp.hrpi.common.enums.ChangeSourceEnum;

public interface IChargeApplication {

    void addChargePerson(ChargePersonParam chargePersonParam);

    void modifyChargePerson(DynamicObject chargePerson, ChangeSourceEnum changeSourceEnum);

    void removeChargePerson(ChargePersonParam chargePersonParam);

    /**
     * Display text of each log row, keyed by log id.
     */
    Map<Long, String> getLogContent(DynamicObjectCollection pageData);

    void openLogList(IFormView view, Set<Long> orgIdSet);

    void dataUpgrade();

    Map<String, Object> setChargePerson(List<Map<String, Object>> chargePersonParam, ChangeSourceEnum changeSourceEnum);

    /**
     * Each map holds positionId (Long), effdt (Date) and isleader.
     */
    void setChargePersonByPosition(List<Map<String, Object>> positionParam);

    Map<Long, List<Map<String, Object>>> queryChargePersonByOrgId(List<Long> orgIds, Date queryDate);

    Map<Long, List<Map<String, Object>>> queryChargeByPersonId(List<Long> personIds, Date queryDate);

    Map<Long, List<Map<String, Object>>> queryPastChargeByOrgId(List<Long> orgIds, Date queryDate);

    Map<Long, List<Map<String, Object>>> queryChargeWithParentByOrgId(List<Long> orgIds, Date queryDate);

    Map<Long, List<Map<String, Object>>> queryChargeWithParentByOrgId(List<Long> orgIds, Date queryDate,
                                                                      Long structProject);
}
