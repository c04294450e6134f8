package com.zalmevel.common.util;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.dubbo.config.annotation.DubboService;
import org.apache.dubbo.config.annotation.Service;

/**
 * Stand-in for the platform's degrade helper (no registry serves it): keeps the candidates that
 * are local degrade implementations, not exported Dubbo services.
 */
public class DegradeUtil {

    public static List<Class<?>> filterDegradeClasses(List<Class<?>> classes) {
        return classes.stream()
                .filter(item -> !item.isAnnotationPresent(DubboService.class) && !item.isAnnotationPresent(Service.class))
                .collect(Collectors.toList());
    }
}
