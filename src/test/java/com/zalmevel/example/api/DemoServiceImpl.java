/*
 * Provider implementation. Every method answers at once with a provider-prefixed string except
 * slow, which sleeps 1.5 seconds so the consumer's 500 ms timeout fires first.
 */
package com.zalmevel.example.api;

import org.apache.dubbo.config.annotation.DubboService;

/**
 * The provider, exported over dubbo on 127.0.0.1.
 */
@DubboService
public class DemoServiceImpl implements DemoService {

    @Override
    public String hello(String name) {
        return "provider: hello " + name;
    }

    @Override
    public String module(String name) {
        return "provider: module " + name;
    }

    @Override
    public String slow(String name) {
        try {
            Thread.sleep(1500);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the thread's caller can still see the interruption.
            Thread.currentThread().interrupt();
        }
        return "provider: slow " + name;
    }

    @Override
    public String missing(String name) {
        return "provider: missing " + name;
    }
}
