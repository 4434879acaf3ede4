package com.aldero.osgiagent.api;

/**
 * Outcome of a {@link DevicesFacade} call: either a value or an error code with a message.
 */
public class Result<T> {
    private final boolean ok;
    private final T value;
    private final int errorCode;
    private final String errorMsg;

    /**
     * isOk alone tells success: an ok Result may hold null, as Result<Void> does, and an error has
     * no value.
     */
    private Result(boolean ok, T value, int errorCode, String errorMsg) {
        this.ok = ok;
        this.value = value;
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public static <T> Result<T> ok(T value) {
        // On success the code is 0 and the message null, so read them only when isOk is false.
        return new Result<T>(true, value, 0, null);
    }

    public static <T> Result<T> error(int errorCode, String errorMsg) {
        return new Result<T>(false, null, errorCode, errorMsg);
    }

    public boolean isOk() {
        return ok;
    }

    public T getValue() {
        return value;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    @Override
    public String toString() {
        return ok ? "Result [ok, value=" + value + "]"
                : "Result [error=" + errorCode + ", msg=" + errorMsg + "]";
    }
}
