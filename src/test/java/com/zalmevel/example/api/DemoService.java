/*
 * The service the example provider exports and the consumer calls.
 */
package com.zalmevel.example.api;

public interface DemoService {

    String hello(String name);

    String module(String name);

    String slow(String name);

    String missing(String name);
}
