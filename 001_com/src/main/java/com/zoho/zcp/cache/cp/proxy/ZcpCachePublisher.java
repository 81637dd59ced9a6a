/*
 * Keeps listener objects keyed by class name and, on each notification, calls each listener's own
 * onChange(String) by reflection with the propagation type string. Method lookups are cached per
 * class name. A failure in one listener is logged and does not stop the others.
 */
package com.zoho.zcp.cache.cp.proxy;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *
 * This ZcpCachePublisher class is used for cache propagation. Changes in
 * cache are notified to the listeners registered via ZcpCachePublisher, which inform the
 * associated cache holders.
 */
public class ZcpCachePublisher {
    private static final Logger LOGGER = Logger.getLogger(ZcpCachePublisher.class.getName());

    /**
     * Keyed by class name, so registering a second object of the same class replaces the first.
     */
    private static final Map<String, Object> LISTENERS = new ConcurrentHashMap<>();
    /**
     * Caches the reflected onChange method per listener class name, so the lookup happens once per
     * class.
     */
    private static final Map<String, Method> LISTENER_METHODS = new ConcurrentHashMap<>();
    private static final String ON_CHANGE = "onChange";

    private ZcpCachePublisher(){}

    public static void addListener(Object listener){
        if(Objects.isNull(listener)){
            LOGGER.log(Level.INFO, "Ignoring the listener registration : {0}", new Object[]{listener});
        }else{
            LISTENERS.put(listener.getClass().getName(), listener);
            LOGGER.log(Level.INFO, "Registering the listener for : {0}", new Object[]{listener.getClass().getName()});
        }
    }

    // The decision of clearing / reloading the old cache is left to the listeners
    // that are holding the cache.
    public static void notifyListeners(ZcpCachePropagationType propagation){
        // A null propagation is a no-op.
        if(propagation == null){ return; }
        for(Map.Entry<String, Object> entry : LISTENERS.entrySet()){
            String listenerClassName = entry.getKey();
            Object listenerObject = entry.getValue();
            try{
                Method method = LISTENER_METHODS.computeIfAbsent(listenerClassName, k -> {
                    try{
                        // getDeclaredMethod finds only a method declared on the listener's own
                        // class, not an inherited one. When the lookup throws, computeIfAbsent
                        // caches nothing, so the lookup is tried again on the next notification.
                        Method lMethod = listenerObject.getClass().getDeclaredMethod(ZcpCachePublisher.ON_CHANGE, String.class);
                        return lMethod;
                    }catch (Exception e1){
                        throw new RuntimeException(e1);
                    }
                });
                method.invoke(listenerObject, propagation.getType());
                LOGGER.log(Level.INFO, "Processed the propagation ({0}) for listener class : {1}", new Object[]{propagation.getType(), listenerClassName});
            }catch (Exception e){
                LOGGER.log(Level.WARNING, "Unable to propagate (" + propagation.getType()+ ") to listener class (" + listenerClassName + ") : Ex: ", e);
            }
        }
    }
}
