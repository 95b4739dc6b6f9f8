/*
 * Stand-in for the platform: the result of initializing one imported row.
 */
package kd.hr.hbp.common.init;

public class InitOutMessage {

    private final String id;

    private boolean success;

    private String message;

    public InitOutMessage(String id, boolean success, String message) {
        this.id = id;
        this.success = success;
        this.message = message;
    }

    public String getId() {
        return id;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
