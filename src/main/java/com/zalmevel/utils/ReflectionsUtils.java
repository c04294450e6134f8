/*
 * Finds implementation classes of a service interface given its fully qualified name and caches
 * the result per name. It uses a Reflections scanner registered in ReflectionsContext for that
 * name if there is one, otherwise it scans the interface's own package.
 */
package com.zalmevel.utils;

import com.zalmevel.context.ReflectionsContext;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.SneakyThrows;
import org.reflections.Reflections;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReflectionsUtils {

    private static final Logger log = LoggerFactory.getLogger(ReflectionsUtils.class);


    /**
     * 服务service缓存
     */
    private static final Map<String, Set<Class<?>>> SERVICE_KEY_CACHE = new ConcurrentHashMap<>();

    /**
     * 根据serviceKey获取服务实现类
     * @param serviceKey 服务key
     * @return 服务实现
     */
    @SneakyThrows
    public static Set<Class<?>> getSubTypesOfByService(String serviceKey) {
        Set<Class<?>> classSet = null;
        //实现路径缓存
        if (SERVICE_KEY_CACHE.containsKey(serviceKey)) {
            classSet = SERVICE_KEY_CACHE.get(serviceKey);
        } else {
            Reflections reflections = null;
            //使用默认servicekey刷新实现类
            Class service = Class.forName(serviceKey);
            if (ReflectionsContext.getRpcReflections().containsKey(serviceKey)) {
                reflections = ReflectionsContext.getRpcReflections().get(serviceKey);
            } else {
                // Only this package prefix is scanned: for com.a.Foo, implementations under com.a
                // are found, ones elsewhere are not.
                reflections = new Reflections(service.getPackage().getName());
            }
            classSet = reflections.getSubTypesOf(service);
            //封装缓存
            SERVICE_KEY_CACHE.put(serviceKey, classSet);
        }
        //是否为降级自定义实现
        if (SentinelEnvUntil.isDowngradeImpl()) {
            // Only logs; the returned set is the same either way.
            log.warn("sentinel downgradeImpl {} by service key ->[{}]", classSet, serviceKey);
        }
        return classSet;
    }
}
