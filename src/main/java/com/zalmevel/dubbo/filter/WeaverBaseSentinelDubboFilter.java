package com.zalmevel.dubbo.filter;

import org.apache.dubbo.rpc.Filter;
import org.apache.dubbo.rpc.Invocation;
import org.apache.dubbo.rpc.Invoker;

/**
 * Base for Sentinel-aware Dubbo filters; subclasses decide how interface and method names, with an
 * optional prefix, are built.
 */
public abstract class WeaverBaseSentinelDubboFilter implements Filter{

    /**
     * 获取方法名
     *
     * @param invoker    调用方
     * @param invocation 方法method
     * @param prefix     前缀
     * @return 方法名
     */
    abstract String getMethodName(Invoker invoker, Invocation invocation,String prefix);

    /**
     * 获取接口名
     * @param invoker 调用方
     * @param prefix 前缀
     * @return 接口名
     */
    abstract String getInterfaceName(Invoker invoker, String prefix);
}
