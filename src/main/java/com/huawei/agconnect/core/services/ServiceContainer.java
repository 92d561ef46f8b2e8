/*
 * Maps interface classes to service descriptors and hands out their implementations. Shared
 * descriptors and every auto-created instance live in static maps common to all containers, while
 * other descriptors and cached singletons belong to one container. registerServices fills the maps
 * at construction, building auto-created objects with the given Context. getService then looks in
 * the container's own map first, falls back to the shared maps, and otherwise builds objects by
 * reflection through createInstance, caching them when the descriptor is a singleton.
 */
package com.huawei.agconnect.core.services;

import android.content.Context;

import com.huawei.agconnect.AGConnectInstance;
import com.huawei.agconnect.core.Service;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ServiceContainer {
    /**
     * Static, so the first descriptor registered for an interface by any container wins and later
     * ones are skipped.
     */
    private static Map<Class<?>, Service> sharedServices = new HashMap<Class<?>, Service>();

    /**
     * Objects built eagerly for auto-created services, keyed by interface; getService reads them
     * only for interfaces found in sharedServices.
     */
    private static Map<Class<?>, Object> sharedInstances = new HashMap<Class<?>, Object>();

    private Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();

    /**
     * Per-container cache of singleton objects, filled lazily by getService.
     */
    private Map<Class<?>, Object> instances = new HashMap<Class<?>, Object>();

    public ServiceContainer(List<Service> serviceList, Context context) {
        registerServices(serviceList, context);
    }

    private Object createInstance(AGConnectInstance instance, Service service) {
        // A descriptor holding a ready object returns it as is; otherwise the type is built with
        // the first constructor shape found: (Context, AGConnectInstance), then (Context), then
        // the no-arg one. Any caught reflection failure gives null.
        if (service.getInstance() != null) {
            return service.getInstance();
        }
        Class<?> cls = service.getType();
        if (cls == null) {
            return null;
        }
        try {
            Constructor constructor = findConstructor(cls, Context.class, AGConnectInstance.class);
            if (constructor != null)
                return constructor.newInstance(instance.getContext(), instance);
            constructor = findConstructor(cls, Context.class);
            if (constructor != null)
                return constructor.newInstance(instance.getContext());
            return cls.newInstance();
        } catch (InstantiationException e) {
            e.getLocalizedMessage();
        } catch (InvocationTargetException e) {
            e.getLocalizedMessage();
        } catch (IllegalAccessException e) {
            e.getLocalizedMessage();
        }
        return null;
    }

    public final <T> T getService(AGConnectInstance instance, Class<?> clazz) {
        Service s = services.get(clazz);
        // A per-container descriptor shadows a shared one for the same class.
        if (s == null) {
            s = sharedServices.get(clazz);
            // A shared descriptor returns only its eagerly built object and never reaches
            // createInstance, so the result is null if auto-creation did not run or failed.
            if (s != null)
                return (T) sharedInstances.get(clazz);
        }
        if (s == null)
            return null;
        Object obj = null;
        // Singletons are built once per container; non-singletons get a fresh object on every
        // call. A null build result is not cached, so it is retried on the next call.
        if (s.isSingleton()) {
            obj = instances.get(clazz);
            if (obj != null)
                return (T) obj;
        }
        obj = createInstance(instance, s);
        if (obj != null && s.isSingleton()) {
            instances.put(clazz, obj);
        }
        return (T) obj;
    }

    /**
     * Matches exact parameter types by identity and in order, so a constructor taking a subclass
     * or superclass of a requested type is not picked. It returns the first match in
     * getDeclaredConstructors order, which can include non-public constructors.
     */
    private static Constructor findConstructor(Class<?> clazz, Class... argTypes) {

        Constructor[] constructors = clazz.getDeclaredConstructors();
        for (Constructor constructor : constructors) {

            Class<?>[] formalTypes = constructor.getParameterTypes();
            if (formalTypes.length != argTypes.length)
                continue;
            boolean judge = true;
            for (int i = 0; i < argTypes.length; i++) {
                judge = judge && formalTypes[i] == argTypes[i];
            }
            if (judge) {

                return constructor;
            }
        }
        return null;
    }

    private void logError(String method, Exception e) {
        e.getLocalizedMessage();
        if (e.getCause() != null) {

            e.getCause().getMessage();
        }
    }

    public final void registerServices(List<Service> serviceList, Context context) {
        if (serviceList == null) {
            return;
        }
        // Shared descriptors keep the first registration across all containers, while non-shared
        // ones overwrite an earlier entry with the same interface in this container.
        for (Service service : serviceList) {
            if (service.isSharedInstance()) {
                if (!sharedServices.containsKey(service.getInterface())) {
                    sharedServices.put(service.getInterface(), service);
                }
            } else {
                services.put(service.getInterface(), service);
            }
            // Auto-creation checks the static instance map, so an interface already built by any
            // container is skipped. The object gets the Context constructor if present, else the
            // no-arg one. On an exception nothing is stored, and a later registration may try
            // again.
            if (service.isAutoCreated() && service.getType() != null) {
                if (sharedInstances.containsKey(service.getInterface())) {
                    continue;
                }
                String method = "TargetException";
                try {
                    Constructor constructor;
                    Object obj = null;
                    constructor = findConstructor(service.getType(), Context.class);
                    if (constructor != null) {
                        obj = constructor.newInstance(context);
                    } else {
                        obj = service.getType().newInstance();
                    }
                    sharedInstances.put(service.getInterface(), obj);
                } catch (IllegalAccessException e) {
                    method = "AccessException";
                    logError(method, e);
                } catch (InstantiationException e) {
                    method = "InstantiationException";
                    logError(method, e);
                } catch (InvocationTargetException e) {
                    logError(method, e);
                }
            }
        }
    }
}
