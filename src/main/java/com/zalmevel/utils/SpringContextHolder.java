/*
 * Stores the ApplicationContext in a static field when Spring calls setApplicationContext, so
 * static code can read properties and beans. Until Spring has created this bean the field is null
 * and every static method fails.
 */
package com.zalmevel.utils;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
public class SpringContextHolder implements ApplicationContextAware {

    private static ApplicationContext applicationContext = null;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        SpringContextHolder.applicationContext =  applicationContext;
    }

    public static <T> T getProperty(String key, Class<T> targetType, T defaultValue) {
        // Converts the property to targetType and returns defaultValue when the key is absent.
        return applicationContext.getEnvironment().getProperty(key, targetType, defaultValue);
    }

    public static <T> T getBean(Class<T> tClass){
        return applicationContext.getBean(tClass);
    }

    /**
     * 返回上下文对象
     */
    public static ApplicationContext getApplicationContext() {
        return applicationContext;
    }
}
