/*
 * Represents SQL expression trees as nodes that the compiler builds, and evaluates them
 * recursively against the current row of each range in the session's context. resolve must run
 * before evaluation, because evaluate reads the rangePosition, columnIndex and dataType that
 * resolve sets. Aggregate nodes do not compute anything in evaluate; they only return the value
 * that accumulate last stored for the group. Arithmetic, comparison and the three-valued AND, OR,
 * NOT, IN and LIKE logic share the static helpers, and most operators give null (unknown) when an
 * operand is null. toSql turns a tree back into SQL text for describe and for error text.
 */
package com.ellefen.cassandracloud.sql;

import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.ellefen.cassandracloud.sql.error.ErrorCheck;
import com.ellefen.cassandracloud.sql.lib.OrderedSet;
import com.ellefen.cassandracloud.sql.navigator.RowNavigator;
import com.ellefen.cassandracloud.sql.persist.Persister;
import com.ellefen.cassandracloud.sql.result.Result;
import com.ellefen.cassandracloud.sql.result.ResultMetaData;
import com.ellefen.cassandracloud.sql.types.DataType;
import com.ellefen.cassandracloud.sql.types.TypeFactory;

/**
 * A node of an SQL expression; opType says which: an operand (1 value, 2 column, 3 parameter),
 * arithmetic (10 to 15), logic and predicates (20 to 26), a table of expression rows (30) and
 * its rows (31), a comparison (40 to 49, 74), a scalar subquery (50), an aggregate function (80
 * to 84) or an ORDER BY item (94). Conditions give Boolean.TRUE, Boolean.FALSE or null for unknown.
 */
public class Expression
{
    /**
     * The codes also serve as indexes into SYMBOLS, so SMALLER_EQUAL at 74 fixes that array's
     * length of 75, and FUNCTIONS relies on COUNT to AVG being consecutive.
     */
    static final int VALUE = 1, COLUMN = 2, PARAMETER = 3, NEG = 10, ADD = 11, SUBTRACT = 12,
        MULTIPLY = 13, DIVIDE = 14, CONCAT = 15, AND = 20, OR = 21, NOT = 22, LIKE = 23, IN = 24,
        EXISTS = 25, VALUES = 30, ROW = 31, EQUAL = 40, GREATER = 41, GREATER_EQUAL = 42,
        NOT_EQUAL = 43, IS_NULL = 47, SMALLER = 48, IS_NOT_NULL = 49, SUBQUERY = 50,
        SMALLER_EQUAL = 74, COUNT = 80, SUM = 81, MIN = 82, MAX = 83, AVG = 84;

    /** The aggregate functions, in the order of their opTypes from COUNT on. */
    static final List<String> FUNCTIONS = Arrays.asList("COUNT", "SUM", "MIN", "MAX", "AVG");

    /**
     * Holds the operator text of the binary nodes that toSql prints in infix form, indexed by
     * opType; slots the static block does not fill stay null.
     */
    private static final String[] SYMBOLS = new String[75];

    static
    {
        // Each entry is the opType digits followed by the operator text, so "15||" gives code 15
        // and text "||".
        String[] s = { "11+", "12-", "13*", "14/", "15||", "20AND", "21OR", "23LIKE", "40=",
            "41>", "42>=", "43<>", "48<", "74<=" };

        for (String e : s)
        {
            // For "20AND", charAt(1) is '0', so i is 2 and slot 20 gets "AND"; a single-digit code
            // would take one character.
            int i = Character.isDigit(e.charAt(1)) ? 2 : 1;

            SYMBOLS[Integer.parseInt(e.substring(0, i))] = e.substring(i);
        }
    }

    /**
     * Holds the operands in order: left then right for binary nodes, the tested value then the
     * list items for IN, the rows for VALUES and the values for ROW. It is null for leaves made
     * with the one-argument constructor.
     */
    public Expression[] children;

    public int opType;

