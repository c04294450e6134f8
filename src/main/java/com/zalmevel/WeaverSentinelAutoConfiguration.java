/*
 * On each Spring context refresh, fetches the SentinelEnvAdapter bean registered under its fully
 * qualified class name, hands it to SentinelEnvUntil for static access, then starts the one-time
 * background scan of RPC service packages.
 */
package com.zalmevel;

import com.zalmevel.context.ReflectionsContext;
import com.zalmevel.utils.SentinelEnvAdapter;
import com.zalmevel.utils.SentinelEnvUntil;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;

@Configuration
public class WeaverSentinelAutoConfiguration {

    @EventListener
    public void sentinelHandleContextRefresh(ContextRefreshedEvent event) {
        SentinelEnvAdapter sentinelEnvAdapter = event.getApplicationContext().getBean(SentinelEnvAdapter.class.getName(), SentinelEnvAdapter.class);
        SentinelEnvUntil.setSentinelEnvAdapter(sentinelEnvAdapter);

        ReflectionsContext.getInstance().init();
    }
}
