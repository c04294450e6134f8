package com.zalmevel.framework.common.metadata.dubbo;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the platform's metadata centre client (no registry serves it): an in-memory list
 * of the services marked offline.
 */
public class MetadataDubboRpcRelationClient {

    private static final Set<String> OFFLINE_SERVICES = ConcurrentHashMap.newKeySet();

    public static boolean isOfflineService(String serviceName, String version, String group) {
        return OFFLINE_SERVICES.contains(group + "/" + serviceName + ":" + version);
    }

    public static void setOfflineService(String serviceName, String version, String group, boolean offline) {
        String key = group + "/" + serviceName + ":" + version;
        if (offline) {
            OFFLINE_SERVICES.add(key);
        } else {
            OFFLINE_SERVICES.remove(key);
        }
    }
}
