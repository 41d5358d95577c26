/*
 * Base row iterator for a query range that reads rows from a single navigator in source, keeping
 * the current row and its data for getCurrent and row ids. The bulk-access methods are unsupported
 * and throw error 201.
 */
package com.ellefen.cassandracloud.sql;

public class RangeIterator implements com.ellefen.cassandracloud.sql.navigator.RowIterator {

   RangeIterator() {
   }

   @Override
   public boolean isBeforeFirst() {
      return pendingFirst;
   }

   @Override
   public boolean next() {
      // The first call only clears pendingFirst before reading, while on later calls a null source
      // ends iteration. When no row comes back, rowData keeps its previous value.
      if (pendingFirst) {
         pendingFirst = false;
      } else if (this.source == null) {
         return false;
      }

      this.currentRow = this.source.getNextRow();
      if (this.currentRow == null) {
         return false;
      } else {
         this.rowData = this.currentRow.getData();
         return true;
      }
   }

   @Override
   public Row getCurrentRow() {
      return this.currentRow;
   }

   @Override
   public Object[] getCurrent() {
      return this.rowData;
   }

   @Override
   public Object getCurrent(int columnIndex) {
      return this.rowData == null ? null : this.rowData[columnIndex];
   }

   @Override
   public void setCurrent(Object[] data) {
      this.rowData = data;
   }

   // table id in the high 32 bits, row id in the low bits
   @Override
   public long getRowId() {
      // The two parts are added, so the split holds for row ids in 0 to 2^32-1. Table 3 with row 7
      // gives 12884901888 + 7 = 12884901895, and no current row gives 0.
      return this.currentRow == null ? 0L : ((long) this.rangeDefinition.rangeTable.getId() << 32) + this.currentRow.getId();
   }

   @Override
   public Object getRowIdObject() {
      return this.currentRow == null ? null : com.ellefen.cassandracloud.sql.map.LongKey.valueOf(this.getRowId());
   }

   @Override
   public void remove() {
   }

   @Override
   public void reset() {
      // release() frees the source but keeps the reference; reset() also drops it and re-arms
      // pendingFirst, leaving rowData as it was.
      if (this.source != null) {
         this.source.release();
      }

      this.source = null;
      this.currentRow = null;
      this.pendingFirst = true;
   }

   @Override
   public int getRangePosition() {
      return this.position;
   }

   @Override
   public Row getNextRow() {
      throw com.ellefen.cassandracloud.sql.error.ErrorCheck.runtimeError(201, "RangeVariable");
   }

   @Override
   public boolean hasNext() {
      throw com.ellefen.cassandracloud.sql.error.ErrorCheck.runtimeError(201, "RangeVariable");
   }

   @Override
   public Object[] getNext() {
      throw com.ellefen.cassandracloud.sql.error.ErrorCheck.runtimeError(201, "RangeVariable");
   }

   @Override
   public boolean setRowColumns(boolean[] columns) {
      throw com.ellefen.cassandracloud.sql.error.ErrorCheck.runtimeError(201, "RangeVariable");
   }

   @Override
   public void release() {
      if (this.source != null) {
         this.source.release();
      }

   }

   @Override
   public void close() {
   }

   com.ellefen.cassandracloud.sql.navigator.RowNavigator source;
   EngineSession session;
   int position;
   com.ellefen.cassandracloud.sql.persist.RowStore store;
   Object[] rowData;
   Row currentRow;
   boolean pendingFirst;
   RangeDefinition rangeDefinition;
}
