/*
 * Builds, once per JVM, a map from RPC interface name to a Reflections scanner over that
 * interface's package, so implementing classes can later be found by service name. The first call
 * to init starts a background thread. That thread reads system properties of the form
 * rpcservice.<key>.ref, resolves each key to an interface class and stores a scanner for it.
 * Readers use the static map, which is empty or partial until the thread finishes, so lookups soon
 * after startup may miss entries.
 */
package com.zalmevel.context;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.reflections.Reflections;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ClassUtils;

public class ReflectionsContext {

    private static final Logger log = LoggerFactory.getLogger(ReflectionsContext.class);

    /**
     * volatile is required for the double-checked locking in getInstance, so no thread sees a
     * partly constructed instance.
     */
    private static volatile ReflectionsContext instance;
    private AtomicBoolean initialized = new AtomicBoolean(false);

    /**
     * Static and concurrent because the scan thread writes while request threads read; keys are
     * fully qualified interface names.
     */
    private static final Map<String, Reflections> rpcReflections = new ConcurrentHashMap<>();

    public static ReflectionsContext getInstance() {
        if (instance == null) {
            synchronized (ReflectionsContext.class) {
                if (instance == null) {
                    instance = new ReflectionsContext();
                }
            }
        }
        return instance;
    }

    public void init() {
        // compareAndSet lets only the first call start a scan; later context refreshes do nothing.
        if (initialized.compareAndSet(false, true)) {
            new Thread(this::createReflections).start();
        }
    }

    private void createReflections() {
        Properties properties = System.getProperties();
        for (Map.Entry<Object, Object> entry : properties.entrySet()) {
            String key = entry.getKey().toString();
            if (key.startsWith("rpcservice.") && key.endsWith(".ref")) {
                // For example, "rpcservice.a.B.ref" gives "a.B"; only the leading prefix and the
                // trailing suffix go, so the same fragments inside the key stay.
                String uniqueServiceKey = StringUtils.removeEnd(StringUtils.removeStart(key, "rpcservice."), ".ref");
                Class<?> rpcInterface = getServiceInterface(uniqueServiceKey);
                if (null != rpcInterface) {
                    // The package name acts as a prefix, so the scan also covers its subpackages.
                    Reflections reflections = new Reflections(rpcInterface.getPackage().getName());
                    rpcReflections.put(rpcInterface.getName(), reflections);
                }
            }
        }
    }

    private Class<?> getServiceInterface(String uniqueServiceKey) {
        String convertSerKey = null;
        // With no slash the key itself is the class name; with one or two slashes the class name
        // is cut out of the key.
        if (uniqueServiceKey.contains("/")){
            if (StringUtils.countMatches(uniqueServiceKey,"/") == 1){
                // one separator: the interface is on either side of it
                convertSerKey = StringUtils.substringAfter(uniqueServiceKey, "/");
                // If the part after the slash is not loadable through the context class loader,
                // the part before it is used without a check; e.g. "grp/a.B" gives a.B, while
                // "a.B/1.0" falls back to a.B.
                if (!ClassUtils.isPresent(convertSerKey, Thread.currentThread().getContextClassLoader())){
                    convertSerKey = StringUtils.substringBefore(uniqueServiceKey, "/");
                }
            }else if (StringUtils.countMatches(uniqueServiceKey,"/") == 2){
                // two separators: the interface is between them
                convertSerKey = StringUtils.substringBetween(uniqueServiceKey, "/", "/");
            }
        } else {
            convertSerKey = uniqueServiceKey;
        }

        Class<?> rpcInterface = null;
        try {
            // This resolves through this class's loader, not the context loader used above; a
            // missing class is only logged and null is returned, so that property is skipped.
            rpcInterface = Class.forName(convertSerKey);
        } catch (ClassNotFoundException e) {
            log.error("Create reflections class not find. interface->[{}]", convertSerKey);
        }
        return rpcInterface;
    }


    /**
     * Returns the live shared map itself, which the scan thread may still be filling.
     */
    public static Map<String, Reflections> getRpcReflections() {
        return rpcReflections;
    }
}
