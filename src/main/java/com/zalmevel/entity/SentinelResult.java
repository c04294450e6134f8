package com.zalmevel.entity;

import java.lang.reflect.Method;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

/**
 * The local implementation method chosen to answer a failed call, and whether one was found.
 */
@Data
@Builder
@AllArgsConstructor
public class SentinelResult {

    private Class<?> service;

    private Method method;

    private Object[] args;

    private Boolean isFallBack;

    /**
     * Only the flag is set here; service, method and args stay null.
     */
    public SentinelResult(Boolean isFallBack) {
        this.isFallBack = isFallBack;
    }
}
