/*
 * Combines several index range iterators into one nested-loop iteration. Each successful advance
 * of an outer range moves inward to the next range, and only a row from the last range is
 * returned. An exhausted range is reset and control backtracks outward, so the iteration ends when
 * the first range runs out.
 */
package com.ellefen.cassandracloud.sql;

public class ChainedRangeIterator extends RangeIterator {

   public ChainedRangeIterator(IndexRangeIterator[] ranges) {
      this.currentIndex = 0;
      this.ranges = ranges;
      this.pendingFirst = true;
   }

   @Override
   public boolean isBeforeFirst() {
      return this.pendingFirst;
   }

   @Override
   public boolean next() {
      // After a hit, currentIndex stays on the last range, so the next call advances that range
      // first. Iteration ends with it at -1, and later calls return false until reset() sets it
      // back to 0.
      while(this.currentIndex >= 0) {
         IndexRangeIterator range = this.ranges[this.currentIndex];
         if (range.next()) {
            if (this.currentIndex < this.ranges.length - 1) {
               ++this.currentIndex;
               continue;
            } else {
               this.currentRow = this.ranges[this.currentIndex].currentRow;
               this.rowData = this.ranges[this.currentIndex].getCurrent();
               return true;
            }
         } else {
            range.reset();
            --this.currentIndex;
         }
      }

      this.rowData = this.ranges[this.ranges.length - 1].rangeDefinition.emptyData;
      this.currentRow = null;

      for(int i = 0; i < this.ranges.length; ++i) {
         this.ranges[i].reset();
      }

      return false;
   }

   @Override
   public void remove() {
   }

   @Override
   public void release() {
      if (this.source != null) {
         this.source.release();
      }

      for(int i = 0; i < this.ranges.length; ++i) {
         this.ranges[i].reset();
      }

   }

   @Override
   public void reset() {
      super.reset();
      this.currentIndex = 0;

      for(int i = 0; i < this.ranges.length; ++i) {
         this.ranges[i].reset();
      }

   }

   @Override
   public int getRangePosition() {
      return 0;
   }

   IndexRangeIterator[] ranges;
   int currentIndex = 0;
}
