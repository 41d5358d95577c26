/*
 * Holds a DECLARE HANDLER statement: the handler kind, the SQLSTATE codes or condition types it
 * catches, and an optional body statement. matchesSqlState decides whether a raised state is
 * caught, resolve and execute pass through to the body, and getSql rebuilds the declaration text.
 */
package com.ellefen.cassandracloud.sql;

public class DeclareHandlerStatement extends StatementBase {

   DeclareHandlerStatement(int handlerKind) {
      super(1212, 2007);
      this.handlerKind = handlerKind;
   }

   /**
    * Raises error 5604 when the add reports false or when any condition type is already recorded;
    * the check runs after the add.
    */
   public void addSqlState(String sqlState) {
      if (!(this.sqlStateCodes.add(sqlState) & this.conditionTypes.isEmpty())) {
         throw com.ellefen.cassandracloud.sql.error.ErrorCheck.error(5604);
      }
   }

   /**
    * Mirror rule of addSqlState: error 5604 when the add reports false or when any SQLSTATE code
    * is already recorded.
    */
   public void addConditionType(int conditionType) {
      if (!(this.conditionTypes.add(conditionType) & this.sqlStateCodes.isEmpty())) {
         throw com.ellefen.cassandracloud.sql.error.ErrorCheck.error(5604);
      }
   }

   public void setHandlerBody(StatementBase handlerBody) {
      this.handlerBody = handlerBody;
   }

   public boolean hasConditionType(int conditionType) {
      return this.conditionTypes.contains(conditionType);
   }

   /**
    * Checks the full code, then its two-character class, then falls back to the condition types:
    * class 01 needs KIND_WARNING, class 02 needs KIND_NOT_FOUND, and every other class needs
    * KIND_EXCEPTION. For example, 22012 with only SQLEXCEPTION registered is caught at the last
    * step. A code shorter than two characters makes substring throw.
    */
   public boolean matchesSqlState(String sqlState) {
      if (this.sqlStateCodes.contains(sqlState)) {
         return true;
      } else {
         String sqlClass = sqlState.substring(0, 2);
         if (this.sqlStateCodes.contains(sqlClass)) {
            return true;
         } else if (sqlClass.equals("01")) {
            return this.conditionTypes.contains(KIND_WARNING);
         } else {
            return sqlClass.equals("02") ? this.conditionTypes.contains(KIND_NOT_FOUND) : this.conditionTypes.contains(KIND_EXCEPTION);
         }
      }
   }

   public int[] getConditionTypes() {
      return this.conditionTypes.toArray();
   }

   public String[] getSqlStates() {
      String[] states = new String[this.sqlStateCodes.size()];
      this.sqlStateCodes.toArray(states);
      return states;
   }

   @Override
   public void resolve(EngineSession session) {
      // Copies the body's read and write table names after resolving it; without a body they keep
      // their inherited values.
      if (this.handlerBody != null) {
         this.handlerBody.resolve(session);
         this.readTableNames = this.handlerBody.getReadTableNames();
         this.writeTableNames = this.handlerBody.getWriteTableNames();
      }

   }

   @Override
   public com.ellefen.cassandracloud.sql.result.Result execute(EngineSession session) {
      return this.handlerBody != null ? this.handlerBody.execute(session) : com.ellefen.cassandracloud.sql.result.Result.EMPTY;
   }

   @Override
   public String getDescription(EngineSession session) {
      return "";
   }

   @Override
   public com.ellefen.cassandracloud.sql.lib.OrderedSet getReferences() {
      return this.handlerBody == null ? new com.ellefen.cassandracloud.sql.lib.OrderedSet() : this.handlerBody.getReferences();
   }

   @Override
   public String getSql() {
      StringBuffer buffer = new StringBuffer(64);
      // Any kind other than KIND_CONTINUE or KIND_EXIT prints as UNDO. A KIND_EXIT handler for
      // code 22012 renders as DECLARE EXIT HANDLER FOR SQLSTATE '22012', followed by the body's
      // SQL.
      String kind = this.handlerKind == KIND_CONTINUE ? "CONTINUE" : (this.handlerKind == KIND_EXIT ? "EXIT" : "UNDO");
      buffer.append("DECLARE").append(' ').append(kind).append(' ');
      buffer.append("HANDLER").append(' ').append("FOR");
      buffer.append(' ');

      int i;
      for(i = 0; i < this.sqlStateCodes.size(); ++i) {
         if (i > 0) {
            buffer.append(',');
         }

         buffer.append("SQLSTATE").append(' ');
         buffer.append('\'').append(this.sqlStateCodes.get(i)).append('\'');
      }

      for(i = 0; i < this.conditionTypes.size(); ++i) {
         if (i > 0) {
            buffer.append(',');
         }

         // A condition type outside the three listed kinds appends nothing except its separating
         // comma.
         switch(this.conditionTypes.get(i)) {
         case KIND_EXCEPTION:
            buffer.append("SQLEXCEPTION");
            break;
         case KIND_WARNING:
            buffer.append("SQLWARNING");
            break;
         case KIND_NOT_FOUND:
            buffer.append("NOT").append(' ').append("FOUND");
         }
      }

      if (this.handlerBody != null) {
         buffer.append(' ').append(this.handlerBody.getSql());
      }

      return buffer.toString();
   }

   @Override
   public boolean requiresLock() {
      return false;
   }

   @Override
   public boolean changesCatalog() {
      return false;
   }

   public static final int KIND_NONE = 0;
   public static final int KIND_EXCEPTION = 1;
   public static final int KIND_WARNING = 2;
   public static final int KIND_NOT_FOUND = 3;
   public static final int KIND_ALL = 4;
   public static final int KIND_CONTINUE = 5;
   public static final int KIND_EXIT = 6;
   public static final int KIND_UNDO = 7;
   public final int handlerKind;
   com.ellefen.cassandracloud.sql.lib.IntSet conditionTypes = new com.ellefen.cassandracloud.sql.lib.IntSet();
   com.ellefen.cassandracloud.sql.lib.OrderedSet sqlStateCodes = new com.ellefen.cassandracloud.sql.lib.OrderedSet();
   StatementBase handlerBody;
   public static final DeclareHandlerStatement[] NO_HANDLERS = new DeclareHandlerStatement[0];
}
