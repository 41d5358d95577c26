/*
 * Chooses the table scan for a query range: references that report an index table get a scan whose
 * row application is handed to that index table reference, and all others get a plain TableScan.
 */
package com.ellefen.cassandracloud.sql;

public class CachedTableScan extends TableScan {

   static TableScan create(EngineSession session, TableReference reference, RangeDefinition range, RangeDefinition[] ranges, QueryCompiler.CompileContext options, boolean option, int kind) {
      TableScan scan;
      if (reference.isIndexTable()) {
         scan = new CachedTableScan(session, reference, range, ranges, options, option, kind);
      } else {
         scan = new TableScan(session, reference, range, ranges, options, option, kind);
      }

      return scan;
   }

   CachedTableScan(EngineSession session, TableReference reference, RangeDefinition range, RangeDefinition[] ranges, QueryCompiler.CompileContext options, boolean option, int kind) {
      super(session, reference, range, ranges, options, option, kind);
      // The cast requires the reference to be an IndexTableReference; create only calls this
      // constructor when isIndexTable() is true.
      this.indexedTarget = (IndexTableReference)reference;
   }

   @Override
   final int applyRows(EngineSession session, TableReference reference, com.ellefen.cassandracloud.sql.navigator.RowSetNavigator navigator) {
      return this.indexedTarget.applyRows(session, navigator);
   }

   private final IndexTableReference indexedTarget;
}
