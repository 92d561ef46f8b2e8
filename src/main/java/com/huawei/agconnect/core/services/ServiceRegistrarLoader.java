/*
 * Discovers registrar classes from the meta-data of the ServiceDiscovery service declared in the
 * app manifest and gathers the services they offer. readMetaData fetches the bundle, and
 * readServiceNames keeps the keys whose value is the common registrar name and orders them by
 * priority. loadServices then instantiates each registrar by reflection, initializes it with the
 * Context and concatenates their service lists. Registrars that cannot be loaded are skipped.
 */
package com.huawei.agconnect.core.services;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import com.huawei.agconnect.core.Service;
import com.huawei.agconnect.core.ServiceDiscovery;
import com.huawei.agconnect.core.ServiceRegistrar;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServiceRegistrarLoader {
    private static final String COMMON_REGISTRAR = "com.huawei.agconnect.core.ServiceRegistrar";

    /**
     * Returns null when the class is missing, does not implement ServiceRegistrar, or cannot be
     * instantiated through its no-arg constructor.
     */
    private <T extends ServiceRegistrar> T loadRegistrar(String service) {
        try {
            Class<?> clazz = Class.forName(service);
            if (!ServiceRegistrar.class.isAssignableFrom(clazz)) {
                clazz.toString();
                return null;
            }
            Class cls = Class.forName(service);
            T t = (T) cls.newInstance();
            return t;
        } catch (ClassNotFoundException e) {
            e.getMessage();
        } catch (InstantiationException e) {
            e.getLocalizedMessage();
        } catch (IllegalAccessException e) {
            e.getLocalizedMessage();
        }
        return null;
    }

    private final Context context;

    public ServiceRegistrarLoader(Context context) {
        this.context = context;
    }

    public final List<Service> loadServices() {
        List<String> registrarSorted = readServiceNames();

        List<Service> services = new ArrayList<>();

        // Order follows readServiceNames, so registrars with lower priority numbers are
        // initialized first and their services come earlier in the result list.
        for (String registrarCls : registrarSorted) {
            ServiceRegistrar registrar = loadRegistrar(registrarCls);
            if (registrar != null) {
                registrar.initialize(context);
                List<Service> serviceList = registrar.getServices(context);
                if (serviceList != null) {
                    services.addAll(serviceList);
                }
            }
        }

        return services;
    }

    private List<String> readServiceNames() {
        List<String> list = new ArrayList<String>();
        // Keyed by class name, so a class listed under two keys keeps the priority from whichever
        // key the bundle yields last.
        Map<String, Integer> clsWithPriority = new HashMap<>(10);
        Bundle bundle = readMetaData();
        if (bundle == null) {
            return list;
        }
        for (String key : bundle.keySet()) {
            // Only entries whose value equals the common registrar name count; a non-string value
            // reads as null here and is skipped.
            if (!COMMON_REGISTRAR.equals(bundle.getString(key))) {
                continue;
            }
            // key is "className" or "className:priority"
            String[] clz = key.split(":");

            // For example "a.B:5" gives a.B at priority 5 and "a.B" gives 1000. A key with an
            // unparsable priority is dropped, and a key with two or more colons splits into more
            // than two parts and is ignored too.
            if (clz.length == 2) {
                try {
                    clsWithPriority.put(clz[0], Integer.valueOf(clz[1]));
                } catch (NumberFormatException e) {
                    e.getMessage();
                }
            } else if (clz.length == 1) {
                clsWithPriority.put(clz[0], 1000);
            }
        }
        // Sorting is ascending by priority and stable, so entries with equal priority keep the
        // HashMap iteration order, which is unspecified.
        List<Map.Entry<String, Integer>> sortedList = new ArrayList<>(clsWithPriority.entrySet());
        Collections.sort(sortedList, new ServiceRegistrarLoader.PriorityComparator());
        for (Map.Entry<String, Integer> entry : sortedList) {
            list.add(entry.getKey());
        }
        return list;
    }

    /**
     * Returns null when there is no PackageManager or the service component is not declared;
     * readServiceNames then yields an empty list.
     */
    private Bundle readMetaData() {
        PackageManager pm = this.context.getPackageManager();
        if (pm == null) {
            return null;
        }
        try {
            // 128 = PackageManager.GET_META_DATA
            ServiceInfo serviceInfo = pm.getServiceInfo(new ComponentName(this.context, ServiceDiscovery.class), 128);
            if (serviceInfo != null) {
                return serviceInfo.metaData;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.getLocalizedMessage();
        }
        return null;
    }

    public static class PriorityComparator implements Serializable, Comparator {
        private PriorityComparator() {
        }

        /**
         * Subtraction gives ascending order: 5 against 1000 gives -995, so the priority-5 entry
         * sorts first.
         */
        public final int compareByPriority(Map.Entry<String, Integer> o1, Map.Entry<String, Integer> o2) {
            return o1.getValue() - o2.getValue();
        }

        @Override
        public final int compare(Object o1, Object o2) {
            return compareByPriority((Map.Entry<String, Integer>) o1, (Map.Entry<String, Integer>) o2);
        }
    }
}
