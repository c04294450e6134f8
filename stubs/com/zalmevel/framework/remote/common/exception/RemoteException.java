package com.zalmevel.framework.remote.common.exception;

/**
 * Stand-in for the platform's remote-call exception (no registry serves it): unchecked, with the
 * error code of the failure.
 */
public class RemoteException extends RuntimeException {

    private final String errorCode;

    public RemoteException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
