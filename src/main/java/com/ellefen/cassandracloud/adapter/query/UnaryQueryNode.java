/*
 * Base for nodes with one child operand: size and column metadata come from the child, and the
 * node is never constant. Calling restrict swaps the child for a MetaRefNode that wraps the old
 * child together with a column set.
 */
package com.ellefen.cassandracloud.adapter.query;

import com.ellefen.cassandracloud.adapter.metadata.ColumnSet;
import com.ellefen.cassandracloud.adapter.metadata.FieldMetadata;

/**
 * Abstract superclass for unary operations.
 */
abstract 
public class UnaryQueryNode extends QueryExpression
{
  static String revision = "$Revision$";

  /** The child operand */
  private QueryExpression child;

  public UnaryQueryNode(int type, QueryExpression child)
  {
    super(type);
    this.child = child;
  }

  public int getSize()
  {
    return child.getSize();
  }

  public boolean isConstant()
  {
    return false;
  }

  public QueryExpression getChild() {
    return child;
  }

  /**
   * Delegate to the child.
   */
  public FieldMetadata getColumnMeta()
  {
    return child.getColumnMeta();
  }

  final void restrict(ColumnSet metadata)
  {
    // Each call adds another layer, so restricting twice nests two MetaRefNodes.
    child = new MetaRefNode(child, metadata);
  }
}