    public Collation collateSpec;

    /**
     * Set by value(), by resolve or directly by the compiler, and null until then; typeParameters
     * reads a null type on a PARAMETER node as still untyped.
     */
    public DataType dataType;

    public ColumnRef.Name columnRef;

    /**
     * The derived table behind a SUBQUERY, EXISTS, IN (subquery) or VALUES node.
     */
    public DerivedTable table;

    /**
     * Column types of a VALUES node, which resolve computes as the common type of each column over
     * all rows.
     */
    public DataType[] types;

    public boolean referenced;

    /**
     * Index of the bound range in the session's rangeIterators; -1 means unbound, which makes
     * resolve ask the context to bind it.
     */
    int rangePosition = -1;

    /**
     * Column within that range's row, set together with rangePosition.
     */
    int columnIndex;

    /**
     * Holds the literal of a VALUE node, and for an aggregate the result so far as written by
     * accumulate.
     */
    Object value;

    /**
     * The parameter slot whose value a PARAMETER node returns; typeParameters writes the slot's
     * type together with dataType.
     */
    ColumnValue parameter;

    /**
     * Alias from the select list, set by the compiler.
     */
    String alias;

    public Expression(int opType)
    {
        this.opType = opType;
    }

    Expression(int opType, Expression... children)
    {
        this.opType   = opType;
        this.children = children;
    }

    /**
     * The type follows the Java class of the value, so an Integer gives INTEGER and null gives the
     * NULL type.
     */
    static Expression value(Object value)
    {
        Expression e = new Expression(VALUE);

        e.value    = value;
        e.dataType = typeOf(value);

        return e;
    }

    static Expression and(Expression a, Expression b)
    {
        return new Expression(AND, a, b);
    }

    public Expression firstChild()
    {
        return children[0];
    }

    public Expression getLeftNode()
    {
        return children[0];
    }

    public Expression getRightNode()
    {
        return children[1];
    }

    public int getOpType()
    {
        return opType;
    }

    public DataType getDataType()
    {
        return dataType;
    }

    /**
     * Whether this is an aggregate function or holds one.
     */
    public boolean isAggregate()
    {
        // Recurses through the whole tree, so SUM(a) + 1 counts as aggregate; leaves with null
        // children end the recursion.
        return opType >= COUNT && opType <= AVG
            || children != null && Arrays.stream(children).anyMatch(Expression::isAggregate);
    }

