package com.ellefen.jdbcx.cassandrabase;

/**
 * An object that lives off another one and must stop being used once that one goes, as a
 * DependentRegistry tracks it.
 */
public interface BaseDependent {

  /**
   * Called when the object it depends on goes away.
   */
  public void invalidate();

  /**
   * The key the registry finds it by, compared by identity.
   */
  public Object getDependentKey();
}
