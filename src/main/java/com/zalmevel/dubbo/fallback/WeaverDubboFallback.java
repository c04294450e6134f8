/*
 * Declares the three consumer fallback entry points: one for RPC failures, one for degrade blocks
 * with their invoker, and one for failed purchase checks.
 */
package com.zalmevel.dubbo.fallback;

import com.zalmevel.exception.WeaverPurchaseException;

import org.apache.dubbo.rpc.Invocation;
import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.Result;

public interface WeaverDubboFallback {

    Result rpcHandleFallback(Invocation invocation,Throwable rpcException);

    Result degradeHandleFallback(Invoker<?> invoker, Invocation invocation, Throwable ex);

    Result purchaseHandleFallback(Invocation invocation,WeaverPurchaseException exception);


}
