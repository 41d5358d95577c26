/*
 * Walks a query expression tree as a visitor and writes the body of a WHERE clause into one reused
 * StringBuilder, keeping only predicates that the table's partition and clustering keys or
 * secondary indexes can serve. buildExpression resets per-build state and dispatches. For a
 * top-level AND, visitList asks resolveColumnIndexes which operands to keep, then sets
 * topLevelPass so visitProjection and visitValueRef write those operands without repeating key
 * checks. Outside that pass, those two visitors decide alone, using key counts that
 * countKeyColumns fills from the first compared column's table. Composite, negation, group,
 * condition and nested-query nodes write nothing.
 */
package com.ellefen.cassandracloud.adapter.cassandra;

import com.ellefen.cassandracloud.adapter.metadata.TableMetadata;
import com.ellefen.cassandracloud.adapter.query.AndExpression;
import com.ellefen.cassandracloud.adapter.query.ArrayEvalNode;
import com.ellefen.cassandracloud.adapter.query.ColumnRefNode;
import com.ellefen.cassandracloud.adapter.query.CompositeQueryNode;
import com.ellefen.cassandracloud.adapter.query.EvaluatorNode;
import com.ellefen.cassandracloud.adapter.query.GroupNode;
import com.ellefen.cassandracloud.adapter.query.MetaRefNode;
import com.ellefen.cassandracloud.adapter.query.NegationNode;
import com.ellefen.cassandracloud.adapter.query.NestedQueryNode;
import com.ellefen.cassandracloud.adapter.query.QueryExpression;
import com.ellefen.cassandracloud.adapter.query.QueryVisitor;
import com.ellefen.cassandracloud.adapter.query.TypedValueNode;
import com.ellefen.cassandracloud.sql.DriverException;

import java.util.Arrays;

public class CassandraWhereBuilder extends QueryVisitor 
{
    private static String      revision = "$Revision$";
    /**
     * Marks an empty slot in the selection array from resolveColumnIndexes; the same -1 is also
     * written as a literal.
     */
    private static int UNSET_INDEX = -1;
    private CassandraSession connection;
    private StringBuilder sql;
    private boolean qualifyingTableName;
    /**
     * Set by visitList before it writes its operands and cleared only by buildExpression, so later
     * visits in the same build skip their own key checks.
     */
    private boolean topLevelPass;
    private int partitionKeyCount;
    /**
     * Copy of partitionKeyCount taken by countKeyColumns. An ordinal equal to it is the first
     * clustering column, given that key columns lead the table with partition keys first.
     */
    private int savedPartitionKeyCount;
    private int clusteringKeyCount;
    private boolean hasCollectionFilter;
    private boolean hasIndexedFilter;
    private boolean allowFiltering;


    public CassandraWhereBuilder( CassandraSession s, boolean filter )
    {
        this.connection = s;
        this.allowFiltering = filter;
        sql = new StringBuilder();
    }
    
