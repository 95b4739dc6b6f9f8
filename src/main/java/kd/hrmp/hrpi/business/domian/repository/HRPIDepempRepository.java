/*
 * Reads person assignments (depemp) by id or by the positions they hold.
 */
package kd.hrmp.hrpi.business.domian.repository;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hrpi.business.infrastructure.utils.QFilterUtil;

/**
 * Static access only, all through one helper bound to hrpi_depemp.
 */
public class HRPIDepempRepository {

    private static final HRBaseServiceHelper DEPEMP_HELPER = new HRBaseServiceHelper("hrpi_depemp");

    /**
     * Loads full objects for the ids, while listDepempIds reads only the fields the caller names.
     */
    public static DynamicObject[] listDepemps(Set<Long> depEmpIds) {
        return DEPEMP_HELPER.loadDynamicObjectArray(new QFilter("id", "in", depEmpIds).toArray());
    }

    /**
     * Same id filter as listDepemps, but returns rows holding only selectFields.
     */
    public static DynamicObject[] listDepempIds(List<Long> depEmpIds, String selectFields) {
        return DEPEMP_HELPER.query(selectFields, new QFilter("id", "in", depEmpIds).toArray());
    }

    /**
     * Current, valid versions of the assignments holding the positions.
     */
    public static DynamicObjectCollection queryByPositionIds(Set<Long> positionIds) {
        // The three filters go in one array, so all of them apply together, and only id, person,
        // adminorg, position and startdate are read.
        return DEPEMP_HELPER.queryOriginalCollection("id, person, adminorg, position, startdate",
            new QFilter[] {new QFilter("position.id", "in", positionIds), QFilterUtil.getCurrentQf(),
                QFilterUtil.getDataStatusFilter()});
    }
}
