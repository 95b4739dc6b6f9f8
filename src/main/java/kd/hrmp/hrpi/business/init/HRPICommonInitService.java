/*
 * Base of the init import services: the host hands in the run's input, the service validates the
 * imported rows into per-row results and then saves the rows that passed.
 */
package kd.hrmp.hrpi.business.init;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.hr.hbp.common.init.InitInParam;
import kd.hr.hbp.common.init.InitOutParam;
import kd.hrmp.hrpi.business.domian.service.impl.generic.PersonGenericService;
import kd.hrmp.hrpi.business.init.common.CommonServiceUtil;

/**
 * Base class of the init import services. A host sets the run's InitInParam and then calls
 * businessValidate and businessSave, which subclasses implement. Per-row results collect in the
 * single InitOutParam created with the instance, so one instance serves one run. Helpers give the
 * importable fields of an entity type and wrap a collection into the entity and data map that a
 * batch save takes.
 */
public abstract class HRPICommonInitService {

    protected PersonGenericService personGenericService = new PersonGenericService();

    private InitInParam initInParam;

    private final InitOutParam initOutParam = new InitOutParam();

    public abstract void businessValidate(Map<String, Object> param, Map<String, Object> dysMap);

    public abstract void initData(List<DynamicObject> data);

    public abstract boolean businessSave(Map<String, Object> param, Map<String, Object> dysMap);

    public InitInParam getInitInParam() {
        return initInParam;
    }

    public void setInitInParam(InitInParam initInParam) {
        this.initInParam = initInParam;
    }

    public InitOutParam getInitOutParam() {
        return initOutParam;
    }

    /**
     * 可导入字段：实体除id外的全部字段
     */
    public String[] getImportFields(DynamicObjectType type) {
        // Returns every property except id, in the type's property order; a type without id
        // returns all of its properties.
        return type.getProperties().stream().map(prop -> prop.getName())
            .filter(name -> !"id".equals(name)).toArray(String[]::new);
    }

    /**
     * 构造批量保存参数
     */
    public Map<String, Object> buildDatasByCollection(DynamicObjectCollection collection) {
        Map<String, Object> param = new HashMap<>(4);
        // The entity number comes from the collection's own type, so the collection must carry a
        // type.
        param.put("entity", collection.getDynamicObjectType().getName());
        param.put("data", collection);
        return param;
    }

    public void addErrorMsg(StringBuilder msg, String errorMsg) {
        CommonServiceUtil.addErrorMsg(msg, errorMsg);
    }
}