    /**
     * Returns the builder held by this object, so its text is overwritten by the next call on the
     * same instance.
     */
    public StringBuilder buildExpression( QueryExpression expr ) throws DriverException
    {
        // resolveColumnIndexes must run before any predicate text is written, so the top-level
        // flag is cleared and only visitList sets it. The key counts and filter flags start over
        // for each expression.
        topLevelPass=false;
        partitionKeyCount=savedPartitionKeyCount=clusteringKeyCount=0;
        hasCollectionFilter=hasIndexedFilter=false;
        sql.setLength( 0 );
        expr.accept( this );
        return sql;
        
    }
    /**
     * Visitor method for handling the implicit 'AND' clause.
     */
    @Override
    public void visitList( AndExpression expr ) throws DriverException
    {

        // Returns operand indexes in key order: partition slots, then clustering slots, then
        // promoted secondary-index equalities, with -1 for unused slots.
        int [] array = resolveColumnIndexes(expr);

        // With filtering allowed, a filter on a KIND_LIST_ID column needs an accompanying
        // KIND_LIST filter; without one, the row-position restriction error is raised before
        // anything is written.
        if(allowFiltering&&hasCollectionFilter&&!hasIndexedFilter) {
            throw connection.getErrorFactory().createRestrictionException(CassandraErrorFactory.ERROR_ROW_POSITION);
        }
        
        boolean first=true;

        topLevelPass = true;

        for(int i=0;i<array.length;i++) {

            int idx=array[i];

            if(idx==-1) 
                continue;

            QueryExpression operand = expr.getOperand(idx);
            // Separators go only between operands that were selected.
            if(!first) {
                sql.append(" AND ");
            }

            operand.accept(this);

            first=false;
        }

    }
    final int [] resolveColumnIndexes(AndExpression expr)
    {
        // Operand kinds: 21 is equality, 22 to 25 are range comparisons, 30 is IN.
        int size = expr.getOperandCount();

        /**
         * Indexed flag of the column of each operand.
         */
        boolean unique[] = new boolean[size];
        /**
         * Ordinals associated with operand column indexes.
         */
        int ordinals[] = new int[size];
        /**
         * Kind operator of the operand associated with each column index.
         */
        int kinds[] = new int[size];

        int singleColumnIndex = -1;

        // This pass also fills partitionKeyCount and clusteringKeyCount through countKeyColumns,
        // so the array below can only be sized after it.
        for(int i=0;i<size;i++) {
            collectColumnInfo(expr.getOperand(i),i, unique, ordinals, kinds);
        }

        /**
         * Array representation of the final key-usage selection.
         */
        int[] array = new int[size+partitionKeyCount+clusteringKeyCount];
        Arrays.fill( array, -1 );

        /**
         * Current index into the key-usage selection vector.
         */
        int k = partitionKeyCount+clusteringKeyCount;


        /**
         * Populate a temporary array as a vector of 'candidate' restrictions organised in
         * the same order as defined by each column ordinal in the logical schema.
         */
        for(int i=0;i<size;i++) {

            QueryExpression qe = expr.getOperand( i );
            int kind = kinds[i];

            boolean isNullValue = qe.isNull(connection);

            // Kind 0 marks operands that collectColumnInfo skipped; operands compared against null
            // are dropped too.
            if(kind<=0||isNullValue)
                continue;

            int index = ordinals[i];

            // if the ordinal is -1, promote secondary indexes (equality only)
            if(index==-1) {
                // Columns with no key ordinal are kept only as indexed equalities, appended after
                // the key slots.
                if(kind==21) {
                    if(unique[i]) {
                        array[k++]=i;// promote
                    }
                }
            } else if(index<partitionKeyCount) {
                // IN clauses are possible on partition key
                if(kind==30||kind==21) {
                    // Range comparisons on a partition key are dropped.
                    array[index]=i;
                }
            } else {
                // Clustering ordinals take any comparison or IN; a second operand on the same
                // column overwrites the first.
                array[index]=i;
            }

        }

        /**
         * If only partially specified or missing (all '-1') require indexed
         * restriction(s).
         */
        {

            boolean visitedIndexed = true;

            // If any partition slot is empty, only the first partition slot holding an indexed
            // equality survives and all others are cleared. For example, with two partition keys
            // and only the first restricted by an indexed =, that one is kept.
            for(int i=0;i<partitionKeyCount;i++) {
                visitedIndexed &= (array[i]!=-1);
            }

            if(!visitedIndexed) {
                visitedIndexed = false;

                for(int i=0;i<partitionKeyCount;i++) {

                    int idx = array[i];

                    if(visitedIndexed) {
                        array[i]=-1;
                        continue;
                    }

                    if(UNSET_INDEX==idx||!(21==kinds[idx]&&unique[idx])) {
                        array[i]=-1;
                        continue;
                    }

                    visitedIndexed=true;
                }
            }
        }

        /**
         *  Pack the top-level clustering keys, discarding additional slice specification.
         */
        {
            int sliceIndex=-1;

            // Clustering slots are kept as a leading run: equalities and IN extend it, the first
            // range ends it, and everything after the last kept slot is cleared. For example,
            // slots =, >, = keep the first two, and =, empty, = keep only the first.
            for(int i=partitionKeyCount;i<partitionKeyCount+clusteringKeyCount;i++) {
                int kj = array[i];

                if(kj==-1) {
                    break;
                }

                int index = kinds[kj];

                if(21==index||30==index) {
                    sliceIndex=i;
                } else if(21<index&&25>=index) {
                    sliceIndex=i;
                    break;
                }
            }

            if(sliceIndex!=UNSET_INDEX) {
                for(int i=sliceIndex+1;i<partitionKeyCount+clusteringKeyCount;i++) {
                    array[i]=-1;
                }
            } else {
                sliceIndex=-1;
                // Reached when the first clustering slot is empty; then only the first clustering
                // slot holding an indexed equality is kept.
                for(int i=partitionKeyCount;i<partitionKeyCount+clusteringKeyCount;i++) {
                    int kj = array[i];

                    if(kj==-1)
                        continue;

                    if(sliceIndex==-1&&unique[kj]&&21==kinds[kj]) {
                        sliceIndex=i;
                    } else {
                        array[i]=-1;
                    }
                }
            }
        }

        /**
         * Process eligible indexed columns.
         */
        {

            for(int i=partitionKeyCount+clusteringKeyCount;i<k;i++) {
            }
        }
        
        return array;
    }
 
