/*
 * Stand-in for the platform: the input of an initialization run.
 */
package kd.hr.hbp.common.init;

public class InitInParam {

    private final String batchNumber;

    public InitInParam(String batchNumber) {
        this.batchNumber = batchNumber;
    }

    public String getBatchNumber() {
        return batchNumber;
    }
}
