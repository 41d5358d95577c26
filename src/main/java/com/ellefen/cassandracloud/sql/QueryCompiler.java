/*
 * Parses SQL text into QueryNode and Expression trees by recursive descent over a Tokenizer, with
 * one method per grammar level from whole queries down to primaries, each taking tokens through
 * accept and expect. The shared CompileContext collects what the statement needs later: the
 * parameter slots in order of appearance, every derived table made for subqueries, VALUES rows and
 * views, and the range numbers handed out by nextRange. Expressions leave here unbound; during
 * resolve, CompileContext keeps a stack of FROM scopes that resolveTable and resolveColumn use to
 * bind each column to the innermost range that has it.
 */
package com.ellefen.cassandracloud.sql;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;

import com.ellefen.cassandracloud.sql.error.ErrorCheck;
import com.ellefen.cassandracloud.sql.types.DataType;
import com.ellefen.cassandracloud.sql.types.TypeFactory;

/**
 * Parses queries and expressions from the tokens of a Tokenizer. Column
 * references stay unbound until the query is resolved.
 */
public class QueryCompiler
{
    /**
     * A bare name that is one of these words is never taken as a name, so a following keyword is
     * not read as an alias; quoted names are not checked against the list.
     */
    private static final List<String> RESERVED = Arrays.asList("SELECT", "FROM", "WHERE", "JOIN",
        "INNER", "LEFT", "OUTER", "CROSS", "ON", "ORDER", "BY", "LIMIT", "OFFSET", "UNION",
        "EXCEPT", "INTERSECT", "GROUP", "HAVING", "AS", "AND", "OR", "NOT", "IN", "IS", "LIKE",
        "ASC", "DESC", "NULLS", "VALUES", "SET", "INTO");

    final EngineSession session;

    final Tokenizer tokens;

    public CompileContext context;

    QueryCompiler(EngineSession session, Tokenizer tokens, CompileContext context)
    {
        this.session = session;
        this.tokens  = tokens;
        this.context = context;
    }

    public void reset(String sql)
    {
        tokens.reset(sql);
    }

    public void advance()
    {
        tokens.advance();
    }

    final boolean isWord(String word)
    {
        // Only NAME tokens match, so a quoted identifier spelled like a keyword is not taken as
        // that keyword.
        return tokens.type == Tokenizer.NAME && word.equals(tokens.word);
    }

    final boolean isSymbol(String symbol)
    {
        return tokens.type == Tokenizer.SYMBOL && symbol.equals(tokens.text);
    }

    /** Skips the keyword or symbol when it is the current token. */
    final boolean accept(String token)
    {
        // Words and symbols share one check, so accept("(") and accept("SELECT") both work, and
        // nothing is consumed when the token does not match.
        if (isWord(token) || isSymbol(token))
        {
            advance();
            return true;
        }

        return false;
    }

    final void expect(String token)
    {
        if (!accept(token))
        {
            throw unexpected();
        }
    }

    final DriverException unexpected()
    {
        // Running out of input and an unexpected token give different errors, and the second one
        // names the token's text.
        return tokens.type == Tokenizer.END ? ErrorCheck.error(5502)
            : ErrorCheck.error(5501, tokens.text);
    }

    final boolean isName()
    {
        return tokens.type == Tokenizer.QUOTED
            || (tokens.type == Tokenizer.NAME && !RESERVED.contains(tokens.word));
    }

    final String name()
    {
        if (!isName())
        {
            throw unexpected();
        }

        // The text is read before advance replaces the current token.
        String name = tokens.text;

        advance();

        return name;
    }

