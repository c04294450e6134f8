/*
 * Joins the real failover cluster over one mocked provider that always throws a FORBIDDEN
 * RpcException, the failure the test treats as no provider. It expects the cluster wrapper's
 * invoker to answer locally with DemoServiceFallback.missing, whose @AddSentinel lists
 * NO_PROVIDER. Cluster.getCluster loads the extension, so the wrapper is applied around failover
 * as it would be in a running consumer.
 */
package com.zalmevel.dubbo.cluster;

import com.zalmevel.example.ExampleApplication;
import com.zalmevel.example.api.DemoService;

import java.util.Collections;

import org.apache.dubbo.common.URL;
import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.RpcException;
import org.apache.dubbo.rpc.RpcInvocation;
import org.apache.dubbo.rpc.cluster.Cluster;
import org.apache.dubbo.rpc.cluster.directory.StaticDirectory;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

@SpringBootTest(classes = ExampleApplication.class)
class CustomSentinelClusterInvokerTest {

    @Test
    @SuppressWarnings("unchecked")
    void answersNoProviderFailuresOfEveryClusterLocally() throws Exception {
        Invoker<DemoService> provider = mock(Invoker.class);
        // The cluster and directory read the URL and the interface from the invoker, so both have
        // to be stubbed.
        when(provider.getUrl()).thenReturn(URL.valueOf("dubbo://127.0.0.1:1/" + DemoService.class.getName()));
        when(provider.getInterface()).thenReturn(DemoService.class);
        // Reported available so failover selects it and the call actually reaches the throwing
        // invoke.
        when(provider.isAvailable()).thenReturn(true);
        when(provider.invoke(any())).thenThrow(new RpcException(RpcException.FORBIDDEN_EXCEPTION, "forbidden"));
        Invoker<DemoService> invoker = Cluster.getCluster("failover").join(new StaticDirectory<>(Collections.singletonList(provider)));

        RpcInvocation invocation = new RpcInvocation(DemoService.class.getMethod("missing", String.class),
                DemoService.class.getName(), "", new Object[]{"x"});
        // The bare interface name is the key that DemoServiceFallback's @WeaverSentinel, with no
        // group or version, is matched against.
        invocation.setTargetServiceUniqueName(DemoService.class.getName());
        assertEquals("fallback: missing x", invoker.invoke(invocation).getValue());
    }
}
