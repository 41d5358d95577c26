/*
 * Registers three handles and a null in a DependentRegistry, removes one, and checks the listed
 * keys and lookup by key. It also checks that invalidateAll reaches only the handles still
 * registered.
 */
package com.ellefen.jdbcx.cassandrabase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class DependentRegistryTest {

    static class Handle implements BaseDependent {
        final Object key;
        boolean valid = true;

        Handle(Object key) {
            this.key = key;
        }

        public void invalidate() {
            valid = false;
        }

        public Object getDependentKey() {
            return key;
        }
    }

    @Test
    void invalidatesFindsAndRemovesDependents() {
        DependentRegistry registry = new DependentRegistry();
        // new String gives k2 its own identity, distinct from the interned literal used in the
        // second lookup.
        String k1 = "k1", k2 = new String("k2");
        Handle a = new Handle(k1), b = new Handle(k2), c = new Handle("k3");
        registry.addDependent(a);
        registry.addDependent(b);
        registry.addDependent(c);
        registry.addDependent(null);
        registry.removeDependent(c);
        // Keys come back in insertion order, without the removed handle and with nothing for the
        // null entry.
        assertEquals(Arrays.asList(k1, k2), registry.getDependentKeys());
        assertSame(b, registry.findDependent(k2));
        // keys are compared by identity
        assertNull(registry.findDependent("k2"));

        registry.invalidateAll();
        assertFalse(a.valid || b.valid);
        // c was removed before invalidateAll, so it stays valid.
        assertTrue(c.valid);
    }
}
