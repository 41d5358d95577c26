/*
 * Base of the condition tree: each node stores an integer kind, dispatches itself to a
 * QueryVisitor, and reports a size, constancy and column metadata. The static combineAnd and
 * combineOr helpers merge two conditions and treat null as no condition. When one side is already
 * an AND or OR node, they append to it in place instead of building a new node, so the caller's
 * tree may change.
 */
package com.ellefen.cassandracloud.adapter.query;

import com.ellefen.cassandracloud.adapter.Listener;
import com.ellefen.cassandracloud.adapter.metadata.FieldMetadata;
import com.ellefen.cassandracloud.sql.DriverException;

/** Base node of a query condition tree. */
public abstract class QueryExpression  {

	public abstract void accept(QueryVisitor builder) throws DriverException;

	static String revision = "$Revision$" ;

	/**
	 * These kind codes are compared through getKind: combineAnd and combineOr test KIND_AND and
	 * KIND_OR, and OperandList uses the kind to decide whether to flatten an operand.
	 */
	public static final int KIND_PRIMITIVE = 0x14;
	public static final int KIND_CASE = 0x15;
	public static final int KIND_BINARY = 0x16;
	public static final int KIND_UNARY = 0x17;
	public static final int KIND_COMPARE = 0x18;
	public static final int KIND_LOGICAL = 0x19;
	public static final int KIND_ARITHMETIC = 0x1a;
	public static final int KIND_FUNCTION = 0x1b;
	public static final int KIND_AND = 0x1c;
	public static final int KIND_OR = 0x1d;
	public static final int KIND_ARRAY = 0x1e;
	public static final int KIND_NEGATION = 0x1f;
	public static final int KIND_GROUP = 0x20;
	public static final int KIND_META_REF = 0x21;
	public static final int KIND_VALUE = 0x22;
	public static final int KIND_CONSTANT = 0x23;
	public static final int KIND_SUBQUERY = 0x24;

	protected int kind;
	protected QueryExpression(int kind) {
		this.kind = kind;
	}
	
	public int getKind() {
		return kind;
	}

	@Override
	public abstract QueryExpression clone();

	public abstract boolean isConstant();

	public abstract int getSize();

	public abstract FieldMetadata getColumnMeta();
	
	/** Combines two expressions with AND */
	public static QueryExpression combineAnd(QueryExpression a,
			QueryExpression b) {
		if(a == null) {
			if(b == null) {
				// both null
				return null;
			} else {
				return b;
			}
		} else if(b == null) {
			return a;
		} else if(a.getKind() == KIND_AND) {
			// add/combine two and expressions
			AndExpression and = (AndExpression) a;
			// When a is already an AND, it is modified and returned; b's operands are appended one
			// by one, so AND(p,q) combined with AND(r,s) gives AND(p,q,r,s).
			if(b.getKind() == KIND_AND) {
				AndExpression subAnd = (AndExpression) b;
				for(int i=0; i < subAnd.getOperandCount(); i++) {
					QueryExpression value = subAnd.getOperand(i);
					and.addOperand(value);
				}
			} else {
				and.addOperand(b);
			}
			return and;
		} else if(b.getKind() == KIND_AND) {
			// add/combine into existing expression
			AndExpression and = (AndExpression) b;
			// make sure not to add any extra conditions 
			for(QueryExpression operand: and.operands) {
				// Only this branch skips duplicates. Because the default sameAs returns false, the
				// check only matters for nodes that override it, such as EvaluatorNode.
				if(operand.sameAs(a)) {
					return and;
				}
			}
			and.addOperand(a);
			return and;
		} else {
			// create new conjunction
			return new AndExpression(a, b);
		}
	}

	/** Combines two expressions with OR */
	public static QueryExpression combineOr(QueryExpression a, QueryExpression b) {
		if(a == null) {
			if(b == null) {
				// both null
				return null;
			} else {
				return b;
			}
		} else if(b == null) {
			return a;
		} else if(a.getKind() == KIND_OR) {
			// add/combine two or expressions
			CompositeQueryNode and = (CompositeQueryNode) a;
			// The OR branches cast to CompositeQueryNode and append in place with no duplicate
			// check.
			if(b.getKind() == KIND_OR) {
				CompositeQueryNode subAnd = (CompositeQueryNode) b;
				for(int i=0; i < subAnd.getOperandCount(); i++) {
					QueryExpression value = subAnd.getOperand(i);
					and.addOperand(value);
				}
			} else {
				and.addOperand(b);
			}
			return and;
		} else if(b.getKind() == KIND_OR) {
			// add/combine into existing expression
			CompositeQueryNode and = (CompositeQueryNode) b;
			and.addOperand(a);
			return and;
		} else {
			// create new disjunction
			return new CompositeQueryNode(a, b);
		}
	}

	/**
	 * By default a node is never equal to another node, not even to itself.
	 */
	boolean sameAs(QueryExpression expression) {
		return false;
	}

	/**
	 * A node counts as non-null unless a subclass overrides this.
	 */
	public boolean isNull(Listener session) {
		// default implementation returns false
		return false;
	}

}
