/*
 * Save rule of hrpi_empposorgrel in the generic person save flow, one shared instance. updateNumber
 * builds, through the template, the partial rows that copy a depemp field (such as the number) onto
 * the empposorgrel rows of those depemps.
 */
package kd.hrmp.hrpi.business.domian.service.impl.generic.rule;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hrmp.hrpi.common.generic.context.IPersonGenericContext;
import kd.hrmp.hrpi.common.generic.entity.PersonGenericRelateDataEntity;
import kd.hrmp.hrpi.common.generic.entity.PersonGenericSaveEntity;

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
        // 任职经历id -> 字段值
        Map<Long, Object> depempMap = new HashMap<>(16);
        for (DynamicObject depemp : depemps) {
            depempMap.put(depemp.getLong("id"), depemp.get(field));
        }
        return this.buildRelateDataEntity(personGenericContext, ENTITY_NUMBER, depempMap, field, "depemp", type);
    }
}