    /**
     * Binds column references to their ranges and works out the data types; a parameter takes
     * the type of the operand it is compared or combined with.
     */
    public void resolve(EngineSession session, Expression query)
    {
        // The context is taken from the session's current compiler, so resolve can only run while
        // a StatementCompiler is compiling.
        QueryCompiler.CompileContext context = ((StatementCompiler) session.compiler).context;

        // Children are resolved first so that their data types are known when this node derives
        // its own type.
        for (int i = 0; children != null && i < children.length; i++)
        {
            children[i].resolve(session, query);
        }

        // A VALUES node's table is built from the node itself, so only subquery tables are
        // resolved here, once, within the scopes open now.
        if (table != null && opType != VALUES)
        {
            context.resolveTable(session, table);
        }

        switch (opType)
        {
            case COLUMN :
                // A column that is already bound keeps its binding, so resolving a tree twice does
                // not bind it again.
                if (rangePosition < 0)
                {
                    context.resolveColumn(this);
                }
                break;

            case NEG :
                dataType = children[0].dataType;
                break;

            case ADD :
            case SUBTRACT :
            case MULTIPLY :
            case DIVIDE :
                // Typing parameters before commonType lets ? + 1 take INTEGER, while two
                // parameters both become DataType.DEFAULT.
                typeParameters(children[0], children[1]);
                dataType = commonType(children[0].dataType, children[1].dataType);
                // Any non-numeric common type is rejected, for example VARCHAR from mixing a
                // number with text.
                if (!isNumeric(dataType))
                {
                    throw ErrorCheck.error(5506);
                }
                break;

            case CONCAT :
                // The result type is set first so that each untyped parameter operand takes
                // VARCHAR from this node.
                dataType = TypeFactory.getInstance().get(Types.VARCHAR);
                typeParameters(this, children[0]);
                typeParameters(this, children[1]);
                break;

            case IN :
                if (table != null)
                {
                    // The subquery rows are probed through an index over all their columns.
                    TableUtil.initRowSet(table, true, false);

                    // A bare VALUE node carrying the subquery's first column type lets the tested
                    // value's parameter take that type.
                    Expression first = new Expression(VALUE);

                    first.dataType = table.getColumn(0).getType();
                    typeParameters(children[0], first);
                }
                // From index 1 on, each list item and the tested value give their types to
                // whichever of them is an untyped parameter.
                for (int i = 1; i < children.length; i++)
                {
                    typeParameters(children[0], children[i]);
                }
                dataType = TypeFactory.getInstance().get(Types.BOOLEAN);
                break;

            case LIKE :
            case EQUAL :
            case GREATER :
            case GREATER_EQUAL :
            case NOT_EQUAL :
            case SMALLER :
            case SMALLER_EQUAL :
                // Only binary comparisons and LIKE have two operands to type against each other;
                // they then fall through to take the BOOLEAN type.
                typeParameters(children[0], children[1]);
                // fall through
            case AND :
            case OR :
            case NOT :
            case EXISTS :
            case IS_NULL :
            case IS_NOT_NULL :
                dataType = TypeFactory.getInstance().get(Types.BOOLEAN);
                break;

            case SUBQUERY :
                // A scalar subquery has the type of its first column.
                dataType = table.getColumn(0).getType();
                break;

            case COUNT :
                // COUNT gets the type code that typeOf gives Long values, which matches the Long
                // count that accumulate stores.
                dataType = TypeFactory.getInstance().get(25);
                break;

            case SUM :
            case AVG :
            {
                // the sum of whole numbers is a BIGINT, their average a DECIMAL
                int rank = children[0].dataType == null ? 0 : numericRank(children[0].dataType.typeCode);

                // An untyped argument counts as rank 0 and is rejected. SUM over INTEGER (rank 1)
                // gets code 25, AVG over INTEGER gets DECIMAL, SUM over DECIMAL stays DECIMAL, and
                // any floating type gives DOUBLE.
                if (rank == 0)
                {
                    throw ErrorCheck.error(5506);
                }
                dataType = TypeFactory.getInstance().get(rank == 4 ? Types.DOUBLE
                    : opType == SUM && rank < 3 ? 25 : Types.DECIMAL);
                break;
            }

            case MIN :
            case MAX :
                // MIN and MAX keep the argument's type, since they return one of its values.
                dataType = children[0].dataType;
                break;

            case VALUES :
                // The first row fixes the column count, and each other row must match it.
                types = new DataType[children[0].children.length];
                for (Expression row : children)
                {
                    if (row.children.length != types.length)
                    {
                        throw ErrorCheck.error(5564);
                    }
                    for (int i = 0; i < types.length; i++)
                    {
                        // commonType with a null first argument returns the row's type, so the
                        // first row seeds each column.
                        types[i] = commonType(types[i], row.children[i].dataType);
                    }
                }
                for (int i = 0; i < types.length; i++)
                {
                    // A column whose rows all lack a data type, as with untyped parameters,
                    // becomes DataType.DEFAULT.
                    types[i] = types[i] == null ? DataType.DEFAULT : types[i];
                }
                break;
        }
    }