    /**
     * Counts the leading key columns of the compared column's table, stopping at the first non-key
     * column; clustering keys count only when they are not collection parts. Callers run it only
     * while partitionKeyCount is 0, so later operands in the build reuse the same counts.
     */
    final void countKeyColumns(CassandraColumn compareMeta)
    {
        CassandraTable f = (CassandraTable) compareMeta.getOwner();

        int len = f.getColumnCount();

        // bit hacky, but set the partition key count
        for(int i=0;i<len;i++) {         
            CassandraColumn cc = (CassandraColumn) f.getColumn(i);
            if(!cc.isKey) {
                break;
            } else {
                if(cc.partitionKey) {
                    partitionKeyCount++;
                } else if(cc.complexFieldType == CassandraColumn.KIND_NONE){
                    clusteringKeyCount++;
                }
            }
        }
        savedPartitionKeyCount = partitionKeyCount;
    }
    
    

    /**
     * Records, for a comparison or IN operand, its kind, the indexed flag of its column and
     * its primary key ordinal (-1 for columns with a complex field type).  Also notes the
     * field types being filtered on.
     */
    private final void collectColumnInfo(QueryExpression opd, int operandIndex, boolean [] unique, int[] ordinals, int [] kinds) {

        int kind = opd.getKind();

        // only comparison and IN operands are considered
        if(!(21<=kind&&25>=kind||30==kind)) {
            // Anything other than kinds 21 to 25 and 30 keeps kind 0 and is never selected.
            return;
        }

        CassandraColumn compareMeta = (CassandraColumn) opd.getColumnMeta().getColumn();

        if(null==compareMeta) {
            // Operands without column metadata are also left at kind 0.
            return;
        }

        // Flags accumulate across the operands of one expression.
        hasIndexedFilter|=compareMeta.complexFieldType==CassandraColumn.KIND_LIST;
        hasCollectionFilter|=compareMeta.complexFieldType==CassandraColumn.KIND_LIST_ID;
        
        // An IN whose list evaluates empty returns before its kind is stored, so it is never
        // selected; visitValueRef likewise writes nothing for it.
        if(30==kind) {
            Object [] instances = ((ArrayEvalNode)opd).evaluate(connection, compareMeta.getHsqlType());
            if(instances.length==0) {
                return;
            }
        }

        kinds[operandIndex]=kind;
        unique[operandIndex]=compareMeta.indexed;
        ordinals[operandIndex] = compareMeta.complexFieldType==CassandraColumn.KIND_NONE?compareMeta.getPrimaryKeyOrdinal():-1;

        // The first eligible operand fixes the key counts for this build.
        if(partitionKeyCount==0) {
            countKeyColumns(compareMeta);
        }
    }

