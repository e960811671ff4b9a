/*
 * Builds small immutable maps and sets from a fixed list of keys, values or elements. Each factory
 * first gets a mutable container sized to the element count, fills it and returns an unmodifiable
 * view of it. Up to 256 entries the container is array-backed (the zza set or an ArrayMap), which
 * uses less memory; beyond that a HashSet or HashMap with load factor 1.0 is used.
 */
package com.google.android.gms.common.util;

import android.support.v4.util.ArrayMap;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class zzf {
    /**
     * Limit up to which arrays will be used to hold map and set backing data in lieu of hash maps
     * for the sake of memory conservation.
     */
    private static final int ARRAY_LIMIT = 256;

    public static <K, V> Map<K, V> zza(K key1, V value1, K key2, V value2) {
        Map<K, V> map = zzg(2, false);
        // Equal keys are not rejected: a later put overwrites the earlier value, so the result can
        // hold fewer entries than were passed.
        map.put(key1, value1);
        map.put(key2, value2);
        return Collections.unmodifiableMap(map);
    }

    public static <K, V> Map<K, V> zza(K key1, V value1, K key2, V value2, K key3, V value3, K key4,
                                       V value4, K key5, V value5, K key6, V value6) {
        Map<K, V> map = zzg(6, false);
        map.put(key1, value1);
        map.put(key2, value2);
        map.put(key3, value3);
        map.put(key4, value4);
        map.put(key5, value5);
        map.put(key6, value6);
        return Collections.unmodifiableMap(map);
    }

    public static <T> Set<T> zza(T value1, T value2, T value3) {
        Set<T> set = zzf(3, false);
        set.add(value1);
        set.add(value2);
        set.add(value3);
        return Collections.unmodifiableSet(set);
    }

    /**
     * Duplicate values collapse because add ignores an element already present, so zzb("a", "a")
     * yields a one-element set. Zero or one value returns the shared empty or singleton set
     * without allocating a container.
     */
    public static <T> Set<T> zzb(T... values) {
        Set<T> set;
        switch (values.length) {
            case 0:
                return Collections.emptySet();
            case 1:
                return Collections.singleton(values[0]);
            case 2:
                set = zzf(2, false);
                set.add(values[0]);
                set.add(values[1]);
                return Collections.unmodifiableSet(set);
            case 3:
                return zza(values[0], values[1], values[2]);
            case 4:
                set = zzf(4, false);
                set.add(values[0]);
                set.add(values[1]);
                set.add(values[2]);
                set.add(values[3]);
                return Collections.unmodifiableSet(set);
            default:
                // For example, 300 values exceed the 256 limit, so this gets a HashSet with
                // capacity 300.
                set = zzf(values.length, false);
                Collections.addAll(set, values);
                return Collections.unmodifiableSet(set);
        }
    }

    private static <T> Set<T> zzf(int size, boolean setValuesInitialized) {
        if (size <= ARRAY_LIMIT) {
            return new zza<T>(size);
        }
        // With load factor 1.0 the table does not rehash while being filled to the requested size.
        return new HashSet<T>(size, 1.0f);
    }

    private static <K, V> Map<K, V> zzg(int size, boolean setValuesInitialized) {
        if (size <= ARRAY_LIMIT) {
            return new ArrayMap<K, V>(size);
        }
        return new HashMap<K, V>(size, 1.0f);
    }
}