    /**
     * query: a query term joined by UNION or EXCEPT, with ORDER BY, LIMIT and OFFSET.
     */
    QueryNode compileQuery()
    {
        QueryNode node = compileQueryTerm();

        // Set operators bind left to right, so a UNION b EXCEPT c builds ((a UNION b) EXCEPT c).
        while (isWord("UNION") || isWord("EXCEPT"))
        {
            int op = isWord("UNION") ? SetQueryNode.UNION : SetQueryNode.EXCEPT;

            advance();
            // setQuantifier reads ALL or DISTINCT right after the operator, and the tree built so
            // far becomes the left operand.
            node = new SetQueryNode(op, setQuantifier(), node, compileQueryTerm());
        }

        // ORDER BY, LIMIT and OFFSET are read once, after all set operators, so they apply to the
        // whole combined query.
        if (accept("ORDER"))
        {
            expect("BY");

            ArrayList<OrderByNode> items = new ArrayList<OrderByNode>();

            do
            {
                OrderByNode item = new OrderByNode(compileExpression());

                if (accept("DESC"))
                {
                    item.setDescending();
                }
                else
                {
                    accept("ASC");
                }

                // Nulls are lowest unless NULLS FIRST or LAST says otherwise.
                item.setNullsLast(item.isDescending());

                // DESC alone sorts nulls last, and DESC NULLS FIRST turns that off; after NULLS,
                // any word other than FIRST must be LAST.
                if (accept("NULLS"))
                {
                    item.setNullsLast(!accept("FIRST"));

                    if (item.isNullsLast())
                    {
                        expect("LAST");
                    }
                }

                items.add(item);
            }
            while (accept(","));

            node.orderBy = items.toArray(new OrderByNode[0]);
        }

        if (accept("LIMIT"))
        {
            // The count is read as a primary, so LIMIT 10 and LIMIT ? are accepted but an
            // arithmetic expression is not.
            node.limit = compileCount();
        }

        if (accept("OFFSET"))
        {
            node.offset = compileCount();
        }

        return node;
    }

    /**
     * A row count: a number or an INTEGER parameter.
     */
    private Expression compileCount()
    {
        Expression e = compilePrimary();

        // A parameter here has no operand to take a type from at resolve, so it is typed INTEGER
        // now.
        if (e.opType == Expression.PARAMETER)
        {
            e.dataType = e.parameter.type = TypeFactory.getInstance().get(Types.INTEGER);
        }

        return e;
    }

    private boolean setQuantifier()
    {
        // ALL returns true; DISTINCT or no word returns false.
        if (accept("ALL"))
        {
            return true;
        }

        accept("DISTINCT");

        return false;
    }

    private QueryNode compileQueryTerm()
    {
        QueryNode node = compileQueryPrimary();

        // INTERSECT is parsed one level below UNION and EXCEPT, so it binds tighter: a UNION b
        // INTERSECT c is a UNION (b INTERSECT c).
        while (accept("INTERSECT"))
        {
            node = new SetQueryNode(SetQueryNode.INTERSECT, setQuantifier(), node, compileQueryPrimary());
        }

        return node;
    }

    private QueryNode compileQueryPrimary()
    {
        // A bracketed query starts again at the top level, so it may hold its own set operators
        // and ORDER BY.
        if (accept("("))
        {
            QueryNode node = compileQuery();

            expect(")");

            return node;
        }

        if (isWord("VALUES"))
        {
            // VALUES rows as a query: all the columns of the row table.
            QuerySpec spec = new QuerySpec();

            // The VALUES table is the only range, and a single * column selects all of its
            // columns.
            spec.ranges = new RangeDefinition[] { range(valuesTable(), null) };
            spec.select.add(new Expression(Expression.COLUMN));
            spec.select.get(0).columnRef = new ColumnRef.Name(null, null, "*");

            return spec;
        }

        expect("SELECT");

        QuerySpec spec = new QuerySpec();

        spec.isDistinct = accept("DISTINCT");

        // ALL is only looked for when DISTINCT was not given.
        if (!spec.isDistinct)
        {
            accept("ALL");
        }

        do
        {
            Expression e = compileExpression();

            // A * or t.* item has a null column name and takes no alias.
            if (e.opType == Expression.COLUMN && e.columnRef.name == null)
            {
                // * or t.*, expanded when the query is resolved
            }
            else if (accept("AS") || isName())
            {
                e.alias = name();
            }

            spec.select.add(e);
        }
        while (accept(","));

        if (accept("FROM"))
        {
            compileFrom(spec);
        }

        if (accept("WHERE"))
        {
            spec.where = compileExpression();
        }

        if (accept("GROUP"))
        {
            expect("BY");

            ArrayList<Expression> groupBy = new ArrayList<Expression>();

            do
            {
                groupBy.add(compileExpression());
            }
            while (accept(","));

            spec.groupBy   = groupBy.toArray(new Expression[0]);
            spec.isGrouped = true;
        }

        return spec;
    }