    /**
     * A parameter of unknown type takes the type of the other operand; two such parameters are
     * character data.
     */
    private static void typeParameters(Expression a, Expression b)
    {
        // Both directions are checked so that either side may be the parameter. When both are
        // untyped, the first falls back to DataType.DEFAULT and the second then copies it.
        if (a.dataType == null && a.opType == PARAMETER)
        {
            // The slot's type is written as well as the node's.
            a.dataType = a.parameter.type = b.dataType == null ? DataType.DEFAULT : b.dataType;
        }

        if (b.dataType == null && b.opType == PARAMETER)
        {
            b.dataType = b.parameter.type = a.dataType;
        }
    }

    public Object getValue(EngineSession session)
    {
        return evaluate(session);
    }

    public boolean testCondition(EngineSession session)
    {
        // Only TRUE passes; FALSE and unknown (null) both reject the row.
        return Boolean.TRUE.equals(evaluate(session));
    }

    public Object evaluate(EngineSession session)
    {
        switch (opType)
        {
            // Aggregates return the value that accumulate last stored for the current group.
            case VALUE :
            case COUNT :
            case SUM :
            case MIN :
            case MAX :
            case AVG :
                return value;

            case COLUMN :
                // Reads the current row of the range that resolve bound this column to.
                return session.context.rangeIterators[rangePosition].getCurrent(columnIndex);

            case PARAMETER :
                return parameter.value;

            case NEG :
                // Negation is computed as 0 minus the operand, with 0 converted to this node's
                // type so that arithmetic takes the matching branch.
                return arithmetic(SUBTRACT, dataType.convert(session, 0, null),
                    children[0].evaluate(session), dataType);

            case ADD :
            case SUBTRACT :
            case MULTIPLY :
            case DIVIDE :
                return arithmetic(opType, children[0].evaluate(session),
                    children[1].evaluate(session), dataType);

            case CONCAT :
            {
                Object a = children[0].evaluate(session);
                Object b = children[1].evaluate(session);

                // A null on either side gives null; otherwise both sides are converted to VARCHAR
                // text before joining.
                return a == null || b == null ? null
                    : (String) dataType.convert(session, a, null) + dataType.convert(session, b, null);
            }

            case AND :
            case OR :
            {
                // A deciding operand (FALSE for AND, TRUE for OR) wins over an unknown one.
                Boolean decides = opType == OR;
                Object a = children[0].evaluate(session);

                // The right operand is evaluated only when the left one does not decide.
                if (decides.equals(a))
                {
                    return decides;
                }

                Object b = children[1].evaluate(session);

                // For AND: FALSE AND null gives FALSE, TRUE AND null gives null, and TRUE AND TRUE
                // gives TRUE, which is !decides.
                return decides.equals(b) ? decides : a == null || b == null ? null : !decides;
            }

            case NOT :
            {
                Object a = children[0].evaluate(session);

                return a == null ? null : !((Boolean) a);
            }

            case LIKE :
            {
                Object a = children[0].evaluate(session);
                Object b = children[1].evaluate(session);

                // Without ESCAPE the escape text is empty, which like receives as -1; otherwise
                // only the first character of the escape text is used.
                Object c = children.length > 2 ? children[2].evaluate(session) : "";

                return a == null || b == null || c == null ? null
                    : like(a.toString(), b.toString(), c.toString().isEmpty() ? -1 : c.toString().charAt(0));
            }

            case IN :
                return in(session);

            case EXISTS :
                // The subquery is filled before its rows are tested, and the result is always TRUE
                // or FALSE, never unknown.
                table.materialize(session);
                return table.hasRows(session);

            case IS_NULL :
                return children[0].evaluate(session) == null;

            case IS_NOT_NULL :
                return children[0].evaluate(session) != null;

            case EQUAL :
            case GREATER :
            case GREATER_EQUAL :
            case NOT_EQUAL :
            case SMALLER :
            case SMALLER_EQUAL :
            {
                Object a = children[0].evaluate(session);
                Object b = children[1].evaluate(session);

                // The values are compared with the left operand's type, and compares turns the
                // sign of the result into the answer.
                return a == null || b == null ? null
                    : compares(opType, children[0].dataType.compare(a, b));
            }

            case SUBQUERY :
                table.materialize(session);
                return table.getFirstValue(session);

            default :
                // Any other opType, such as ROW or VALUES, cannot be evaluated on its own.
                throw ErrorCheck.runtimeError(201, "Expression " + opType);
        }
    }

