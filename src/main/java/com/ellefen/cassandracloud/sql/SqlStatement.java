/*
 * Wraps a single expression as an executable statement for types 58 and 1211. execute evaluates
 * the expression and, for data results, attaches a row navigator over the returned rows. Errors of
 * any kind come back as error results tagged with the statement group and type.
 */
package com.ellefen.cassandracloud.sql;

public class SqlStatement extends CompiledStatement {

   SqlStatement(EngineSession session, QueryCompiler.CompileContext options, int type, Expression expression) {
      super(type, 2007, null);
      // Any other type is rejected with runtime error 201; the accepted ones are marked not logged
      // before compile options and database objects are set.
      switch(type) {
      case 58:
      case 1211:
         this.isLogged = false;
         this.expression = expression;
         this.setCompileOptions(session, options);
         this.setDatabaseObjects(session);
         return;
      default:
         throw com.ellefen.cassandracloud.sql.error.ErrorCheck.runtimeError(201, "");
      }
   }

   @Override
   public String getSql() {
      StringBuffer buffer = new StringBuffer();
      // Type 58 returns the stored SQL text, type 1211 falls through to return the expression's
      // SQL, and any other type yields an empty string.
      switch(this.type) {
      case 58:
         return this.sql;
      case 1211:
         buffer.append(this.expression.getSql());
      default:
         return buffer.toString();
      }
   }

   @Override
   final ColumnValue[] getReferencedColumns(EngineSession session) {
      com.ellefen.cassandracloud.sql.lib.OrderedSet columnSet = null;
      if (this.expression != null) {
         // Every collected column has its value cleared before the array is returned; no
         // expression or an empty set gives ColumnValue.EMPTY_ARRAY.
         columnSet = this.expression.collectObjects(columnSet);
      }

      if (columnSet != null && columnSet.size() != 0) {
         ColumnValue[] columns = new ColumnValue[columnSet.size()];
         columnSet.toArray(columns);

         for(int i = 0; i < columns.length; ++i) {
            columns[i].clearValue();
         }

         return columns;
      } else {
         return ColumnValue.EMPTY_ARRAY;
      }
   }

   /**
    * With indent 2 the result is a newline, two spaces and STATEMENT.
    */
   protected String formatStatement(EngineSession session, int indent) {
      StringBuffer buffer = new StringBuffer();
      buffer.append('\n');

      for(int i = 0; i < indent; ++i) {
         buffer.append(' ');
      }

      String text = "STATEMENT";
      buffer.append(text);
      return buffer.toString();
   }

   @Override
   public com.ellefen.cassandracloud.sql.result.Result execute(EngineSession session) {
      com.ellefen.cassandracloud.sql.result.Result result;
      // Catching Throwable here also turns failures in parameter preparation into an error result,
      // so execute itself does not throw for them.
      try {
         if (this.parameters.length > 0) {
            this.prepareParameters(session);
         }

         result = this.getResult(session);
      } catch (Throwable e) {
         result = com.ellefen.cassandracloud.sql.result.Result.newErrorResult(e, null);
      }

      if (result.isError()) {
         result.getException().setStatementType(this.group, this.type);
      }

      return result;
   }

   @Override
   final com.ellefen.cassandracloud.sql.result.Result getResult(EngineSession session) {
      switch(this.type) {
      case 58:
      case 1211:
         com.ellefen.cassandracloud.sql.result.Result result = this.expression.getResult(session);
         if (result.isData()) {
            result.setNavigator(new com.ellefen.cassandracloud.sql.navigator.ResultRowNavigator(session, result.getRowData()));
         }

         return result;
      default:
         throw com.ellefen.cassandracloud.sql.error.ErrorCheck.runtimeError(201, "");
      }
   }

   @Override
   public void resolve(EngineSession session) {
   }

   @Override
   final String describe(EngineSession session) throws Exception {
      return this.getSql();
   }

   @Override
   final void collectTableNamesForRead(com.ellefen.cassandracloud.sql.lib.OrderedSet set) {
      // Read names come from parameter value expressions and from each subquery name; writes add
      // nothing.
      for(int i = 0; i < this.parameters.length; ++i) {
         if (this.parameters[i].valueExpression != null) {
            this.parameters[i].valueExpression.collectObjects(set);
         }
      }

      for(int i = 0; i < this.subqueries.length; ++i) {
         set.addAll(this.subqueries[i].getName());
      }

   }

   @Override
   final void collectTableNamesForWrite(com.ellefen.cassandracloud.sql.lib.OrderedSet set) {
   }

   Expression expression;
}
