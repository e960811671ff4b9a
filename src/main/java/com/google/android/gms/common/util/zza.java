package com.google.android.gms.common.util;

import android.support.v4.util.ArrayMap;
import android.support.v4.util.SimpleArrayMap;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;

/**
 * A set backed by an {@link ArrayMap} in which every element is mapped to itself.
 */
@Deprecated
public final class zza<E> extends AbstractSet<E> {
    /**
     * Each element is stored as both key and value, so key lookups alone answer membership and
     * size.
     */
    private final ArrayMap<E, E> zzaJC;
    /**
     * Constructs a new empty set.
     */
    public zza() {
        zzaJC = new ArrayMap<E, E>();
    }
    /**
     * Constructs a new empty set with the specified initial capacity.
     *
     * @param size
     *            the initial capacity of this set.
     */
    public zza(int size) {
        zzaJC = new ArrayMap<E, E>(size);
    }
    @Override
    public final boolean add(E object) {
        // Checked first so a duplicate leaves the map untouched and add reports false, as Set
        // requires.
        if (zzaJC.containsKey(object)) {
            return false;
        }
        zzaJC.put(object, object);
        return true;
    }
    @Override
    public final boolean addAll(Collection<? extends E> collection) {
        if (collection instanceof zza<?>) {
            zza<? extends E> otherSet = (zza<? extends E>) collection;
            int oldSize = size();
            @SuppressWarnings("unchecked")
            // Downcast is always safe for a map corresponding to a set
            SimpleArrayMap<E, E> otherMap = (SimpleArrayMap<E, E>) otherSet.zzaJC;
            // Copying the backing map directly avoids adding elements one at a time; duplicates
            // collapse on their keys.
            zzaJC.putAll(otherMap);
            // True only if at least one new key arrived, because putAll never shrinks the map.
            return size() > oldSize;
        } else {
            return super.addAll(collection);
        }
    }
    @Override
    public final void clear() {
        zzaJC.clear();
    }
    @Override
    public final boolean contains(Object object) {
        return zzaJC.containsKey(object);
    }
    @Override
    public final Iterator<E> iterator() {
        // Iterating the key set lets the iterator's remove delete from this set.
        return zzaJC.keySet().iterator();
    }
    @Override
    public final boolean remove(Object object) {
        // The lookup lets remove return false for an absent element, since a stored null value
        // cannot be told apart from a missing one.
        if (zzaJC.containsKey(object)) {
            zzaJC.remove(object);
            return true;
        } else {
            return false;
        }
    }
    @Override
    public final int size() {
        return zzaJC.size();
    }
}
