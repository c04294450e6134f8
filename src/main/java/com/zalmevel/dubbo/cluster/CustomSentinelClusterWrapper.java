/*
 * Wraps the cluster Dubbo would otherwise use. On join it lets that cluster build its invoker
 * first, then hands that invoker and the same directory to CustomSentinelClusterInvoker, which
 * answers the calls.
 */
package com.zalmevel.dubbo.cluster;

import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.RpcException;
import org.apache.dubbo.rpc.cluster.Cluster;
import org.apache.dubbo.rpc.cluster.Directory;

/**
 * Dubbo cluster wrapper: every cluster's invoker is wrapped in a {@link CustomSentinelClusterInvoker}.
 */
public class CustomSentinelClusterWrapper implements Cluster {

    private final Cluster cluster;

    public CustomSentinelClusterWrapper(Cluster cluster) {
        this.cluster = cluster;
    }

    @Override
    public <T> Invoker<T> join(Directory<T> directory) throws RpcException {
        return new CustomSentinelClusterInvoker<>(directory, cluster.join(directory));
    }
}
