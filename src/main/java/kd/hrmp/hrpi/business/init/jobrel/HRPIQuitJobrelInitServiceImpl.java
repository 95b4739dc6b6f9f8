/*
 * Job level and grade init import of employees who have left: each employee's last row must be
 * closed.
 */
package kd.hrmp.hrpi.business.init.jobrel;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

public class HRPIQuitJobrelInitServiceImpl extends HRPICommonJobrelInitServiceImpl {

    @Override
    public boolean isQuit() {
        return true;
    }

    @Override
    public void cusDynamicObject(DynamicObject newDy, Map<String, List<DynamicObject>> sortGroup) {
    }

    @Override
    public void cusBusinessValidate(DynamicObject dy, Map<String, Boolean> endDateMap, StringBuilder msg) {
        if (Boolean.FALSE.equals(endDateMap.get(dy.getString("employee.id")))) {
            addErrorMsg(msg, ResManager.loadKDString("离职人员最后一段职级职等的结束日期必须早于最大结束日期", "HRPIQuitJobrelInitServiceImpl_2", "hrmp-hrpi-business"));
        }
    }
}
