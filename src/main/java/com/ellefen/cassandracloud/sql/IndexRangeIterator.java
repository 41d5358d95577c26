/*
 * Iterates the rows of one query range through its table's indexes, trying a list of sub-ranges
 * one after another and returning only rows that pass the range's conditions. The constructor
 * picks that list. openCurrentIterator then positions an index navigator for the current
 * sub-range, either at one end or by seeking with keys built in materializeRow. advanceToMatch
 * pulls rows and applies the terminal, end, where, join and exclude conditions. needsFinalCheck
 * lets one row of empty data come back when the last sub-range matched nothing and the join
 * condition still holds.
 */
package com.ellefen.cassandracloud.sql;

import java.util.logging.Level;

public class IndexRangeIterator extends RangeIterator {

   IndexRangeIterator() {
   }

   IndexRangeIterator(EngineSession session, RangeDefinition rangeDefinition) {
      super.position = rangeDefinition.rangePosition;
      super.store = rangeDefinition.rangeTable.getRowStore(session);
      super.session = session;
      super.rangeDefinition = rangeDefinition;
      super.rowData = rangeDefinition.emptyData;
      super.pendingFirst = true;
      // rangeFilters serves the join non-index test and the final check, and rangeDefs serves the
      // where non-index test; both stay fixed while subRanges may be switched below.
      this.rangeFilters = rangeDefinition.joinConditions;
      this.rangeDefs = rangeDefinition.whereConditions;
      if (rangeDefinition.tracksRowIds) {
         this.rowIdSet = new com.ellefen.cassandracloud.sql.lib.LongSet();
      }

      // subRanges starts as the very same array as whereConditions, so replacing its first entry
      // below also changes whereConditions and rangeDefs.
      this.subRanges = rangeDefinition.whereConditions;
      if (rangeDefinition.isColumnSpec()) {
         ColumnSpec columnSpec = (ColumnSpec)rangeDefinition;
         // Applies only to a derived-table column spec whose join and extra conditions hold no
         // subquery. An index whose column list equals columnIndexes in length and order gets a
         // new RowRange keyed on keyExpressions. That range replaces the first sub-range and
         // inherits its non-index condition.
         if (null != columnSpec.columnIndexes && columnSpec.rangeTable instanceof DerivedTable && !this.containsSubquery(rangeDefinition.joinConditions[0].nonIndexCondition) && !this.containsSubquery(rangeDefinition.extraCondition) && null != rangeDefinition.rangeTable.indexes) {
            com.ellefen.cassandracloud.sql.index.Index[] indexes = rangeDefinition.rangeTable.indexes;

            for(int i = 0; i < indexes.length; ++i) {
               int[] indexColumns = indexes[i].getColumns();
               if (columnSpec.columnIndexes.length == indexColumns.length) {
                  boolean matches = true;

                  for(int j = 0; j < indexColumns.length && matches; ++j) {
                     if (columnSpec.columnIndexes[j] != indexColumns[j]) {
                        matches = false;
                     }
                  }

                  if (matches) {
                     RowRange range = new RowRange(rangeDefinition, true);
                     range.addIndexCondition(columnSpec.keyExpressions, indexes[i], indexColumns.length);

                     for(int j = 1; j < columnSpec.keyExpressions.length; ++j) {
                        range.addCondition(columnSpec.keyExpressions[j]);
                     }

                     range.nonIndexCondition = this.subRanges[0].nonIndexCondition;
                     this.subRanges[0] = range;
                  }
               }
            }
         }
      }

      // An indexed first join condition overrides the choice above, so the join conditions become
      // the sub-ranges.
      if (rangeDefinition.joinConditions[0].hasIndex()) {
         this.subRanges = rangeDefinition.joinConditions;
      }

   }

   /**
    * Depth-first search of the expression tree for a SUBQUERY node; a null expression or null
    * children count as having none.
    */
   private final boolean containsSubquery(Expression expression) {
      if (expression != null) {
         if (expression.opType == Expression.SUBQUERY) {
            return true;
         }

         if (null != expression.children) {
            for(int i = 0; i < expression.children.length; ++i) {
               if (null != expression.children[i] && this.containsSubquery(expression.children[i])) {
                  return true;
               }
            }
         }
      }

      return false;
   }

   @Override
   public boolean isBeforeFirst() {
      return this.pendingFirst;
   }

