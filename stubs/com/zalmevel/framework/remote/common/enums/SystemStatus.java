package com.zalmevel.framework.remote.common.enums;

/**
 * Stand-in for the platform's status codes (no registry serves it): only the one the starter
 * reads; its code is its name.
 */
public enum SystemStatus {

    REST_NO_PROVIDER;

    public String code() {
        return name();
    }
}