    /**
     * Visitor method for composite expressions, which are not understood.
     */
    @Override
    public void visitComposite( CompositeQueryNode expr )
            throws DriverException
    {
    }
    @Override
    public void visitProjection(EvaluatorNode opd) throws DriverException {
        
        QueryExpression child = opd.getChild();
        CassandraColumn compareMeta = (CassandraColumn) child.getColumnMeta().getColumn();

        // A null value makes operatorFor return null, so nothing is written for this operand.
        Object q = opd.evaluate( connection, compareMeta.getHsqlType() );

        int k = opd.getKind();

        String symbol = operatorFor(k,q);

        // Outside visitList the operand decides alone: a plain column is written for an indexed
        // equality, an equality on the only partition key, or any comparison on the first
        // clustering column.
        if(!topLevelPass) {

            int ordinal = compareMeta.getPrimaryKeyOrdinal();
            if(partitionKeyCount==0) {
                countKeyColumns(compareMeta);
            }
            boolean collectionField=false;

            // field types of collection parts
            switch(compareMeta.complexFieldType) {
            case CassandraColumn.KIND_SET:
            case CassandraColumn.KIND_LIST:
            case CassandraColumn.KIND_LIST_ID:
            case CassandraColumn.KIND_MAP_KEY:
            case CassandraColumn.KIND_MAP_VALUE:
                collectionField=true;
                break;
            }

            boolean indexedEquals=compareMeta.indexed&&k==21;
            boolean keySupport=false;

            if(collectionField) {
                // indexed collection parts outside the partition key are matched with CONTAINS
                if(indexedEquals&&!compareMeta.partitionKey) {
                    keySupport=true;
                    symbol = compareMeta.complexFieldType==CassandraColumn.KIND_MAP_KEY?" contains key ":" contains ";
                }
            } else {
                keySupport|=indexedEquals;
                keySupport|=0==ordinal&&partitionKeyCount==1&&k==21;
                keySupport|=savedPartitionKeyCount==ordinal&&21<=k&&25>=k;
            }

            if(!keySupport) {
                return;
            }
        } else if(compareMeta.complexFieldType!=CassandraColumn.KIND_NONE&&compareMeta.complexFieldType!=CassandraColumn.KIND_NESTED) {
            // visitList keeps a collection part only as a promoted indexed equality, matched with
            // CONTAINS as above
            symbol = compareMeta.complexFieldType==CassandraColumn.KIND_MAP_KEY?" contains key ":" contains ";
        }

        // Kinds other than 21 to 25 and 30 also give a null symbol and write nothing.
        if(null==symbol)
            return;

        // put it all together
        child.accept( this );
        sql.append( symbol );
        // The session formats the value using the column's display size; for example, a > 5 writes
        // the column name, then > and the formatted 5.
        connection.appendValue( sql,compareMeta.getDisplaySize(), q);

    }
    @Override
    public void visitValueRef(ArrayEvalNode opd) throws DriverException
    {
        
        QueryExpression child = opd.getChild();
        CassandraColumn compareMeta = (CassandraColumn) child.getColumnMeta().getColumn();

        // Outside visitList an IN is written only on the sole partition key or the first
        // clustering column.
        if(!topLevelPass) {            
            int ordinal = compareMeta.getPrimaryKeyOrdinal();
            if(partitionKeyCount==0) {
                countKeyColumns(compareMeta);
            }
            boolean keySupport=false;
            keySupport|=0==ordinal&&partitionKeyCount==1;
            keySupport|=savedPartitionKeyCount==ordinal;

            if(!keySupport) {
                return;
            }
        }
        
        Object [] array = opd.evaluate( connection,  compareMeta.getHsqlType() );
        
        // An empty list restricts nothing, so nothing is written.
        if(array.length==0) {
            return;
        }

        // For two values this writes the column, then IN (v1,v2).
        child.accept( this);

        boolean first=true;

        sql.append( " IN (" );
        for(int i=0;i<array.length;i++) {
            if( !first )
                sql.append( "," );
            connection.appendValue(sql, compareMeta.getDisplaySize(), array[i]);
            first=false;
        }

        sql.append( ")" );

    }
    
    @Override
    public  void visitNegation( NegationNode expr )
            throws DriverException
    {
    }

    /**
     * Visitor method for meta references.
     */
    @Override
    public void visitMetadataRestriction( MetaRefNode mr )
            throws DriverException
    {
        TableMetadata mo = mr.getSourceMeta().getTable();

        String alias = mo.getName();
        String rootName = ((CassandraTable)mo.getKeyRef()).getParentObject();
        // A table without a parent object uses its key reference's own name as the root.
        if(rootName==null) {
            rootName=mo.getKeyRef().getName();
        }
        // The root prefix is written once, and not at all when alias equals root; for example,
        // alias t_items under root t gives t.t_items. before the column.
        qualifyingTableName = qualifyingTableName||alias.equals(rootName);
        if(!qualifyingTableName) {
            sql.append( rootName  );
            sql.append( "." );
            qualifyingTableName=true;
        }
        sql.append( alias );
        sql.append( "." );
        mr.getChild().accept( this );
        // Cleared after the child so the next reference writes its own prefix.
        qualifyingTableName = false;
    }

    /**
     * Visitor method for column references.
     */
    @Override
    public void visitColumn( ColumnRefNode colRef )
        throws DriverException
    {
        CassandraColumn meta = (CassandraColumn) colRef.getColumnMeta().getColumn();
        // Writes the column's qualifiedName as stored, with no quoting added here.
        sql.append( meta.qualifiedName );
    }
    @Override
    public  void visitGroup( GroupNode expr )
        throws DriverException
    {
   }
    /**
     * A value node
     */
    @Override
    public  void visitCondition( TypedValueNode opd )
            throws DriverException
    {
    }
    
    /**
     * Each symbol includes surrounding spaces; a null value or any other kind returns null.
     */
    private static String operatorFor(int type, Object value) {
        if(null==value) {
            return null;
        }
        
        String symbol = null;
        
        switch( type )
        {
        case 21:
            symbol = " = ";
            break;
        case 22:
            symbol = " >= ";
            break;
        case 23:
            symbol = " > ";
            break;
        case 24:
            symbol = " < ";
            break;
        case 25:
            symbol = " <= ";
            break;            
        case 30:
            symbol=" IN ";
            break;            
        default:
        }
        
        return symbol;
    }

    @Override
    public void visitWrapper( NestedQueryNode nqn ) throws DriverException
    {
    }
}