   @Override
   public boolean next() {
      while(this.rangeIndex < this.subRanges.length) {
         if (this.pendingFirst) {
            this.pendingFirst = false;
            this.openCurrentIterator();
         }

         if (this.advanceToMatch()) {
            return true;
         }

         // reset() sets rangeIndex back to 0 and sets pendingFirst, so the next index is saved
         // first; the loop then opens that sub-range on its next pass.
         int nextIndex = this.rangeIndex + 1;
         this.reset();
         this.rangeIndex = nextIndex;
      }

      // Leaves the iterator reset at sub-range 0 with pendingFirst true, so a further next()
      // starts the whole scan again.
      this.rangeIndex = 0;
      return false;
   }

   @Override
   public void remove() {
   }

   @Override
   public void reset() {
      if (this.source != null) {
         this.source.release();
      }

      this.source = null;
      this.rowData = this.rangeDefinition.emptyData;
      this.currentRow = null;
      this.pendingFirst = true;
      this.rangeIndex = 0;
   }

   @Override
   public int getRangePosition() {
      return this.rangeDefinition.rangePosition;
   }

   protected void openCurrentIterator() {
      // needsFinalCheck is taken from checkUnmatched only when the first sub-range opens, so it
      // carries across later sub-ranges.
      if (this.rangeIndex == 0) {
         this.needsFinalCheck = this.rangeDefinition.checkUnmatched;
      }

      if (this.subRanges[this.rangeIndex].isFalse) {
         this.source = this.subRanges[this.rangeIndex].index.emptyIterator();
      } else {
         this.rangeDefinition.rangeTable.materialize(this.session);
         // Without index conditions the whole index is walked from its first row, or from its last
         // when reversed. With index conditions the navigator seeks with key values, and a
         // non-join seek drops the final check.
         if (this.subRanges[this.rangeIndex].indexConditions == null) {
            if (this.subRanges[this.rangeIndex].reversed) {
               this.source = this.subRanges[this.rangeIndex].index.lastRow(this.session, this.store, this.rangeDefinition.scanFlags);
            } else {
               this.source = this.subRanges[this.rangeIndex].index.firstRow(this.session, this.store, this.rangeDefinition.scanFlags);
            }
         } else {
            this.materializeRow();
            if (!this.subRanges[this.rangeIndex].isJoin) {
               this.needsFinalCheck = false;
            }
         }
      }
   }

   private final void materializeRow() {
      // argValues is reused across opens and only grown when it is shorter than the sub-range's
      // indexed column count.
      if (this.argValues == null || this.argValues.length < this.subRanges[this.rangeIndex].indexedColumns) {
         this.argValues = new Object[this.subRanges[this.rangeIndex].indexedColumns];
      }

      for(int i = 0; i < this.subRanges[this.rangeIndex].indexedColumns; ++i) {
         int comparison = 0;
         // The last indexed column uses the sub-range's own opType, while earlier columns use
         // their condition's operator.
         int opType = i == this.subRanges[this.rangeIndex].indexedColumns - 1 ? this.subRanges[this.rangeIndex].opType : this.subRanges[this.rangeIndex].indexConditions[i].getOpType();
         switch(opType) {
         case Expression.IS_NULL:
         case Expression.SMALLER:
         case Expression.SMALLER_EQUAL:
            this.argValues[i] = null;
            break;
         default:
            com.ellefen.cassandracloud.sql.types.DataType valueType = this.subRanges[this.rangeIndex].indexConditions[i].getRightNode().getDataType();
            Object value = this.subRanges[this.rangeIndex].indexConditions[i].getRightNode().getValue(this.session);
            com.ellefen.cassandracloud.sql.types.DataType targetType = this.subRanges[this.rangeIndex].indexConditions[i].getLeftNode().getDataType();
            // When the column type and value type differ, checkRange decides first; the value is
            // converted only when it reports 0 and the type codes differ.
            if (targetType != valueType) {
               comparison = targetType.checkRange(value);
               if (comparison == 0 && targetType.typeCode != valueType.typeCode) {
                  value = targetType.convert(this.session, value, valueType);
               }
            }

            // Only the first column reacts to a non-zero checkRange result, using the first
            // condition's operator. A negative result with GREATER, GREATER_EQUAL or NOT_EQUAL, or
            // a positive one with SMALLER, seeks with a null key. Any other pairing gives an empty
            // navigator and returns without seeking.
            if (i == 0) {
               opType = this.subRanges[this.rangeIndex].indexConditions[0].getOpType();
               if (comparison < 0) {
                  switch(opType) {
                  case Expression.GREATER:
                  case Expression.GREATER_EQUAL:
                  case Expression.NOT_EQUAL:
                     value = null;
                     break;
                  default:
                     this.source = this.subRanges[this.rangeIndex].index.emptyIterator();
                     return;
                  }
               } else if (comparison > 0) {
                  switch(opType) {
                  case Expression.SMALLER:
                     value = null;
                     break;
                  default:
                     this.source = this.subRanges[this.rangeIndex].index.emptyIterator();
                     return;
                  }
               }
            }

            this.argValues[i] = value;
         }
      }

      this.source = this.subRanges[this.rangeIndex].index.findFirstRow(this.session, this.store, this.argValues, this.subRanges[this.rangeIndex].indexedColumns, this.rangeDefinition.scanFlags, this.subRanges[this.rangeIndex].opType, this.subRanges[this.rangeIndex].reversed, null);
   }

