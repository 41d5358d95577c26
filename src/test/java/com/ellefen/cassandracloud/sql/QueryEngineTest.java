/*
 * Runs SQL through an EngineSession built over Database.forName("test") with empty properties, so
 * every table comes from a VALUES list rather than from Cassandra. direct() fills the $T, $U, $A
 * and $B placeholders with the inline tables below and sends the statement as an execute-direct
 * request. query() then requires a row-result reply before rows() flattens it. Error cases are
 * checked through the code and SQL state the reply carries, not through exceptions, and other test
 * classes reuse rows() on their own replies.
 */
package com.ellefen.cassandracloud.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Types;

import org.junit.jupiter.api.Test;

import com.ellefen.cassandracloud.sql.error.ErrorCheck;
import com.ellefen.cassandracloud.sql.persist.DatabaseProperties;
import com.ellefen.cassandracloud.sql.result.Result;
import com.ellefen.cassandracloud.sql.types.DataType;

/**
 * Queries over (VALUES ...) tables sent to the engine session as the JDBC layer sends them; each
 * result is compared with rows worked out by hand (rows joined by ';', values by ',').
 */
class QueryEngineTest
{
    /**
     * The ids run from 1 to 4; row 2 has a null v and row 4 a null name, which the NULL ordering
     * and grouping tests rely on.
     */
    static final String T = "(VALUES (1,'alpha',10),(2,'beta',NULL),(3,'gamma',30),(4,NULL,40)) AS t(id,name,v)";

    /**
     * id 3 appears twice, so joins on id give two rows for t.id 3, while ids 2 and 4 have no
     * match.
     */
    static final String U = "(VALUES (1,'x'),(3,'y'),(3,'z'),(5,'w')) AS u(id,tag)";

    /**
     * A holds 1, 2, 2, 3, 3 and B holds 2, 2, 3, 4, so the duplicates make the ALL and DISTINCT
     * forms of the set operations give different results.
     */
    static final String A = "(VALUES 1,2,2,3,3) a(x)", B = "(VALUES 2,2,3,4) b(y)";

    final EngineSession session = new EngineSession(Database.forName("test"), new DatabaseProperties());

    private Result direct(String sql)
    {
        Result request = Result.newExecuteDirectRequest();

        // The placeholders are replaced in the order $T, $U, $A, $B; none of the inserted texts
        // contains a $, so nothing is replaced twice.
        request.setStatement(sql.replace("$T", T).replace("$U", U).replace("$A", A).replace("$B", B),
            0, 0, 0, 0, 0, 2, null, null);

        return session.execute(request);
    }

    private String query(String sql)
    {
        Result reply = direct(sql);

        // Fails with the reply's message unless the reply is of type 3, the type every query here
        // expects.
        assertEquals(3, reply.getType(), reply.getMessage());

        return rows(reply);
    }

    static String rows(Result reply)
    {
        return EngineIT.rows(reply.getNavigator());
    }

    @Test
    void conditionsAndExpressions()
    {
        // AND binds before OR: v > 15 AND NOT id = 4 keeps only id 3, and name = 'alpha' adds id
        // 1.
        assertEquals("1;3", query("SELECT id FROM $T WHERE v > 15 AND NOT id = 4 OR name = 'alpha' ORDER BY id"));
        // id <> id is never true, so only the IN list selects rows.
        assertEquals("2;4", query("SELECT id FROM $T WHERE id IN (2, 4) OR id <> id"));
        // A NULL in a NOT IN list makes the test unknown for every id other than 1, so no row
        // qualifies.
        assertEquals("", query("SELECT id FROM $T WHERE id NOT IN (1, NULL)"));
        assertEquals("1;3", query("SELECT id FROM $T WHERE id IN (SELECT id FROM $U)"));
        assertEquals("2;4", query("SELECT id FROM $T WHERE id NOT IN (SELECT id FROM $U)"));
        assertEquals("2", query("SELECT id FROM $T WHERE v IS NULL"));
        assertEquals("1;2;3", query("SELECT id FROM $T WHERE name IS NOT NULL AND v >= 0 OR v IS NULL"));
        // '_e%' matches beta, whose second letter is e, and 'g%a' matches gamma; the null name
        // matches neither.
        assertEquals("2;3", query("SELECT id FROM $T WHERE name LIKE '_e%' OR name LIKE 'g%a'"));
        // Only id 3 meets id - 1 = 2, giving 3 * 2 + 30 / 10 = 9 and 3 - 30 = -27.
        assertEquals("9,gamma!,-27", query("SELECT id * 2 + v / 10, name || '!', 3 - v FROM $T WHERE id - 1 = 2"));
        assertEquals("1,two,6.0,false,true", query("SELECT 1, 'two', 3.0 * 2, NOT TRUE, DATE '2024-01-02' > DATE '2023-12-31'"));
    }

