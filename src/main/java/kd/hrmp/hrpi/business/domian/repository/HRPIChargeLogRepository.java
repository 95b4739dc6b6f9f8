/*
 * Reads charge-person change logs and their field-level entries.
 */
package kd.hrmp.hrpi.business.domian.repository;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hrpi.common.HRPIChargePersonConstants;

/**
 * One shared instance, reached through getInstance and holding no state; each query builds a new
 * helper for the entity it reads.
 */
public class HRPIChargeLogRepository {

    private static final HRPIChargeLogRepository INSTANCE = new HRPIChargeLogRepository();

    public static HRPIChargeLogRepository getInstance() {
        return INSTANCE;
    }

    /**
     * Returns only the log rows whose ids are in logIds, with just the fields named in
     * selectFields.
     */
    public DynamicObject[] queryLogById(String selectFields, Set<Long> logIds) {
        return new HRBaseServiceHelper(HRPIChargePersonConstants.CHARGE_PERSON_LOG)
            .query(selectFields, new QFilter("id", "in", logIds).toArray());
    }

    /**
     * Field-level entries of the given logs.
     */
    public DynamicObject[] getLogEntry(Set<Long> logIds) {
        // Entries are matched by their log reference, so one query covers many logs; beforecharge
        // and aftercharge hold the snapshot ids that writeChargeLog stores on each entry.
        return new HRBaseServiceHelper(HRPIChargePersonConstants.CHARGE_PERSON_LOG_ENTRY)
            .query("id, log, modifyfieldname, beforecharge, aftercharge", new QFilter("log.id", "in", logIds).toArray());
    }
}
