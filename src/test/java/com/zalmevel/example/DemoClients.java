package com.zalmevel.example;

import com.zalmevel.example.api.DemoService;

import lombok.Getter;
import org.apache.dubbo.config.annotation.DubboReference;
import org.springframework.stereotype.Component;

/**
 * The consumer's references to the provider.
 */
@Getter
@Component
public class DemoClients {

    /**
     * A 500 ms timeout, below slow's 1500 ms sleep, so slow always times out. lazy and check=false
     * let the context start before the provider is exported.
     */
    @DubboReference(url = "dubbo://127.0.0.1:${dubbo.protocol.port}", injvm = false, check = false, lazy = true, timeout = 500)
    private DemoService direct;

    /**
     * Two URLs, so the calls go through a Dubbo cluster.
     */
    @DubboReference(url = "dubbo://127.0.0.1:${dubbo.protocol.port};dubbo://127.0.0.1:${dubbo.protocol.port}", injvm = false, check = false, lazy = true, timeout = 500)
    private DemoService cluster;

    /**
     * The provider is exported remote only, so this one finds no service.
     */
    @DubboReference(injvm = true, check = false, lazy = true)
    private DemoService injvm;
}