    private void compileFrom(QuerySpec spec)
    {
        ArrayList<RangeDefinition> ranges = new ArrayList<RangeDefinition>();

        ranges.add(compileTableRef());

        while (true)
        {
            // A comma or CROSS JOIN adds a range without a condition. expectJoin returns true so
            // that it can sit in the condition, and CROSS without JOIN is an error.
            if (accept(",") || (accept("CROSS") && expectJoin()))
            {
                ranges.add(compileTableRef());
            }
            else if (isWord("JOIN") || isWord("INNER") || isWord("LEFT"))
            {
                // LEFT [OUTER] JOIN sets checkUnmatched on the range; JOIN and INNER JOIN do not.
                boolean outer = accept("LEFT");

                if (outer)
                {
                    accept("OUTER");
                }
                else
                {
                    accept("INNER");
                }

                expectJoin();

                RangeDefinition range = compileTableRef();

                expect("ON");
                // The ON condition becomes a filter of the joined range itself, not part of WHERE.
                range.whereConditions[0].addFilter(compileExpression());

                range.checkUnmatched = outer;

                ranges.add(range);
            }
            else
            {
                break;
            }
        }

        // Ranges stay in FROM order, the same order in which their range numbers were taken.
        spec.ranges = ranges.toArray(new RangeDefinition[0]);
    }

    private boolean expectJoin()
    {
        expect("JOIN");

        return true;
    }

    /**
     * A table name, a (query) or a (VALUES ...) table, with an alias and, for the last two, a
     * column name list.
     */
    private RangeDefinition compileTableRef()
    {
        TableReference table;

        // A bracket here starts a derived table, either VALUES rows or a subquery.
        if (accept("("))
        {
            if (isWord("VALUES"))
            {
                table = valuesTable();
            }
            else
            {
                table = subqueryTable(compileQuery());
            }

            expect(")");
        }
        else
        {
            table = tableName();

            // A catalog entry that is a derived table goes through view before it is used.
            if (table instanceof DerivedTable)
            {
                table = view((DerivedTable) table);
            }
        }

        // Catalog tables, and derived tables of type 8, take their own name as the default alias;
        // other derived tables have no alias unless one is given.
        String alias = table instanceof DerivedTable && table.type != 8 ? null : table.getName().name;

        if (accept("AS") || isName())
        {
            alias = name();
        }

        RangeDefinition range = range(table, alias);

        // Only derived tables other than type 8 take a column list, as in (VALUES (1, 2)) AS t (x,
        // y).
        if (table instanceof DerivedTable && table.type != 8 && accept("("))
        {
            ArrayList<Names.ObjectName> names = new ArrayList<Names.ObjectName>();

            do
            {
                names.add(new Names.ColumnMapping(name()));
            }
            while (accept(","));

            expect(")");

            range.columnNames = names.toArray(new Names.ObjectName[0]);
        }

        return range;
    }

    /**
     * The table of a view in this statement. A plain view is compiled afresh and resolved now,
     * while the statement is compiled (session.compiler is this compiler), so its ranges are
     * numbered among the statement's; any other view is the catalog's table with its own query.
     * Either is filled again on each run of the statement.
     */
    private DerivedTable view(DerivedTable view)
    {
        // withSnapshot gives the table that this statement uses.
        DerivedTable table = view.withSnapshot(session);

        // Putting it in resolved makes resolveTable skip it later, and subqueries keeps it among
        // the statement's derived tables.
        context.resolved.put(table, table);
        context.subqueries.add(table);

        return table;
    }

    /**
     * [schema.]table: a table of the database's catalog.
     */
    final TableReference tableName()
    {
        // One name is a table, and two names joined by a dot are a schema and a table.
        String schema = null, name = name();

        if (accept("."))
        {
            schema = name;
            name   = name();
        }

        return session.findTable(schema, name);
    }

    /**
     * A range of the table: an adapter table is read through a TableRef.
     */
    final RangeDefinition range(TableReference table, String alias)
    {
        // Each range takes the next number from the context, so the numbers follow parse order
        // across the whole statement, subqueries included.
        return table.isIndexTable() ? new TableRef(table, alias, context.nextRange())
            : new RangeDefinition(table, alias, context.nextRange());
    }

