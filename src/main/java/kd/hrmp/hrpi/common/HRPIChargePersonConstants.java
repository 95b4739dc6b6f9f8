/*
 * Entity numbers of the charge-person data: the records, their change logs, the field-level
 * log entries and the before/after snapshots those entries point to.
 */
package kd.hrmp.hrpi.common;

public interface HRPIChargePersonConstants {

    String CHARGE_PERSON = "hrpi_chargeperson";

    String CHARGE_PERSON_HIS = "hrpi_chargepersonhis";

    String CHARGE_PERSON_LOG = "hrpi_chargepersonlog";

    String CHARGE_PERSON_LOG_ENTRY = "hrpi_chargepersonlogentry";
}
