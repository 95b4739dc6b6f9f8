/*
 * Reads the main charge work roles and the person-role relations of given roles.
 */
package kd.hrmp.hrpi.business.domian.repository;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class HRPIPersonRolerelRepository {

    /**
     * All versions of the work roles flagged as main charge role.
     */
    public static DynamicObject[] getMainChargeRole() {
        return new HRBaseServiceHelper("hbpm_workrolehr")
            .query("id, boid, bsed, bsled", new QFilter("ismaincharge", "=", Boolean.TRUE).toArray());
    }

    public static DynamicObject[] getPersonRoleRel(String selectFields, Set<Long> roleBoIds) {
        return new HRBaseServiceHelper("hrpi_personrolerel")
            .query(selectFields, new QFilter("role.id", "in", roleBoIds).toArray());
    }
}
