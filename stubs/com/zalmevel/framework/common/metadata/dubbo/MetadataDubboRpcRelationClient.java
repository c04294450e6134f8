package com.zalmevel.framework.common.metadata.dubbo;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.dubbo.common.BaseServiceMetadata;

/**
 * Stand-in for the platform's metadata centre client (no registry serves it): an in-memory list
 * of the services marked offline.
 */
public class MetadataDubboRpcRelationClient {

    private static final Set<String> OFFLINE_SERVICES = ConcurrentHashMap.newKeySet();

    public static boolean isOfflineService(String serviceName, String version, String group) {
        return OFFLINE_SERVICES.contains(BaseServiceMetadata.buildServiceKey(serviceName, group, version));
    }

    public static void setOfflineService(String serviceName, String version, String group, boolean offline) {
        String key = BaseServiceMetadata.buildServiceKey(serviceName, group, version);
        if (offline) {
            OFFLINE_SERVICES.add(key);
        } else {
            OFFLINE_SERVICES.remove(key);
        }
    }
}
