/*
 * Tests the helpers in this package through their observable collection behaviour: adding,
 * removing and iterating, and the read-only maps and sets made by the factory methods.
 */
package com.google.android.gms.common.util;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;

@RunWith(RobolectricTestRunner.class)
public class CollectionHelpersTest {

    @Test
    public void arrayMapSetKeepsEachElementOnce() {
        final zza<String> set = new zza<>();
        assertTrue(set.add("a"));
        // The test expects add to return false for an element that is already held, and addAll to
        // return true only when at least one new element goes in.
        assertFalse(set.add("a"));
        final zza<String> other = new zza<>(2);
        other.add("a");
        other.add("b");
        assertTrue(set.addAll(other));
        assertFalse(set.addAll(other));
        // The list adds "c" but repeats "a", so it still counts as a change; the size then is 3.
        assertTrue(set.addAll(Arrays.asList("c", "a")));
        assertFalse(set.addAll(Arrays.asList("c")));
        assertEquals(3, set.size());
        assertTrue(set.contains("b"));
        assertFalse(set.remove("x"));
        assertTrue(set.remove("b"));
        assertFalse(set.contains("b"));
        final Iterator<String> iterator = set.iterator();
        iterator.next();
        iterator.remove();
        assertEquals(1, set.size());
        set.clear();
        assertTrue(set.isEmpty());
    }

    @Test
    public void factoriesMakeReadOnlyMapsAndSets() {
        // With a repeated key the later value wins, so the result is {a=2}.
        final Map<String, Integer> two = zzf.zza("a", 1, "a", 2);
        assertEquals(Map.of("a", 2), two);
        assertEquals(Map.of("a", 1, "b", 2, "c", 3, "d", 4, "e", 5, "f", 6), zzf.zza("a", 1, "b", 2, "c", 3, "d", 4, "e", 5, "f", 6));
        assertThrows(UnsupportedOperationException.class, () -> two.put("b", 3));
        assertEquals(Set.of("x", "y"), zzf.zza("x", "y", "x"));
        // The sizes run from empty up to 300, so every size the factory might treat differently is
        // built, compared and checked to be read-only.
        for (int n : new int[] { 0, 1, 2, 3, 4, 7, 300 }) {
            final Integer[] values = IntStream.range(0, n).boxed().toArray(Integer[]::new);
            final Set<Integer> set = zzf.zzb(values);
            assertEquals(Set.of(values), set);
            assertThrows(UnsupportedOperationException.class, () -> set.add(-1));
        }
        // Duplicate arguments collapse to the distinct values.
        assertEquals(Set.of(1, 2), zzf.zzb(1, 2, 2, 1, 1));
    }
}