    @Test
    void joinsAndSubqueries()
    {
        assertEquals("1,x;3,y;3,z", query("SELECT t.id, u.tag FROM $T JOIN $U ON t.id = u.id ORDER BY 1, 2"));
        assertEquals("1,x;2,null;3,y;3,z;4,null", query("SELECT t.id, u.tag FROM $T LEFT JOIN $U ON t.id = u.id ORDER BY 1, 2"));
        assertEquals("2;4", query("SELECT t.id FROM $T LEFT OUTER JOIN $U ON t.id = u.id WHERE u.tag IS NULL"));
        assertEquals("4,1;4,3;4,3;4,5", query("SELECT t.id, u.id FROM $T CROSS JOIN $U WHERE t.id = 4"));
        // The derived sums are 11, 33 and 44; the outer filter drops 11, and descending order
        // gives 44 and then 33.
        assertEquals("44;33", query("SELECT d.s FROM (SELECT id + v AS s FROM $T WHERE v IS NOT NULL) AS d WHERE d.s > 20 ORDER BY s DESC"));
        assertEquals("1,w", query("SELECT id, (SELECT tag FROM $U WHERE id = 5) FROM $T WHERE id = 1"));
        // correlated: the subquery is filled again for each outer row
        assertEquals("1;3", query("SELECT id FROM $T WHERE EXISTS (SELECT 1 FROM $U WHERE u.id = t.id)"));
        // For t.id 3 the condition u.tag <> 'z' leaves the single row y, so the scalar subquery
        // never sees two rows.
        assertEquals("1,x;2,null;3,y;4,null", query("SELECT t.id, (SELECT u.tag FROM $U WHERE u.id = t.id AND u.tag <> 'z') FROM $T ORDER BY 1"));
    }

    @Test
    void orderDistinctAndLimits()
    {
        // Descending with NULLS FIRST puts the null v of id 2 first, then 40, 30 and 10.
        assertEquals("2;4;3;1", query("SELECT id FROM $T ORDER BY v DESC NULLS FIRST"));
        assertEquals("1;3;4;2", query("SELECT id FROM $T ORDER BY v NULLS LAST"));
        // The null name of id 4 comes last in descending order.
        assertEquals("3;2;1;4", query("SELECT id FROM $T ORDER BY name DESC"));
        // v + id is 11, null, 33 and 44 for ids 1 to 4; the null sum sorts first in ascending
        // order, so beta comes first.
        assertEquals("beta;alpha;gamma;null", query("SELECT name FROM $T ORDER BY v + id"));
        assertEquals("1;3;5", query("SELECT DISTINCT id FROM $U ORDER BY id"));
        assertEquals("2;3", query("SELECT id FROM $T ORDER BY id LIMIT 2 OFFSET 1"));
        assertEquals("4", query("SELECT id FROM $T ORDER BY id OFFSET 3"));
    }