   /**
    * Returns true with rowData set to the next qualifying row, or false once the sub-range stops;
    * rows are tested in order against the terminal, end, where, join and exclude conditions.
    */
   private final boolean advanceToMatch() {
      boolean found = false;

      while(true) {
         this.currentRow = this.source.getNextRow();
         if (this.currentRow == null) {
            this.source.release();
            this.currentRow = null;
            this.rowData = this.rangeDefinition.emptyData;
            // Only on the last sub-range with no match yet, the join non-index condition is tested
            // against the empty data row; passing lets next() return one row of empty data.
            if (this.needsFinalCheck && this.rangeIndex == this.subRanges.length - 1) {
               found = this.rangeFilters[this.rangeIndex].nonIndexCondition == null || this.rangeFilters[this.rangeIndex].nonIndexCondition.testCondition(this.session);
               this.needsFinalCheck = false;
            }

            return found;
         }

         this.rowData = this.currentRow.getData();
         // A failing terminal condition ends this sub-range at once, even if later rows exist.
         if (this.subRanges[this.rangeIndex].terminalCondition != null && !this.subRanges[this.rangeIndex].terminalCondition.testCondition(this.session)) {
            this.source.release();
            this.currentRow = null;
            this.rowData = this.rangeDefinition.emptyData;
            break;
         }

         if (this.subRanges[this.rangeIndex].endCondition == null || this.subRanges[this.rangeIndex].endCondition.testCondition(this.session)) {
            if (this.rangeDefs[this.rangeIndex].nonIndexCondition != null && !this.rangeDefs[this.rangeIndex].nonIndexCondition.testCondition(this.session)) {
               if (this.session.logger.isLoggable(Level.FINEST)) {
                  this.session.logger.logp(Level.FINEST, this.session.logger.getName(), "RangeIteratorMain.findNext", "HSQL layer discarding row due to condition check");
               }
               continue;
            }

            // A row that fails only the join condition is skipped, yet its id is tracked and it
            // clears needsFinalCheck, so no empty row follows.
            if (this.rangeFilters[this.rangeIndex].nonIndexCondition != null && !this.rangeFilters[this.rangeIndex].nonIndexCondition.testCondition(this.session)) {
               this.needsFinalCheck = false;
               this.trackRowId();
               continue;
            }

            Expression excludeCondition = this.subRanges[this.rangeIndex].excludeCondition;
            if (excludeCondition != null && excludeCondition.testCondition(this.session)) {
               continue;
            }

            this.trackRowId();
            this.needsFinalCheck = false;
            found = true;
            break;
         }

         // A failing end condition also ends the sub-range, and for non-join ranges it clears the
         // final check as well.
         if (!this.subRanges[this.rangeIndex].isJoin) {
            this.needsFinalCheck = false;
         }

         this.source.release();
         this.currentRow = null;
         this.rowData = this.rangeDefinition.emptyData;
         break;
      }

      if (this.needsFinalCheck && this.rangeIndex == this.subRanges.length - 1) {
         found = this.rangeFilters[this.rangeIndex].nonIndexCondition == null || this.rangeFilters[this.rangeIndex].nonIndexCondition.testCondition(this.session);
         this.needsFinalCheck = false;
      }

      return found;
   }

   private final void trackRowId() {
      if (this.rangeDefinition.tracksRowIds) {
         this.rowIdSet.add(this.currentRow.getId());
      }

   }

   RowRange[] subRanges;
   RowRange[] rangeFilters;
   RowRange[] rangeDefs;
   int rangeIndex = 0;
   Object[] argValues = null;
   com.ellefen.cassandracloud.sql.lib.LongSet rowIdSet;
   boolean needsFinalCheck;
   boolean pendingFlag;
}