    /**
     * Takes the argument of this aggregate function in the current row (none when row is false)
     * into its state for one group, made when null: the sum, least or greatest value and the
     * count of the non-null values. The function's value for the group so far becomes this
     * node's value.
     */
    Object[] accumulate(EngineSession session, Object[] state, boolean row)
    {
        if (state == null)
        {
            // The state is {sum or extreme value, count of non-null values}. SUM and AVG start
            // from Integer 0 so that arithmetic can add to it.
            state = new Object[] { opType == SUM || opType == AVG ? 0 : null, 0L };
        }

        // COUNT(*) counts every row
        Object v = !row ? null : children.length == 0 ? Boolean.TRUE : children[0].evaluate(session);

        // Null arguments, and calls with row false, change nothing, so an empty group keeps a
        // count of 0.
        if (v != null)
        {
            state[1] = (Long) state[1] + 1;

            if (opType == SUM || opType == AVG)
            {
                state[0] = arithmetic(ADD, state[0], v, dataType);
            }
            else if (opType != COUNT && (state[0] == null
                || compares(opType == MIN ? SMALLER : GREATER, dataType.compare(v, state[0]))))
            {
                state[0] = v;
            }
        }

        // For AVG over 2, 3 and null, the sum is 5 and the count 2, so 5 divided by 2 in the
        // DECIMAL branch gives 2.5. With no non-null values, COUNT gives 0 and the other functions
        // give null.
        value = opType == COUNT ? state[1] : (Long) state[1] == 0 ? null
            : opType == AVG ? arithmetic(DIVIDE, state[0], state[1], dataType) : state[0];

        return state;
    }

    /**
     * Turns the sign of a compare result into the operator's truth; any code not listed is treated
     * as <=, which SMALLER_EQUAL relies on.
     */
    static boolean compares(int opType, int c)
    {
        switch (opType)
        {
            case EQUAL :
                return c == 0;
            case GREATER :
                return c > 0;
            case GREATER_EQUAL :
                return c >= 0;
            case NOT_EQUAL :
                return c != 0;
            case SMALLER :
                return c < 0;
            default :
                return c <= 0;
        }
    }

    /**
     * TRUE when a value of the list or the subquery equals the operand; otherwise unknown if one
     * of them is null, else FALSE.
     */
    private Object in(EngineSession session)
    {
        Object a = children[0].evaluate(session);

        // A null operand is unknown whatever the list or subquery holds.
        if (a == null)
        {
            return null;
        }

        boolean unknown = false;

        if (table != null)
        {
            // The subquery is filled before its index is probed.
            table.materialize(session);

            // Finds the rows whose first column equals a, through the index that resolve set up
            // for the subquery rows.
            RowNavigator nav = table.activeIndex.findFirstRow(session,
                table.getRowStore(session), new Object[] { a }, 1, 0, EQUAL, false, null);

            if (nav.hasNext())
            {
                return Boolean.TRUE;
            }

            // Nulls sort first, so the first row of the index tells whether there is one.
            nav = table.activeIndex.firstRow(session, table.getRowStore(session), 0);
            unknown = nav.next() && nav.getCurrent()[0] == null;
        }

        // Handles the list form only; with a subquery, children holds just the operand, so the
        // loop does nothing.
        for (int i = 1; i < children.length; i++)
        {
            Object b = children[i].evaluate(session);

            // A null item makes the answer unknown unless a later item matches.
            if (b == null)
            {
                unknown = true;
            }
            else if (children[0].dataType.compare(a, b) == 0)
            {
                return Boolean.TRUE;
            }
        }

        return unknown ? null : Boolean.FALSE;
    }

