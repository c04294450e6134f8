/*
 * Static predicates that sort exceptions from remote calls into Sentinel blocks, network failures
 * and missing providers. The Throwable overloads first check the type; the RpcException overloads
 * skip that check, and Java picks them whenever the argument's static type is RpcException.
 */
package com.zalmevel.utils;

import com.alibaba.csp.sentinel.slots.block.BlockException;
import com.zalmevel.framework.remote.common.enums.SystemStatus;
import com.zalmevel.framework.remote.common.exception.RemoteException;

import org.apache.dubbo.rpc.RpcException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WeaverDubboSentinelUtil{

    protected static final Logger LOGGER = LoggerFactory.getLogger(WeaverDubboSentinelUtil.class);

    /**
     * 判断哨兵异常
     */
    public static boolean isSentinelException(Throwable ex){
        // Delegates entirely to Sentinel's own block-exception test.
        return BlockException.isBlockException(ex);
    }

    /**
     * 判断异常 为网络问题
     */
    public static boolean isRpcNetWorkException(Throwable ex){
        if (ex instanceof RpcException) {
            RpcException rpcException = (RpcException) ex;
            // Timeout and network failures both count as network problems.
            if (rpcException.isTimeout() || rpcException.isNetwork()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断异常 为网络问题
     */
    public static boolean isRpcNetWorkException(RpcException ex){
        if (ex.isTimeout() || ex.isNetwork()) {
            return true;
        }
        return false;
    }

    /**
     * 判断异常 为not provider
     */
    public static boolean isRpcNoProviderException(Throwable ex){
        if (ex instanceof RpcException) {
            RpcException rpcException = (RpcException) ex;
            // Forbidden or no invoker left after filtering both count as no provider.
            if (rpcException.isForbidden() || rpcException.isNoInvokerAvailableAfterFilter()) {
                return true;
            }
            //路由地址未找到异常检測
            if (ex.getMessage() != null && ex.getMessage().contains("Service [") && ex.getMessage().contains("] not found.")) {
                return true;
            }
        }else if (ex instanceof RemoteException){
            RemoteException ret = ((RemoteException) ex);
            // A REST error counts only when its code equals REST_NO_PROVIDER's code; other
            // Throwables are always false.
            if (ret.getErrorCode().equals(SystemStatus.REST_NO_PROVIDER.code())){
                return true;
            }
        }
        return false;
    }

    /**
     * 判断异常 为not provider
     */
    public static boolean isRpcNoProviderException(RpcException ex){
        if (ex.isForbidden() || ex.isNoInvokerAvailableAfterFilter()) {
            return true;
        }
        //路由地址未找到异常检測
        if (ex.getMessage() != null && ex.getMessage().contains("Service [") && ex.getMessage().contains("] not found.")) {
            return true;
        }
        return false;
    }
}
