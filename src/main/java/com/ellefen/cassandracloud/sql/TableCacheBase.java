/*
 * Base for per-table cache handling: it tracks load state, refresh time and size in a CacheState,
 * renders that state as a SET TABLE ... CACHE statement, and decides when a refresh runs. refresh
 * applies the enabled, mode and interval checks, then calls the subclass doRefresh under a table
 * lock and records the refresh time on success.
 */
package com.ellefen.cassandracloud.sql;

import java.util.logging.Level;

public abstract class TableCacheBase {

   static final TableCacheBase defaultInstance = new DefaultTableCache();
   static final int STATE_UNSET = 0;
   static final int STATE_LOADED = 1;
   static final int STATE_STALE = 2;
   static final int STATE_REFRESHING = 3;
   static final int STATE_FAILED = 4;
   final Table table;
   protected CacheState cacheState;
   static String revision = "$Revision$";

   TableCacheBase(Table table) {
      this.table = table;
   }

   boolean isCacheEnabled() {
      return this.table.cacheEnabled;
   }

   /**
    * Returns whether the table cache is enabled, whatever the state was.
    */
   boolean markStale() {
      if (this.cacheState != null && this.cacheState.state == STATE_LOADED) {
         // Only a loaded cache is marked stale.
         this.cacheState.state = STATE_STALE;
      }

      return this.table.cacheEnabled;
   }

   public Table getTable() {
      return this.table;
   }

   /**
    * Settings count as present only with a table, a CacheState, a table type other than 1, and a
    * non-zero refresh time, size or state.
    */
   private final boolean hasCacheSettings() {
      if (this.table == null) {
         return false;
      } else if (this.cacheState != null && this.table.getTableType() != 1 && (this.cacheState.lastRefreshTime != 0L || this.cacheState.maxSize != 0L || this.cacheState.state != 0)) {
         return true;
      } else {
         return false;
      }
   }

   CacheState getCacheState() {
      return this.cacheState;
   }

   final void setCacheState(CacheState cacheState) {
      this.cacheState = cacheState;
   }

   /**
    * Casts the reference, so a reference that is not an IndexTableReference throws
    * ClassCastException.
    */
   boolean isSameTable(TableReference reference) {
      if (((IndexTableReference)reference).tableId == this.table.tableId) {
         return true;
      } else {
         return false;
      }
   }

   String getCachedName(TableReference reference) {
      if (((IndexTableReference)reference).tableId == this.table.tableId) {
          return table.getCachedName(reference.getTableInfo().name);
      } else {
         return null;
      }
   }

   /**
    * Example: refresh time 0, size 500, state 1 and interval 60000 give SET TABLE name CACHE NULL
    * '500' 1 INTERVAL 60000.
    */
   String getCacheSql(TableReference reference) {
      if (!this.hasCacheSettings()) {
         return null;
      } else {
         StringBuilder builder = new StringBuilder(128);
         String text = "SET";
         builder.append(text).append(' ');
         text = "TABLE";
         builder.append(text).append(' ');
         builder.append(reference.getTableInfo().name);
         text = "CACHE";
         builder.append(' ').append(text).append(' ');
         // Zero time or size is written as NULL; the numeric state follows, then any refresh interval.
         if (this.cacheState.lastRefreshTime == 0L) {
            builder.append("NULL ");
         } else {
            text = DateTimeUtil.format(this.cacheState.lastRefreshTime);
            builder.append("'").append(text).append("' ");
         }

         if (this.cacheState.maxSize == 0L) {
            builder.append("NULL ");
         } else {
            text = Long.toString(this.cacheState.maxSize);
            builder.append("'").append(text).append("' ");
         }

         builder.append(this.cacheState.state);
         if (this.table.getRefreshInterval() != 0L) {
            builder.append(" INTERVAL ").append(this.table.getRefreshInterval());
         }

         return builder.toString();
      }
   }

   void refresh(EngineSession session, int mode, int options) throws DriverException {
      if (this.table.cacheEnabled == false) {
         return;
      }

      if (this.cacheState == null) {
         this.cacheState = new CacheState();
      }

      boolean checkInterval;
      // Mode 1 runs only for tables with cache mode 2. Modes 0 and 1 apply the interval check, and
      // any other mode forces the refresh.
      if (mode == 1) {
         if (this.table.getCacheMode() != 2) {
            return;
         }

         checkInterval = true;
      } else if (mode == 0) {
         checkInterval = true;
      } else {
         checkInterval = false;
      }

      // A failed cache whose schema definition has refresh mode 1 skips the interval check and
      // retries at once.
      if (this.cacheState.state == STATE_FAILED) {
         if (session.getSchemaObject(this.table.tableId).getDefinition().getRefreshMode() == 1) {
            checkInterval = false;
         }
      }

      // The interval limits only loaded or failed caches: interval 0 never refreshes them, and
      // with 60000 a call 30000 ms after the last refresh returns early.
      if (checkInterval && (this.cacheState.state == STATE_LOADED || this.cacheState.state == STATE_FAILED)) {
         long interval = this.table.getRefreshInterval();
         if (interval == 0L) {
            return;
         }

         if (System.currentTimeMillis() - this.cacheState.lastRefreshTime < interval) {
            return;
         }
      }

      Object lock = session.lockManager.acquire(this.table.getLockKey(), 1);

      try {
         this.doRefresh(session, mode, options);
      } catch (DriverException e) {
         // Error 9088 disables the table cache unless the state is stale. The exception is
         // rethrown either way, and the finally block releases the lock on every path.
         if (e.getErrorCode() == 9088 && this.cacheState.state != STATE_STALE) {
            this.table.cacheEnabled = false;
            com.ellefen.cassandrautil.LogUtil.log(Level.FINER, session.logger, null, "CACHE REFRESH FAILED - DISABLING CACHE ON " + this.table.tableId.getName());
         }

         throw e;
      } finally {
         session.lockManager.release(lock);
      }

      // Reached only when doRefresh returned normally, so a failed refresh leaves lastRefreshTime
      // unchanged.
      this.cacheState.lastRefreshTime = System.currentTimeMillis();
   }

   abstract void doRefresh(EngineSession session, int mode, int options) throws DriverException;

   /**
    * Mutable state shared by the cache methods: maxSize, lastRefreshTime in milliseconds, and
    * state, one of the STATE_ values; a zero time or size is rendered as NULL.
    */
   static class CacheState {
      long maxSize;
      long lastRefreshTime;
      int state;
   }
}