    /**
     * Matches SQL LIKE patterns: % is any run of characters, _ any one character; after the
     * escape character (-1 for none) a character stands for itself.
     */
    static boolean like(String s, String p, int escape)
    {
        // star holds the pattern position of the last %, and mark the string position that % was
        // last tried from; backtracking moves mark on by one and retries the rest of the pattern.
        int i = 0, j = 0, star = -1, mark = 0;

        while (i < s.length())
        {
            // An escape character counts only when another pattern character follows it; c is then
            // that next character, matched literally.
            boolean literal = j + 1 < p.length() && p.charAt(j) == escape;
            char c = j < p.length() ? p.charAt(literal ? j + 1 : j) : 0;

            if (j < p.length() && !literal && c == '%')
            {
                star = j++;
                mark = i;
            }
            else if (j < p.length() && ((!literal && c == '_') || c == s.charAt(i)))
            {
                i++;
                j += literal ? 2 : 1;
            }
            else if (star >= 0)
            {
                // With s "abc" and p "%c", % sets star and mark to 0. 'a' fails against 'c', so i
                // becomes 1; 'b' fails, so i becomes 2; 'c' matches, and j ends at 2, the pattern
                // length, so the match succeeds.
                j = star + 1;
                i = ++mark;
            }
            else
            {
                return false;
            }
        }

        // Trailing % signs match the empty rest of the string.
        while (j < p.length() && p.charAt(j) == '%')
        {
            j++;
        }

        return j == p.length();
    }

    static Object arithmetic(int op, Object a, Object b, DataType type)
    {
        // A null in either operand gives null before any cast.
        if (a == null || b == null)
        {
            return null;
        }

        try
        {
            // The node's type, not the operands' classes, picks the branch, and both operands are
            // read as that type.
            switch (type.typeCode)
            {
                case Types.TINYINT :
                case Types.SMALLINT :
                case Types.INTEGER :
                case 25 :
                {
                    long x = ((Number) a).longValue();
                    long y = ((Number) b).longValue();
                    // The exact methods throw ArithmeticException on long overflow, and long
                    // division by zero throws it too.
                    long r = op == ADD ? Math.addExact(x, y) : op == SUBTRACT ? Math.subtractExact(x, y)
                        : op == MULTIPLY ? Math.multiplyExact(x, y) : x / y;

                    // Code 25 keeps the long. The smaller integer types narrow to int and can
                    // overflow there as well, so 2147483647 + 1 fails in toIntExact.
                    if (type.typeCode == 25)
                    {
                        return r;
                    }

                    return Math.toIntExact(r);
                }

                case Types.REAL :
                case Types.FLOAT :
                case Types.DOUBLE :
                {
                    double x = ((Number) a).doubleValue();
                    double y = ((Number) b).doubleValue();

                    // Floating division by zero would give infinity, so it is raised as the same
                    // exception as integer division.
                    if (op == DIVIDE && y == 0)
                    {
                        throw new ArithmeticException();
                    }

                    return op == ADD ? x + y : op == SUBTRACT ? x - y : op == MULTIPLY ? x * y : x / y;
                }

                default :
                {
                    // The remaining types, DECIMAL and NUMERIC among them, convert both operands
                    // to BigDecimal. DECIMAL64 rounds quotients such as 1/3 to 16 digits instead
                    // of throwing on them.
                    BigDecimal x = (BigDecimal) type.convert(null, a, null);
                    BigDecimal y = (BigDecimal) type.convert(null, b, null);

                    return op == ADD ? x.add(y) : op == SUBTRACT ? x.subtract(y)
                        : op == MULTIPLY ? x.multiply(y) : x.divide(y, MathContext.DECIMAL64);
                }
            }
        }
        catch (ArithmeticException e)
        {
            // A zero divisor gives one error code, and any other failure, such as overflow, gives
            // the other.
            throw (op == DIVIDE && ((Number) b).doubleValue() == 0) ? ErrorCheck.error(5508)
                : ErrorCheck.error(5510);
        }
    }