    /**
     * VALUES (row), ... as a table of expression rows (type 9).
     */
    private DerivedTable valuesTable()
    {
        expect("VALUES");

        Expression values = new Expression(Expression.VALUES);
        ArrayList<Expression> rows = new ArrayList<Expression>();

        do
        {
            ArrayList<Expression> row = new ArrayList<Expression>();

            // A row without brackets is a single value, so VALUES 1, 2 makes two one-column rows.
            if (accept("("))
            {
                do
                {
                    row.add(compileExpression());
                }
                while (accept(","));

                expect(")");
            }
            else
            {
                row.add(compileExpression());
            }

            // Each row becomes a ROW node; resolve later checks that all rows have the same
            // length.
            rows.add(new Expression(Expression.ROW, row.toArray(new Expression[0])));
        }
        while (accept(","));

        values.children = rows.toArray(new Expression[0]);

        DerivedTable table = new DerivedTable(session.database, new Names.ObjectName("VALUES", null, null), 9);

        // The table and its VALUES node refer to each other, and resolve treats a VALUES node's
        // table as built from its rows rather than as a subquery.
        table.owner  = values;
        values.table = table;

        context.subqueries.add(table);

        return table;
    }

    private DerivedTable subqueryTable(QueryNode query)
    {
        // Every subquery, wherever it appears, is wrapped in a derived table that is registered
        // with the context.
        DerivedTable table = new DerivedTable(session.database, new Names.ObjectName("SUBQUERY", null, null), 2,
            query, null, 0, 0);

        context.subqueries.add(table);

        return table;
    }

    /**
     * expression: OR of ANDs of [NOT] predicates.
     */
    Expression compileExpression()
    {
        Expression e = compileAnd();

        // OR is parsed loosest and left to right, so a OR b OR c gives ((a OR b) OR c).
        while (accept("OR"))
        {
            e = new Expression(Expression.OR, e, compileAnd());
        }

        return e;
    }

    private Expression compileAnd()
    {
        Expression e = compileNot();

        while (accept("AND"))
        {
            // AND binds tighter than OR, so a OR b AND c is a OR (b AND c).
            e = Expression.and(e, compileNot());
        }

        return e;
    }

    private Expression compileNot()
    {
        if (accept("NOT"))
        {
            // NOT calls itself, so NOT NOT a nests two NOT nodes.
            return new Expression(Expression.NOT, compileNot());
        }

        if (accept("EXISTS"))
        {
            Expression e = new Expression(Expression.EXISTS);

            expect("(");
            e.table = subqueryTable(compileQuery());
            expect(")");

            return e;
        }

        Expression a = compileAdditive();

        // Each pair maps a symbol to its comparison opType, and != gives the same node as <>.
        for (String[] op : new String[][] { { "=", "40" }, { "<>", "43" }, { "!=", "43" },
            { "<=", "74" }, { ">=", "42" }, { "<", "48" }, { ">", "41" } })
        {
            if (accept(op[0]))
            {
                return new Expression(Integer.parseInt(op[1]), a, compileAdditive());
            }
        }

        if (accept("IS"))
        {
            // IS NULL and IS NOT NULL take only the left operand as their child.
            boolean not = accept("NOT");

            expect("NULL");

            return new Expression(not ? Expression.IS_NOT_NULL : Expression.IS_NULL, a);
        }

        // A NOT here belongs to NOT LIKE or NOT IN; when neither follows, it is an error.
        boolean not = accept("NOT");
        Expression e;

        if (accept("LIKE"))
        {
            e = new Expression(Expression.LIKE, a, compileAdditive());

            if (accept("ESCAPE"))
            {
                // With ESCAPE, the node gets a third child holding the escape text.
                e.children = new Expression[] { a, e.children[1], compileAdditive() };
            }
        }
        else if (accept("IN"))
        {
            ArrayList<Expression> list = new ArrayList<Expression>();

            list.add(a);
            e = new Expression(Expression.IN);
            expect("(");

            // IN (SELECT ...) or IN (VALUES ...) makes a subquery table and leaves the operand as
            // the only child; otherwise each list item follows the operand.
            if (isWord("SELECT") || isWord("VALUES"))
            {
                e.table = subqueryTable(compileQuery());
            }
            else
            {
                do
                {
                    list.add(compileExpression());
                }
                while (accept(","));
            }

            expect(")");
            e.children = list.toArray(new Expression[0]);
        }
        else if (not)
        {
            throw unexpected();
        }
        else
        {
            return a;
        }

        // NOT LIKE and NOT IN wrap the predicate in a NOT node.
        return not ? new Expression(Expression.NOT, e) : e;
    }

