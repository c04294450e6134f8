/*
 * Wraps each consumer-side Dubbo call in the consumer filter chain at order -3. It runs the module
 * purchase check, then the invocation, and sends failures to one of three fallback handlers on
 * DubboAdapterConfig's consumer fallback; anything else is rethrown.
 */
package com.zalmevel.dubbo.filter;

import com.zalmevel.context.WeaverSentinelContext;
import com.zalmevel.dubbo.DubboAdapterConfig;
import com.zalmevel.exception.WeaverPurchaseException;
import com.zalmevel.framework.remote.common.exception.RemoteException;
import com.zalmevel.utils.WeaverDubboSentinelUtil;

import org.apache.dubbo.common.extension.Activate;
import org.apache.dubbo.rpc.Filter;
import org.apache.dubbo.rpc.Invocation;
import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.Result;
import org.apache.dubbo.rpc.RpcException;

@Activate(group = "consumer" ,order = -3)
public class WeaverDubboExceptionFilter implements Filter {

    @Override
    public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
        try {
            //检查Purchase
            DubboAdapterConfig.getModuleConfig().checkPurchase(invocation);
            return invoker.invoke(invocation);
        } catch (RpcException |RemoteException ex) {
            return DubboAdapterConfig.getConsumerFallback().rpcHandleFallback(invocation, ex);
        } catch (WeaverPurchaseException wex){
            return DubboAdapterConfig.getConsumerFallback().purchaseHandleFallback(invocation, wex);
        } catch (Throwable ex) {
            // A Throwable that is not a Sentinel block exception leaves the filter unchanged.
            if (WeaverDubboSentinelUtil.isSentinelException(ex)){
                return DubboAdapterConfig.getConsumerFallback().degradeHandleFallback(invoker,invocation, ex);
            }else{
                throw ex;
            }
        }finally {
            // Runs on every exit path (return, fallback or rethrow), so the jar context never
            // outlives this call.
            WeaverSentinelContext.removeJarContext();
        }
    }
}
