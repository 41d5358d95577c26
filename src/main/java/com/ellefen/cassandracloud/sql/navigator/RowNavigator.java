package com.ellefen.cassandracloud.sql.navigator;

import java.util.ArrayList;
import java.util.List;

import com.ellefen.cassandracloud.sql.EngineSession;
import com.ellefen.cassandracloud.sql.Row;
import com.ellefen.cassandracloud.sql.result.Result;
import com.ellefen.cassandracloud.sql.result.ResultMetaData;

/**
 * A list of rows with a position before the first row. The entries are value arrays or, in index
 * scans, stored rows.
 */
public class RowNavigator extends Navigator
{
    /**
     * Entries may be value arrays or stored Row objects, mixed; getCurrent and getNextRow read
     * either.
     */
    final List<Object> rows;

    /**
     * -1 means before the first row; rows.size() means past the last, as release sets it.
     */
    int position = -1;

    ResultMetaData metaData;

    public long statementId;

    public RowNavigator()
    {
        this(new ArrayList<Object>());
    }

    @SuppressWarnings("unchecked")
    public RowNavigator(List<?> rows)
    {
        // The list is kept as given, not copied, so SessionNavigator and IndexNavigator work on
        // their source's list.
        this.rows = (List<Object>) rows;
    }

    public void add(Object row)
    {
        rows.add(row);
    }

    public int size()
    {
        return rows.size();
    }

    @Override
    public int getRowCount()
    {
        return rows.size();
    }

    /**
     * Empties the navigator, so a request can be filled again.
     */
    public void reset()
    {
        rows.clear();
        position = -1;
    }

    /**
     * Drops the rows after the first size rows.
     */
    public void setSize(int size)
    {
        // size must lie in 0..size(), or subList throws. Example: 5 rows, setSize(3) drops rows 3
        // and 4.
        rows.subList(size, rows.size()).clear();
    }

    public void beforeFirst()
    {
        position = -1;
    }

    public boolean hasNext()
    {
        return position + 1 < rows.size();
    }

    public boolean hasNext(EngineSession session)
    {
        return hasNext();
    }

    public boolean next()
    {
        // Stops at rows.size(), so further calls past the end keep returning false.
        if (position < rows.size())
        {
            position++;
        }

        return position < rows.size();
    }

    public Object[] getCurrent()
    {
        // Valid only after next returned true; at -1 or past the end the list's get throws.
        Object row = rows.get(position);

        return row instanceof Row ? ((Row) row).getData() : (Object[]) row;
    }

    public Object[] getRow()
    {
        return getCurrent();
    }

    public Object nextRow()
    {
        return next() ? getCurrent() : null;
    }

    public Row getNextRow()
    {
        if (!next())
        {
            return null;
        }

        Object row = rows.get(position);

        // A value array becomes a new Row whose id is its position in this list.
        return row instanceof Row ? (Row) row : new Row(position, (Object[]) row);
    }

    /**
     * Moves past the last row, so later reads find no more rows.
     */
    public void release()
    {
        position = rows.size();
    }

    public void readAll(EngineSession session)
    {
    }

    public void close()
    {
        release();
    }

    public void setMetaData(ResultMetaData metaData)
    {
        this.metaData = metaData;
    }

    public Result getCloseRequest()
    {
        return Result.closeRequest(statementId);
    }
}
