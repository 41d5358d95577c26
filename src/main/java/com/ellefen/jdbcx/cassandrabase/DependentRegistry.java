/*
 * Keeps a list of weak references to BaseDependent objects, so registering an object does not stop
 * it from being garbage-collected. addDependent and removeDependent drop all cleared references
 * only after markDirty has set the flag. invalidateAll, findDependent and getDependentKeys skip
 * cleared entries without removing them. The list is read and changed only inside synchronized
 * methods.
 */
package com.ellefen.jdbcx.cassandrabase;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;

public class DependentRegistry {

  private static String footprint = "$Revision$";

  // All access is private - Only keys are exposed
  private LinkedList dependents = new LinkedList();

  // Cleared weak references are only purged once some are
  // known to have actually been cleared
  private boolean dirty;

  public void markDirty() {
    dirty = true;
  }

  /**
   * A null dependent is ignored after the purge, and adding the same object twice creates two
   * entries.
   */
  public synchronized void addDependent(BaseDependent dependent) {
    purgeCleared();
    if (dependent == null)
      return;
    WeakReference ref = new WeakReference(dependent);
    dependents.add(ref);
  }

  /**
   * Compares by identity and removes only the first matching entry, also dropping any cleared
   * references it passes on the way.
   */
  public synchronized void removeDependent(BaseDependent dependent) {
    purgeCleared();
    Iterator i = dependents.iterator();
    while (i.hasNext()) {
      WeakReference ref = (WeakReference) i.next();
      BaseDependent conn = (BaseDependent) ref.get();
      if (conn == null) {
        i.remove();
      } else if (conn == dependent) {
        i.remove();
        break;
      }
    }
  }

  public synchronized void invalidateAll() {
    Iterator i = dependents.iterator();
    while (i.hasNext()) {
      WeakReference ref = (WeakReference) i.next();
      BaseDependent dependent = (BaseDependent) ref.get();
      if (dependent != null)
        dependent.invalidate();
    }

  }

  // Assumes the number of objects will be small so the search is linear
  public synchronized BaseDependent findDependent(Object key) {
    Iterator i = dependents.iterator();
    while (i.hasNext()) {
      WeakReference ref = (WeakReference) i.next();
      BaseDependent d = (BaseDependent) ref.get();
      // Keys are compared with ==, so an equal but distinct key object finds nothing.
      if (d != null && d.getDependentKey() == key) {
        return d;
      }
    }
    return null;
  }

  /**
   * Builds a new list on each call, so later registry changes do not alter a list already
   * returned.
   */
  public synchronized LinkedList getDependentKeys() {
    LinkedList keyList = new LinkedList();
    Iterator i = dependents.iterator();
    while (i.hasNext()) {
      WeakReference ref = (WeakReference) i.next();
      BaseDependent d = (BaseDependent) ref.get();
      if (d != null)
        keyList.add(d.getDependentKey());
    }
    return keyList;
  }

  private final void purgeCleared() {
    if (dirty) {
      Iterator i = dependents.iterator();
      while (i.hasNext()) {
        WeakReference ref = (WeakReference) i.next();
        BaseDependent dependent = (BaseDependent) ref.get();
        if (dependent == null)
          i.remove();
      }
    }
    // Reset even when no purge ran, so after each add or remove another markDirty call is needed
    // before the next purge.
    dirty = false;
  }

}
