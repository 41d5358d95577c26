package com.ellefen.cassandracloud.sql;

import java.util.ArrayList;

import com.ellefen.cassandracloud.sql.error.ErrorCheck;
import com.ellefen.cassandracloud.sql.lib.ArrayUtil;

/**
 * Parses statements: queries, and INSERT, UPDATE and DELETE on one table.
 */
public class StatementCompiler extends QueryCompiler
{
    public StatementCompiler(Connection2 session, TableKey tokens, ScanOptions context)
    {
        super(session, tokens, context);
    }

    /**
     * Parses and resolves one statement.
     */
    Statement2 compileStatement(String sql)
    {
        reset(sql);
        advance();

        Statement2 statement;

        if (isWord("INSERT") || isWord("UPDATE") || isWord("DELETE"))
        {
            statement = compileDataChange();
        }
        else
        {
            if (!isWord("SELECT") && !isWord("VALUES") && !isSymbol("("))
            {
                throw unexpected();
            }

            QueryNode query = compileQuery();

            end();
            query.resolve(session);

            statement = new QueryStatement(session, context, query);
        }

        ((StatementBase) statement).sql = sql;

        return statement;
    }

    private void end()
    {
        accept(";");

        if (tokens.type != TableKey.END)
        {
            throw unexpected();
        }
    }

    /**
     * INSERT INTO t [(c, ...)] {VALUES (e, ...), ... | query}, UPDATE t [[AS] a] SET c = e, ...
     * [WHERE c] or DELETE FROM t [[AS] a] [WHERE c].
     */
    private Statement2 compileDataChange()
    {
        int kind = isWord("INSERT") ? 1101 : isWord("UPDATE") ? 1102 : 1103;

        advance();

        if (kind != 1102)
        {
            expect(kind == 1101 ? "INTO" : "FROM");
        }

        TableReference table = tableName();
        String alias = table.getName().name;
        int[] columns = new int[table.getRowWidth()];
        ArrayList<Expression> values = new ArrayList<Expression>();
        ArrayList<Expression[]> rows = new ArrayList<Expression[]>();
        QueryNode query = null;
        Expression where = null;
        RangeDefinition range = null;

        ArrayUtil.fillSequence(columns);

        if (kind == 1101)
        {
            if (accept("("))
            {
                ArrayList<Integer> list = new ArrayList<Integer>();

                do
                {
                    list.add(column(table, name()));
                }
                while (accept(","));

                expect(")");
                columns = list.stream().mapToInt(Integer::intValue).toArray();
            }

            if (accept("VALUES"))
            {
                do
                {
                    ArrayList<Expression> row = new ArrayList<Expression>();

                    expect("(");

                    do
                    {
                        row.add(compileExpression());
                    }
                    while (accept(","));

                    expect(")");
                    rows.add(row.toArray(new Expression[0]));
                }
                while (accept(","));
            }
            else
            {
                query = compileQuery();
            }
        }
        else
        {
            if (accept("AS") || isName())
            {
                alias = name();
            }

            range = range(table, alias);

            if (kind == 1102)
            {
                ArrayList<Integer> list = new ArrayList<Integer>();

                expect("SET");

                do
                {
                    list.add(column(table, name()));
                    expect("=");
                    values.add(compileExpression());
                }
                while (accept(","));

                columns = list.stream().mapToInt(Integer::intValue).toArray();
            }

            if (accept("WHERE"))
            {
                where = compileExpression();
            }
        }

        end();

        TableScan statement = CachedTableScan.create(session, table, range,
            range == null ? new RangeDefinition[0] : new RangeDefinition[] { range }, context,
            where == null, kind);

        statement.columns     = columns;
        statement.values      = values.toArray(new Expression[0]);
        statement.rows        = rows.toArray(new Expression[0][]);
        statement.insertQuery = query;
        statement.where       = where;

        statement.resolve(session);

        return statement;
    }

    private static int column(TableReference table, String name)
    {
        int i = table.findColumn(name);

        if (i < 0)
        {
            throw ErrorCheck.error(421, name);
        }

        return i;
    }

    /**
     * Parses the query of a view as a derived table with the view's name.
     */
    public Column compileTable(Names.ColumnId id, int context)
    {
        return new Column(session.database, id, 8, compileQuery(), null, 0, 0);
    }
}
