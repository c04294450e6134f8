/*
 * Wraps one invoker together with the directory it came from, answering URL, interface,
 * availability and destroy queries from the directory while routing every call through invoke.
 * Each call first passes a purchase check, then goes to the wrapped invoker; RPC or remote
 * failures go to the configured consumer fallback's rpcHandleFallback, purchase failures go to its
 * purchaseHandleFallback, and the jar context is cleared afterwards.
 */
package com.zalmevel.dubbo.cluster;

import com.zalmevel.context.WeaverSentinelContext;
import com.zalmevel.dubbo.DubboAdapterConfig;
import com.zalmevel.exception.WeaverPurchaseException;
import com.zalmevel.framework.remote.common.exception.RemoteException;

import org.apache.dubbo.common.URL;
import org.apache.dubbo.common.logger.Logger;
import org.apache.dubbo.common.logger.LoggerFactory;
import org.apache.dubbo.rpc.Invocation;
import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.Result;
import org.apache.dubbo.rpc.RpcException;
import org.apache.dubbo.rpc.cluster.ClusterInvoker;
import org.apache.dubbo.rpc.cluster.Directory;

public class CustomSentinelClusterInvoker<T> implements ClusterInvoker<T> {

    private static final Logger logger = LoggerFactory.getLogger(CustomSentinelClusterInvoker.class);

    private final Directory<T> directory;
    private final Invoker<T> invoker;

    public CustomSentinelClusterInvoker(Directory<T> directory, Invoker<T> invoker) {
        this.directory = directory;
        this.invoker = invoker;
    }

    @Override
    public URL getUrl() {
        // The consumer-side URL is reported here, while getRegistryUrl exposes the directory's own
        // URL.
        return directory.getConsumerUrl();
    }

    @Override
    public URL getRegistryUrl() {
        return directory.getUrl();
    }

    @Override
    public Directory<T> getDirectory() {
        return directory;
    }

    @Override
    public boolean isDestroyed() {
        return directory.isDestroyed();
    }

    @Override
    public boolean isAvailable() {
        return directory.isAvailable();
    }

    @Override
    public void destroy() {
        // Tears down the directory and the wrapped invoker together.
        directory.destroy();
        invoker.destroy();
    }

    @Override
    public Class<T> getInterface() {
        return directory.getInterface();
    }

    @Override
    public Result invoke(Invocation invocation) throws RpcException, IllegalArgumentException {
        try {
            // The purchase check runs before the remote call, so if it throws, the wrapped invoker
            // is never reached and the matching fallback answers instead.
            DubboAdapterConfig.getModuleConfig().checkPurchase(invocation);
            return invoker.invoke(invocation);
        }catch (RpcException | RemoteException ex){
            return DubboAdapterConfig.getConsumerFallback().rpcHandleFallback(invocation,ex);
        }catch (WeaverPurchaseException wex){
            return DubboAdapterConfig.getConsumerFallback().purchaseHandleFallback(invocation,wex);
        }finally {
            // Runs on success, on either fallback and on any other exception that escapes, so the
            // jar context is cleared whatever the outcome.
            WeaverSentinelContext.removeJarContext();
        }
    }

    @Override
    public String toString() {
        return "invoker :" + invoker + ",directory: " + directory;
    }

}
