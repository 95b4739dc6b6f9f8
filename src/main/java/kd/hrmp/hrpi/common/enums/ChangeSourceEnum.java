/*
 * Where a charge-person change came from; the id is stored in the changesource fields.
 */
package kd.hrmp.hrpi.common.enums;

public enum ChangeSourceEnum {

    /**
     * 岗位变动
     */
    POSITION_CHANGE(1L),

    /**
     * 任职变动
     */
    OFFICE_CHANGE(2L);

    private final Long id;

    ChangeSourceEnum(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }
}
