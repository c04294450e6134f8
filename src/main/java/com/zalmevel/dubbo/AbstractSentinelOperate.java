package com.zalmevel.dubbo;

import com.zalmevel.annotation.AddSentinel;
import com.zalmevel.annotation.WeaverSentinel;
import com.zalmevel.utils.SpringContextHolder;

import java.lang.reflect.Method;

import org.apache.dubbo.common.BaseServiceMetadata;
import org.apache.dubbo.rpc.RpcInvocation;

/**
 * Shared lookups of the purchase check and the fallbacks on the local service implementations.
 */
public abstract class AbstractSentinelOperate {

    /**
     * The implementation carries @WeaverSentinel and its service:group:version key equals the
     * invocation's target unique name.
     */
    protected boolean isSentinelService(Class<?> service, RpcInvocation rpcInvocation) {
        // A class without @WeaverSentinel never counts as a sentinel service, whatever the
        // invocation targets.
        WeaverSentinel annotation = service.getAnnotation(WeaverSentinel.class);
        // The key is built from the annotation's group and version. An implementation of another
        // group, such as "other", does not match a target built for group "".
        return null != annotation && BaseServiceMetadata.buildServiceKey(rpcInvocation.getServiceName(),
                annotation.group(), annotation.version()).equals(rpcInvocation.getTargetServiceUniqueName());
    }

    /**
     * The method's @AddSentinel, else the class's.
     */
    protected AddSentinel getSentinelAnnotation(Class<?> service, Method method) {
        // The method's annotation wins as a whole: none of its attributes are merged with the
        // class's.
        AddSentinel addSentinel = method.getAnnotation(AddSentinel.class);
        return null != addSentinel ? addSentinel : service.getAnnotation(AddSentinel.class);
    }

    /**
     * Calls the method on the application's bean of the implementation class.
     */
    protected Object invoke(Method method, Object[] args, Class<?> service) throws Exception {
        // Method.invoke wraps whatever the method throws in an InvocationTargetException.
        return method.invoke(SpringContextHolder.getBean(service), args);
    }
}