    static boolean isNumeric(DataType type)
    {
        return type != null && numericRank(type.typeCode) > 0;
    }

    /**
     * Ranks the numeric types from narrowest to widest; 0 marks a type that is not numeric.
     */
    private static int numericRank(int typeCode)
    {
        switch (typeCode)
        {
            case Types.TINYINT :
            case Types.SMALLINT :
            case Types.INTEGER :
                return 1;
            case 25 :
                return 2;
            case Types.NUMERIC :
            case Types.DECIMAL :
                return 3;
            case Types.REAL :
            case Types.FLOAT :
            case Types.DOUBLE :
                return 4;
            default :
                return 0;
        }
    }

    /**
     * The type that values of both types convert to: the wider number, else character data when
     * the two differ; a missing or NULL type gives way to the other.
     */
    static DataType commonType(DataType a, DataType b)
    {
        // a is checked first, so a null a returns b even when b is null too.
        if (a == null || a.typeCode == Types.NULL)
        {
            return b;
        }

        if (b == null || b.typeCode == Types.NULL || a.typeCode == b.typeCode)
        {
            return a;
        }

        int ra = numericRank(a.typeCode);
        int rb = numericRank(b.typeCode);

        if (ra > 0 && rb > 0)
        {
            // Two small integer types widen to INTEGER; otherwise the higher rank wins, so INTEGER
            // with DECIMAL gives DECIMAL. Equal ranks with different codes, such as REAL and
            // DOUBLE, keep a.
            return ra == 1 && rb == 1 ? TypeFactory.getInstance().get(Types.INTEGER)
                : ra >= rb ? a : b;
        }

        // Any pair that includes a non-number, such as INTEGER with DATE, becomes character data.
        return TypeFactory.getInstance().get(Types.VARCHAR);
    }

    /**
     * The type of a literal value; null has the NULL type.
     */
    static DataType typeOf(Object value)
    {
        // A class that is not listed, String among them, is typed VARCHAR; Long gets the code 25
        // that SUM and COUNT also use.
        int code = value == null ? Types.NULL
            : value instanceof Integer ? Types.INTEGER
            : value instanceof Long ? 25
            : value instanceof BigDecimal ? Types.DECIMAL
            : value instanceof Double ? Types.DOUBLE
            : value instanceof Boolean ? Types.BOOLEAN
            : Types.VARCHAR;

        return TypeFactory.getInstance().get(code);
    }

    /**
     * Fills a table from the rows of this table expression (opType 30), each value converted to
     * its column type.
     */
    public void fill(EngineSession session, Persister persister)
    {
        // resolve must have set types already and checked that every row has that many values.
        for (Expression row : children)
        {
            Object[] data = new Object[types.length];

            for (int i = 0; i < data.length; i++)
            {
                // Each value is converted to its column's common type, so all rows store values of
                // the same types.
                data[i] = types[i].convert(session, row.children[i].evaluate(session), null);
            }

            persister.insert(data);
        }
    }

