/*
 * Checks that the failure classifiers sort Dubbo RpcException codes and messages, RemoteException
 * error codes and nested Sentinel block exceptions into network, no-provider and Sentinel cases,
 * asserting each verdict for fixed inputs.
 */
package com.zalmevel.utils;

import com.alibaba.csp.sentinel.slots.block.degrade.DegradeException;
import com.zalmevel.framework.remote.common.enums.SystemStatus;
import com.zalmevel.framework.remote.common.exception.RemoteException;

import org.apache.dubbo.rpc.RpcException;
import org.junit.jupiter.api.Test;

import static com.zalmevel.utils.WeaverDubboSentinelUtil.isRpcNetWorkException;
import static com.zalmevel.utils.WeaverDubboSentinelUtil.isRpcNoProviderException;
import static com.zalmevel.utils.WeaverDubboSentinelUtil.isSentinelException;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WeaverDubboSentinelUtilTest {

    @Test
    void classifiesFailures() {
        // Both exceptions are reused below, each true for one classifier and false for the other.
        Throwable timeout = new RpcException(RpcException.TIMEOUT_EXCEPTION, "timeout");
        Throwable forbidden = new RpcException(RpcException.FORBIDDEN_EXCEPTION, "forbidden");
        assertTrue(isRpcNetWorkException(timeout));
        assertTrue(isRpcNetWorkException((Throwable) new RpcException(RpcException.NETWORK_EXCEPTION, "network")));
        assertFalse(isRpcNetWorkException(forbidden));

        assertTrue(isRpcNoProviderException(forbidden));
        assertTrue(isRpcNoProviderException((Throwable) new RpcException(RpcException.NO_INVOKER_AVAILABLE_AFTER_FILTER, "none")));
        // The one-argument constructor sets no specific code, so this case can pass only by its
        // not-found message.
        assertTrue(isRpcNoProviderException((Throwable) new RpcException("Service [a.B] not found.")));
        assertTrue(isRpcNoProviderException(new RemoteException(SystemStatus.REST_NO_PROVIDER.code(), "no provider")));
        assertFalse(isRpcNoProviderException(new RemoteException("OTHER", "other")));
        assertFalse(isRpcNoProviderException(timeout));

        // The DegradeException is only the cause of a plain RuntimeException, so the check must
        // look past the outer exception.
        assertTrue(isSentinelException(new RuntimeException(new DegradeException("rule"))));
        assertFalse(isSentinelException(timeout));
    }
}