    private Expression compileAdditive()
    {
        Expression e = compileTerm();

        while (true)
        {
            // +, - and || share one level and bind left to right, so a - b + c is (a - b) + c.
            int op = isSymbol("+") ? Expression.ADD : isSymbol("-") ? Expression.SUBTRACT
                : isSymbol("||") ? Expression.CONCAT : 0;

            if (op == 0)
            {
                return e;
            }

            advance();
            e = new Expression(op, e, compileTerm());
        }
    }

    private Expression compileTerm()
    {
        Expression e = compileFactor();

        // * and / are parsed one level below + and -, so they bind tighter.
        while (isSymbol("*") || isSymbol("/"))
        {
            int op = isSymbol("*") ? Expression.MULTIPLY : Expression.DIVIDE;

            advance();
            e = new Expression(op, e, compileFactor());
        }

        return e;
    }

    private Expression compileFactor()
    {
        // Unary minus nests, and a unary plus is dropped.
        if (accept("-"))
        {
            return new Expression(Expression.NEG, compileFactor());
        }

        accept("+");

        return compilePrimary();
    }

    /**
     * A literal, a parameter, a column reference, * or t.*, an aggregate function, a scalar
     * subquery or a bracketed expression.
     */
    Expression compilePrimary()
    {
        Expression e;

        switch (tokens.type)
        {
            case Tokenizer.NUMBER :
                // The token's value object becomes the literal, so typeOf picks the type from its
                // class.
                e = Expression.value(tokens.value);
                break;

            case Tokenizer.STRING :
                e = Expression.value(tokens.text);
                break;

            case Tokenizer.PARAMETER :
                e = new Expression(Expression.PARAMETER);
                // Parameters are named C1, C2 and so on by their position and appended to the
                // context in the same order.
                e.parameter = new ColumnValue(Names.forIndex(context.parameters.size()), null,
                    true, false, null);
                context.parameters.add(e.parameter);
                break;

            case Tokenizer.SYMBOL :
                // A bare * is a column item that stands for every column.
                if (accept("*"))
                {
                    e = new Expression(Expression.COLUMN);
                    e.columnRef = new ColumnRef.Name(null, null, "*");
                    return e;
                }

                // Any other symbol must open a bracket, or expect reports it.
                expect("(");

                if (isWord("SELECT") || isWord("VALUES"))
                {
                    e = new Expression(Expression.SUBQUERY);
                    e.table = subqueryTable(compileQuery());
                }
                else
                {
                    e = compileExpression();
                }

                expect(")");
                return e;

            case Tokenizer.NAME :
                if (isWord("TRUE") || isWord("FALSE") || isWord("NULL"))
                {
                    // TRUE, FALSE and NULL are read as literals, not as column names.
                    e = Expression.value(isWord("NULL") ? null : Boolean.valueOf(isWord("TRUE")));
                    break;
                }
                // fall through
            case Tokenizer.QUOTED :
            {
                // start marks where the reference begins, so that its source text can be kept.
                int start = tokens.start;
                int typeCode = isWord("DATE") ? Types.DATE : isWord("TIME") ? Types.TIME
                    : isWord("TIMESTAMP") ? Types.TIMESTAMP : 0;
                // Only an unquoted name can be an aggregate function, and only when ( follows, so
                // a column named COUNT still works.
                int function = tokens.type == Tokenizer.NAME ? Expression.FUNCTIONS.indexOf(tokens.word) : -1;
                String name = name();
                String table = null;

                if (function >= 0 && accept("("))
                {
                    // COUNT(*), or a function of an expression
                    e = new Expression(Expression.COUNT + function, function == 0 && accept("*")
                        ? new Expression[0] : new Expression[] { compileExpression() });
                    expect(")");
                    return e;
                }

                // A type word followed by a string is a typed literal converted now; otherwise
                // DATE, TIME and TIMESTAMP are ordinary names.
                if (typeCode != 0 && tokens.type == Tokenizer.STRING)
                {
                    // DATE, TIME or TIMESTAMP 'text'
                    DataType type = TypeFactory.getInstance().get(typeCode);

                    e = Expression.value(type.convert(session, tokens.text, null));
                    e.dataType = type;
                    break;
                }

                // Reads table.column or table.*, with one level of qualifier.
                if (accept("."))
                {
                    table = name;

                    if (accept("*"))
                    {
                        e = new Expression(Expression.COLUMN);
                        e.columnRef = new ColumnRef.Name(table, null, table + ".*");
                        return e;
                    }

                    name = name();
                }

                e = new Expression(Expression.COLUMN);
                // The reference keeps its source text, such as t.a, which resolveColumn uses in
                // its errors and toSql prints.
                e.columnRef = new ColumnRef.Name(table, name,
                    tokens.sql.substring(start, tokens.start).trim());
                return e;
            }

            default :
                throw unexpected();
        }

        // Literal cases come here to move past their single token; the cases that have already
        // consumed their tokens return earlier.
        advance();

        return e;
    }

