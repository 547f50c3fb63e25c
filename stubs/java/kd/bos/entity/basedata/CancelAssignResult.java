// Stand-in for the platform's result of cancelling a base-data assignment.
package kd.bos.entity.basedata;

public class CancelAssignResult {

    private final boolean success;
    private final String errorMsg;

    public CancelAssignResult(boolean success, String errorMsg) {
        this.success = success;
        this.errorMsg = errorMsg;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    @Override
    public String toString() {
        return success ? "success" : errorMsg;
    }
}
