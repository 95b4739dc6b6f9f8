/*
 * The generic person save service: saves a batch of rows of one entity, as built by
 * HRPICommonInitService.buildDatasByCollection.
 */
package kd.hrmp.hrpi.business.domian.service.impl.generic;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class PersonGenericService {

    /**
     * @param param "entity" - 实体编码，"data" - 待保存数据
     * @return "success" - 是否成功
     */
    public Map<String, Object> saveBatch(Map<String, Object> param) {
        DynamicObjectCollection data = (DynamicObjectCollection) param.get("data");
        new HRBaseServiceHelper((String) param.get("entity")).save(data);
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", true);
        return result;
    }
}