    /**
     * The compile context of a statement: its parameters, its derived tables, the numbering of
     * its ranges, and, while resolving, the stack of FROM scopes from the outermost query in.
     */
    public static class CompileContext
    {
        /**
         * Number of ranges handed out so far, so that each range of the statement gets its own
         * number.
         */
        int rangeCount;

        final ArrayList<ColumnValue> parameters = new ArrayList<ColumnValue>();

        final ArrayList<DerivedTable> subqueries = new ArrayList<DerivedTable>();

        /**
         * Holds one entry per query being resolved, with the innermost last.
         */
        private final ArrayList<RangeDefinition[]> scopes = new ArrayList<RangeDefinition[]>();

        /** The table whose query pushed each scope; null at the top. */
        private final ArrayList<DerivedTable> scopeOwners = new ArrayList<DerivedTable>();

        /**
         * An identity map used as a set, so each table object is resolved once even if it equals
         * another.
         */
        private final IdentityHashMap<DerivedTable, DerivedTable> resolved = new IdentityHashMap<DerivedTable, DerivedTable>();

        /**
         * The derived table whose query is being resolved now; null at the top level.
         */
        private DerivedTable owner;

        int nextRange()
        {
            return rangeCount++;
        }

        void push(RangeDefinition[] ranges)
        {
            scopes.add(ranges);
            // The current owner is stored with each scope so that resolveColumn can find the
            // tables to mark.
            scopeOwners.add(owner);
        }

        void pop()
        {
            // Must mirror push so that scopes and scopeOwners keep the same length.
            scopes.remove(scopes.size() - 1);
            scopeOwners.remove(scopeOwners.size() - 1);
        }

        /**
         * Resolves the query of a derived table once, within the scopes open now.
         */
        void resolveTable(EngineSession session, DerivedTable table)
        {
            // Tables without a source query, and tables already in the map, are skipped; put
            // records the table and reports an earlier entry in one step.
            if (table.source == null || resolved.put(table, table) != null)
            {
                return;
            }

            // The owner is saved and restored in finally, so nested tables and errors leave it as
            // it was.
            DerivedTable saved = owner;

            owner = table;

            try
            {
                table.source.resolve(session);
            }
            finally
            {
                owner = saved;
            }

            // Columns are prepared only after the table's query has resolved.
            table.prepareColumns();
        }

        /**
         * Binds a column reference to the innermost range that has the column. A reference to an
         * outer query marks the subqueries in between as correlated, so they are filled again on
         * each use.
         */
        void resolveColumn(Expression e)
        {
            ColumnRef.Name ref = e.columnRef;

            for (int level = scopes.size() - 1; level >= 0; level--)
            {
                RangeDefinition found = null;
                int index = -1;

                for (RangeDefinition range : scopes.get(level))
                {
                    // A qualified reference searches only the range with that alias, and an
                    // unqualified one searches every range of the level.
                    int i = ref.table == null || ref.table.equals(range.alias)
                        ? range.rangeTable.findColumn(ref.name) : -1;

                    if (i >= 0)
                    {
                        // Two ranges at the same level that both have the column make it
                        // ambiguous, as with a in FROM t, u when t and u both have a.
                        if (found != null)
                        {
                            throw ErrorCheck.error(5505, ref.text);
                        }

                        found = range;
                        index = i;
                    }
                }

                // The innermost level that has the column wins, and outer levels are tried only
                // when it does not.
                if (found != null)
                {
                    e.rangePosition = found.rangePosition;
                    e.columnIndex   = index;
                    e.dataType      = found.rangeTable.getColumn(index).getType();

                    // Each scope opened inside the level where the column was found belongs to a
                    // subquery that now reads an outer row; the top level has no owner to mark.
                    for (int j = level + 1; j < scopes.size(); j++)
                    {
                        if (scopeOwners.get(j) != null)
                        {
                            scopeOwners.get(j).markReferenced();
                        }
                    }

                    return;
                }
            }

            // Reached when no level has the column.
            throw ErrorCheck.error(421, ref.text);
        }
    }
}
