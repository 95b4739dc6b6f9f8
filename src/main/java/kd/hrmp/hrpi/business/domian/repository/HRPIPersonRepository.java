/*
 * Reads the non-time-sliced person data (photo) of persons.
 */
package kd.hrmp.hrpi.business.domian.repository;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Static access only, all through one helper bound to hrpi_pernontsprop; rows are matched by their
 * person reference.
 */
public class HRPIPersonRepository {

    private static final HRBaseServiceHelper PERNONTSPROP_HELPER = new HRBaseServiceHelper("hrpi_pernontsprop");

    /**
     * Loads full rows for the persons.
     */
    public static DynamicObject[] listPernontsprops(List<Long> personIds) {
        return PERNONTSPROP_HELPER.loadDynamicObjectArray(new QFilter("person.id", "in", personIds).toArray());
    }

    /**
     * Same person filter as listPernontsprops, but reads only the fields in selectFields.
     */
    public static DynamicObject[] listPernontspropsByProp(String selectFields, List<Long> personIds) {
        return PERNONTSPROP_HELPER.query(selectFields, new QFilter("person.id", "in", personIds).toArray());
    }
}