    @Test
    void groupsAndAggregates()
    {
        // NULL values are not counted but form a group of their own; an expression is grouped
        assertEquals("false,3,2;true,1,1", query("SELECT name IS NULL, COUNT(*), COUNT(v) FROM $T GROUP BY name IS NULL ORDER BY 1"));
        // The null v forms its own group and sorts before 10; these are the first two groups by v.
        assertEquals("null,1;10,1", query("SELECT v, COUNT(*) FROM $T GROUP BY v ORDER BY v LIMIT 2"));
        // Ids 1, 3, 3 and 5 divided by 2 give the groups 0, 1, 1 and 2, selected as 1, 2 and 3.
        // Their averages are 1, 3 and 5, and y is the smaller of y and z.
        assertEquals("1,1,x;2,3,y;3,5,w", query("SELECT id / 2 + 1, AVG(id), MIN(tag) FROM $U GROUP BY id / 2 ORDER BY 1"));
        // The minimum v, 10, plus 1 gives 11; the ids sum to 10, and times 10 give 100; MIN and
        // MAX of name skip the null.
        assertEquals("4,11,alpha,gamma,100", query("SELECT COUNT(*), 1 + MIN(v), MIN(name), MAX(name), SUM(id) * 10 FROM $T"));
        // No row passes id > 4, yet an aggregate without GROUP BY still returns one row, with a
        // zero count and nulls.
        assertEquals("0,null,null", query("SELECT COUNT(id), SUM(v), MAX(name) FROM $T WHERE id > 4"));
        // With GROUP BY and no input rows there are no groups, and so no rows.
        assertEquals("", query("SELECT id, COUNT(*) FROM $T WHERE id > 4 GROUP BY id"));
        // The average of 10, 30 and 40, less 15, lies between 10 and 30, so ids 3 and 4 qualify.
        assertEquals("3;4", query("SELECT id FROM $T WHERE v >= (SELECT AVG(v) FROM $T) - 15 ORDER BY id"));

        // A non-grouped column beside an aggregate, a column outside the GROUP BY, COUNT(*) in the
        // ORDER BY of a grouped query, and SUM over text each come back as an error reply with the
        // code and state listed below.
        Result[] replies = { direct("SELECT name, COUNT(*) FROM $T"), direct("SELECT id FROM $U GROUP BY tag"),
            direct("SELECT id FROM $U GROUP BY id ORDER BY COUNT(*)"), direct("SELECT SUM(name) FROM $T") };
        String[] expected = { "5515 42803", "5515 42803", "5567 42000", "5506 42804" };

        for (int i = 0; i < replies.length; i++)
        {
            assertEquals(expected[i], replies[i].getErrorCode() + " " + replies[i].getSqlState(), replies[i].getMessage());
        }
    }

    @Test
    void setOperations()
    {
        assertEquals("1;2;3;4", query("SELECT x FROM $A UNION SELECT y FROM $B ORDER BY 1"));
        // UNION ALL keeps all nine values.
        assertEquals("1;2;2;2;2;3;3;3;4", query("SELECT x FROM $A UNION ALL SELECT y FROM $B ORDER BY 1"));
        assertEquals("1", query("SELECT x FROM $A EXCEPT SELECT y FROM $B"));
        // Each 2 in B removes one 2 from A and the 3 removes one 3, leaving 1 and 3.
        assertEquals("1;3", query("SELECT x FROM $A EXCEPT ALL SELECT y FROM $B"));
        assertEquals("2;3", query("SELECT x FROM $A INTERSECT DISTINCT SELECT y FROM $B"));
        // Each value is kept as often as it appears in the operand with fewer copies: two 2s and
        // one 3.
        assertEquals("2;2;3", query("SELECT x FROM $A INTERSECT ALL SELECT y FROM $B"));
        // The ORDER BY names the first branch's column x and applies to the whole union.
        assertEquals("4;3", query("SELECT x FROM $A UNION SELECT y FROM $B ORDER BY x DESC LIMIT 2"));
    }

