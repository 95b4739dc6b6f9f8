/*
 * Data access to charge-person records: queries by org, person, position and assignment, each
 * bounded by effective and end dates where the caller asks for a point in time.
 */
package kd.hrmp.hrpi.business.domian.repository;

import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hrmp.hrpi.common.HRPIChargePersonConstants;

public class HRPIChargePersonRepository {

    private static final HRPIChargePersonRepository INSTANCE = new HRPIChargePersonRepository();

    private final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(HRPIChargePersonConstants.CHARGE_PERSON);

    public static HRPIChargePersonRepository getInstance() {
        return INSTANCE;
    }

    public HRBaseServiceHelper getServiceHelper() {
        return serviceHelper;
    }

    public void save(DynamicObject[] chargePersons) {
        serviceHelper.save(chargePersons);
    }

    /**
     * Records of the orgs in effect on the given date: effdt not after it, leffdt not before its day.
     */
    public DynamicObject[] queryEffChargeByOrgId(String selectFields, List<Long> orgIds, Date date) {
        return serviceHelper.query(selectFields, effFilter(new QFilter("adminorg.id", "in", orgIds), date).toArray());
    }

    /**
     * Same as queryEffChargeByOrgId, by the persons behind the assignments.
     */
    public DynamicObject[] queryEffChargeByPersonId(String selectFields, List<Long> personIds, Date date) {
        return serviceHelper.query(selectFields,
            effFilter(new QFilter("chargeperson.person.id", "in", personIds), date).toArray());
    }

    /**
     * Records of the orgs that ended before the day of the given date.
     */
    public DynamicObject[] queryPastChargeByOrgId(String selectFields, List<Long> orgIds, Date date) {
        QFilter filter = new QFilter("adminorg.id", "in", orgIds)
            .and(new QFilter("leffdt", "<", HRDateTimeUtils.truncateDate(date)));
        return serviceHelper.query(selectFields, filter.toArray());
    }

    /**
     * All records, of any period, whose assignment holds one of the positions.
     */
    public DynamicObjectCollection queryByPositionIds(Set<Long> positionIds) {
        return serviceHelper.queryOriginalCollection("id, chargeperson, leffdt, datastatus",
            new QFilter("chargeperson.position.id", "in", positionIds).toArray());
    }

    /**
     * Records in effect now whose assignment holds one of the positions.
     */
    public DynamicObject[] loadByPositionIds(Set<Long> positionIds) {
        return serviceHelper.loadDynamicObjectArray(
            effFilter(new QFilter("chargeperson.position.id", "in", positionIds), new Date()).toArray());
    }

    /**
     * Records of any period for the given assignments.
     */
    public DynamicObject[] queryOriginalChargeByDepEmps(String selectFields, Set<Long> depEmpIds) {
        return serviceHelper.query(selectFields, new QFilter("chargeperson.id", "in", depEmpIds).toArray());
    }

    private static QFilter effFilter(QFilter filter, Date date) {
        return filter.and(new QFilter("effdt", "<=", date))
            .and(new QFilter("leffdt", ">=", HRDateTimeUtils.truncateDate(date)));
    }
}