    /**
     * The value as a one-row result, or the rows of the subquery table; either way the rows are
     * also the result's row data.
     */
    public Result getResult(EngineSession session)
    {
        // A subquery gives all the rows of its table, with that table's columns as the metadata.
        if (opType == SUBQUERY)
        {
            ColumnValue[] columns = new ColumnValue[table.getRowWidth()];

            for (int i = 0; i < columns.length; i++)
            {
                columns[i] = table.getColumn(i);
            }

            // The table is filled before a navigator is opened over it.
            table.materialize(session);

            RowNavigator rows = table.openNavigator(session);
            Result result = Result.newDataResult(ResultMetaData.of(columns, columns.length), rows);
            ArrayList<Object[]> data = new ArrayList<Object[]>();

            // The rows are copied out once, and the navigator is then rewound so that the result
            // can still be read from the start.
            while (rows.next())
            {
                data.add(rows.getCurrent());
            }

            rows.beforeFirst();
            result.setRowData(data.toArray());

            return result;
        }

        // Any other expression becomes one column named C1, with one row holding its current
        // value.
        Result result = Result.newDataResult(ResultMetaData.of(new ColumnValue[] {
            new ColumnValue(Names.forIndex(0), dataType, true, false, null) }, 1), new RowNavigator());

        result.setRowData(new Object[] { new Object[] { getValue(session) } });

        return result;
    }

    /**
     * Adds the parameters of this expression to the set, which is made when null.
     */
    public OrderedSet collectObjects(OrderedSet set)
    {
        if (opType == PARAMETER)
        {
            // The set is made only at the first parameter, so an expression without parameters
            // returns the set it was given, even if that is null.
            set = set == null ? new OrderedSet() : set;
            set.add(parameter);
        }

        // Children are visited depth first, left to right, so parameters are added in tree order.
        for (int i = 0; children != null && i < children.length; i++)
        {
            set = children[i].collectObjects(set);
        }

        return set;
    }

    public String getSql()
    {
        return toSql();
    }

    public String toSql()
    {
        switch (opType)
        {
            case VALUE :
                // Strings are quoted with embedded quotes doubled, so it's becomes 'it''s'; other
                // values print through toString.
                return value == null ? "NULL" : value instanceof String
                    ? "'" + value.toString().replace("'", "''") + "'" : value.toString();
            case COLUMN :
                return columnRef.text;
            case PARAMETER :
                return "?";
            case NEG :
                return "-" + children[0].toSql();
            case NOT :
                return "NOT " + children[0].toSql();
            case IS_NULL :
            case IS_NOT_NULL :
                return children[0].toSql() + (opType == IS_NULL ? " IS NULL" : " IS NOT NULL");
            case EXISTS :
                return "EXISTS (...)";
            case SUBQUERY :
                return "(...)";
            case COUNT :
            case SUM :
            case MIN :
            case MAX :
            case AVG :
                // FUNCTIONS is indexed by the offset from COUNT, so MAX (83) gives index 3.
                return FUNCTIONS.get(opType - COUNT) + '(' + (children.length == 0 ? "*" : children[0].toSql()) + ')';
            case IN :
            case ROW :
            case VALUES :
            {
                // IN prints child 0 before the word IN and lists the rest. With a subquery the
                // loop adds nothing and the text ends as a IN (...).
                StringBuilder sb = new StringBuilder(opType == IN ? children[0].toSql() + " IN (" : opType == ROW ? "(" : "VALUES ");

                for (int i = opType == IN ? 1 : 0; i < children.length; i++)
                {
                    sb.append(i > (opType == IN ? 1 : 0) ? ", " : "").append(children[i].toSql());
                }

                return sb.append(opType == VALUES ? "" : table != null ? "...)" : ")").toString();
            }
            default :
                // The remaining binary operators print in brackets with their SYMBOLS text, such
                // as (a + 1).
                return "(" + children[0].toSql() + ' ' + SYMBOLS[opType] + ' ' + children[1].toSql() + ')';
        }
    }

    protected String describe(EngineSession session, int level)
    {
        StringBuilder sb = new StringBuilder();

        // Indents by one space per level.
        for (int i = 0; i < level; ++i)
        {
            sb.append(' ');
        }

        return sb.append(toSql()).append('\n').toString();
    }

    /**
     * A COLLATE clause.
     */
    public static class Collation
    {
        public final String name;

        public Collation(String name)
        {
            this.name = name;
        }

        public Collation getCollation()
        {
            return this;
        }

        public String toSql()
        {
            return "COLLATE " + name;
        }
    }
}