    @Test
    void prepareExecuteBatchAndClose()
    {
        Result prepare = Result.newPrepareRequest();

        // The rows with a = 1 have b 10, 30 and 20; descending with LIMIT 2 gives 30 and 20.
        prepare.setStatement("SELECT b FROM (VALUES (1,10),(1,30),(1,20),(2,5),(2,7)) AS p(a,b) "
            + "WHERE a = ? ORDER BY b DESC LIMIT 2", 0, 0, 0, 0, 0, 2, null, null);

        Result ack = session.execute(prepare);

        assertEquals(4, ack.getType(), ack.getMessage());
        // A prepared SELECT reports -1 as its statement update count.
        assertEquals(-1, ack.getStatementUpdateCount());
        assertEquals("B", ack.metaData.columnNames[0]);

        DataType[] types = ack.parameterMetaData.getTypes();

        assertEquals(Types.INTEGER, types[0].typeCode);

        Result execute = Result.newExecuteRequest(types, ack.getStatementId());

        execute.setParameters(new Object[] { 1 }, 0, 0, 0, 0);
        // The warning added to the session before the execute comes back chained to that execute's
        // reply.
        session.addWarning(ErrorCheck.error(9088));

        Result reply = session.execute(execute);

        assertEquals("30;20", rows(reply));
        assertEquals(19, reply.getChainedResult().getType());
        assertEquals(9088, reply.getChainedResult().getErrorCode());
        // The string "2" is accepted for the integer parameter and selects b values 7 and 5.
        execute.setParameters(new Object[] { "2" }, 0, 0, 0, 0);
        assertEquals("7;5", rows(session.execute(execute)));

        // a query has no update count: each row of the batch fails with -3 and a chained error
        Result batch = Result.newExecuteRequest(types, ack.getStatementId());

        batch.initBatch();
        batch.addBatch(new Object[] { 1 });
        batch.addBatch(new Object[] { 2 });
        batch.addBatch(new Object[] { 3 });

        Result counts = session.execute(batch);

        assertEquals(5, counts.getType());
        assertEquals("-3;-3;-3", rows(counts));
        assertEquals(5514, counts.getChainedResult().getErrorCode());

        // Closing the statement id releases it, so the next execute with the same id fails with an
        // error code.
        assertEquals(1, session.execute(Result.closeRequest(ack.getStatementId())).getType());

        Result closed = session.execute(execute);

        assertEquals(5511, closed.getErrorCode());
    }

    @Test
    void compiledStatementsTellTheirParts()
    {
        CompoundStatement block = (CompoundStatement) session.compile("BEGIN DECLARE EXIT HANDLER FOR SQLWARNING, NOT FOUND CALL 0; END");

        // The handler's SQL joins its conditions with a comma and no space and ends with the
        // CALL's argument, 0.
        assertEquals("DECLARE EXIT HANDLER FOR SQLWARNING,NOT FOUND 0", block.handlers[0].getSql());

        // the subquery's parameter is the statement's but not its expression's
        CompiledStatement call = session.compile("CALL ? + (SELECT x FROM $A WHERE x = ?)".replace("$A", A));

        assertEquals(2, call.parameters.length);
        // Only x, inside the subquery, is a column reference.
        assertEquals(1, call.getReferencedColumns(session).length);
    }

    @Test
    void errorsComeBackAsResults()
    {
        Result[] replies = { direct("SELEC 1"), direct("SELECT nope FROM $T"), direct("SELECT 1 / 0"),
            direct("SELECT (SELECT id FROM $U) FROM $T"), direct("SELECT id FROM $T JOIN $U ON 1 = 1"),
            direct("SELECT x FROM $A UNION SELECT y, y FROM $B") };
        // Each code and SQL state pairs with the request at the same position; the reply's message
        // is shown if they differ.
        String[] expected = { "5501 42601", "421 42S22", "5508 22012", "3201 21000", "5505 42702", "5512 42000" };

        for (int i = 0; i < replies.length; i++)
        {
            assertEquals(2, replies[i].getType());
            assertEquals(expected[i], replies[i].getErrorCode() + " " + replies[i].getSqlState(),
                replies[i].getMessage());
        }
    }

    @Test
    void joinedRangesWalkAgainAfterReset()
    {
        // A cross join of T and U, each with four rows, walks 4 × 4 = 16 combinations.
        QuerySpec query = (QuerySpec) session.compile("SELECT t.id, u.tag FROM " + T + " CROSS JOIN " + U).rootNode;
        IndexRangeIterator[] ranges = new IndexRangeIterator[query.ranges.length];

        for (int i = 0; i < ranges.length; i++)
        {
            // Each range is loaded before an iterator is made over it.
            query.ranges[i].load(session);
            ranges[i] = new IndexRangeIterator(session, query.ranges[i]);
        }

        ChainedRangeIterator chain = new ChainedRangeIterator(ranges);

        for (int walk = 0; walk < 2; walk++)
        {
            int rows = 0;

            while (chain.next())
            {
                rows++;
            }

            assertEquals(16, rows);
            // After reset the chain must yield all 16 rows again; the second pass checks that the
            // inner ranges restart as well.
            chain.reset();
        }
    }
}
