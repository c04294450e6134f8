/*
 * Registers Sentinel's SentinelResourceAspect as a bean so that methods annotated with
 * @SentinelResource on Spring beans are intercepted.
 */
package com.zalmevel.config;

import com.alibaba.csp.sentinel.annotation.aspectj.SentinelResourceAspect;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class SentinelAspectjConfig {

    @Bean
    public SentinelResourceAspect sentinelResourceAspect() {
        return new SentinelResourceAspect();
    }

}
