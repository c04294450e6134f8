/*
 * Local implementation that answers failed DemoService calls. @WeaverSentinel without a group or
 * version matches the bare interface key. Each method's @AddSentinel decides what it answers:
 * module carries a module flag for the purchase check, slow lists network and degrade failures,
 * and missing lists no provider. hello has no @AddSentinel, so its failures are not answered here.
 */
package com.zalmevel.example.api;

import com.zalmevel.annotation.AddSentinel;
import com.zalmevel.annotation.WeaverSentinel;
import com.zalmevel.enums.SentinelExceptionEnum;

import org.springframework.stereotype.Component;

/**
 * The local implementation that answers when a call to the provider fails.
 */
@Component
@WeaverSentinel
public class DemoServiceFallback implements DemoService {

    public static final String MODULE = "example-module";

    @Override
    public String hello(String name) {
        return "fallback: hello " + name;
    }

    @Override
    @AddSentinel(moduleFlag = MODULE)
    public String module(String name) {
        return "fallback: module " + name;
    }

    @Override
    @AddSentinel(exception = {SentinelExceptionEnum.NETWORK, SentinelExceptionEnum.DEGRADE})
    public String slow(String name) {
        return "fallback: slow " + name;
    }

    @Override
    @AddSentinel(exception = SentinelExceptionEnum.NO_PROVIDER)
    public String missing(String name) {
        return "fallback: missing " + name;
    }
}
