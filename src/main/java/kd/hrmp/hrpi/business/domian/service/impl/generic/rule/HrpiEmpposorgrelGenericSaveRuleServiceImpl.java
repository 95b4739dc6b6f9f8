/*
 * Save rule of hrpi_empposorgrel in the generic person save flow, one shared instance. updateNumber
 * builds the partial rows that copy a depemp field (such as the number) onto the empposorgrel rows
 * of those depemps, from the in-memory history rows first and the database for the rest.
 */
package kd.hrmp.hrpi.business.domian.service.impl.generic.rule;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hrpi.common.generic.context.IPersonGenericContext;
import kd.hrmp.hrpi.common.generic.entity.PersonGenericRelateDataEntity;
import kd.hrmp.hrpi.common.generic.entity.PersonGenericSaveEntity;
import kd.hrmp.hrpi.common.util.HRPIDynamicObjectUtil;

/**
 * @Description: 任职信息-保存自定义规则实现
 */
public class HrpiEmpposorgrelGenericSaveRuleServiceImpl extends PersonGenericSaveRuleTimeService {

    private static final String ENTITY_NUMBER = "hrpi_empposorgrel";

    public static HrpiEmpposorgrelGenericSaveRuleServiceImpl getInstance() {
        return Holder.INSTANCE;
    }

    private static class Holder {
        static final HrpiEmpposorgrelGenericSaveRuleServiceImpl INSTANCE = new HrpiEmpposorgrelGenericSaveRuleServiceImpl();
    }

    /**
     * 用任职经历字段更新任职信息
     *
     * @param depemps 任职经历
     * @param field   任职经历及任职信息上的字段
     * @param type    1-先用历史数据，其余查库；其他-全部查库
     */
    public PersonGenericRelateDataEntity updateNumber(IPersonGenericContext<PersonGenericSaveEntity> personGenericContext, DynamicObjectCollection depemps, String field, String type) {
        PersonGenericRelateDataEntity relateDataEntity = new PersonGenericRelateDataEntity(ENTITY_NUMBER);
        // 任职经历id -> 字段值
        Map<Long, Object> depempMap = new HashMap<>(16);
        for (DynamicObject depemp : depemps) {
            depempMap.put(depemp.getLong("id"), depemp.get(field));
        }
        Set<Long> dbDepempIds = new HashSet<>(depempMap.keySet());
        if ("1".equals(type)) {
            DynamicObjectCollection hisDyns = personGenericContext.getPersonGenericEntity().getHisDyns(ENTITY_NUMBER);
            if (!CollectionUtils.isEmpty(hisDyns)) {
                relateDataEntity.setRelateHisDyMap(this.updateRelateRuleExecute(ENTITY_NUMBER, depempMap, hisDyns, field, "depemp"));
                hisDyns.forEach(dy -> dbDepempIds.remove(HRPIDynamicObjectUtil.getBasicDataValue(dy, "depemp")));
            }
        }
        if (!dbDepempIds.isEmpty()) {
            QFilter qFilter = new QFilter("depemp.id", "in", dbDepempIds);
            DynamicObjectCollection dbDyns = new HRBaseServiceHelper(ENTITY_NUMBER).queryOriginalCollection("id,depemp", qFilter.toArray());
            relateDataEntity.setRelateDbDyMap(this.updateRelateRuleExecute(ENTITY_NUMBER, depempMap, dbDyns, field, "depemp"));
        }
        return relateDataEntity;
    }
}
