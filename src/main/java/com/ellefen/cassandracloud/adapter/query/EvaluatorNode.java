/*
 * Wraps one operand with a value provider and produces that provider's value on demand. evaluate
 * either returns the raw result of a SQL expression or converts it to the requested type through
 * the session. clone and sameAs share the provider by reference, so two nodes match only when they
 * hold the identical provider.
 */
package com.ellefen.cassandracloud.adapter.query;

import com.ellefen.cassandracloud.adapter.Listener;
import com.ellefen.cassandracloud.sql.DriverException;
import com.ellefen.cassandracloud.sql.SqlExpression;
import com.ellefen.cassandracloud.sql.types.DataType;

/** Evaluates an expression for a given column or value,
 *  converting the result to a given data type where needed.
 */
public class EvaluatorNode extends UnaryQueryNode  {
	static String revision = "$Revision$" ;

	ValueProvider evaluator;

	public EvaluatorNode(int code,  QueryExpression source, ValueProvider evaluator) {
		super(code, source);
		this.evaluator = evaluator;
	}

	@Override
	public int getSize() {
		// A CASE node counts 100 toward a filter size and any other kind counts 20.
		switch(kind) {
		case KIND_CASE:
			return 100;
		default:
			return 20;
		}
	}

	/** Evaluates the value; SQL expressions are converted unless they are functions or pass-through. */
	public Object evaluate(Listener session, DataType type) throws DriverException {
		if(evaluator instanceof SqlExpression) {
			SqlExpression eval = (SqlExpression) evaluator;
			// The requested type is used only on the conversion branch; function results and
			// pass-through result types come back exactly as the expression produced them.
			if(kind == KIND_FUNCTION || eval.getResultType().isPassThrough()) {
				return eval.evaluate(session);
			} else {
				return type.convert(session.getSession(), eval.evaluate(session), eval.getResultType());
			}
		} else {
			return evaluator.getValue(session, type);
		}
	}

	public ValueProvider getEvaluator() throws DriverException {
		return evaluator;
	}
	
	public boolean hasFlag(int flag) {
		return evaluator.isColumnSet(flag);
	}

	@Override
	public void accept(QueryVisitor builder) throws DriverException {
		builder.visitProjection(this);
	}

	@Override
	public QueryExpression clone() {
		return new EvaluatorNode(kind, getChild().clone(), this.evaluator);
	}

	@Override
	final boolean sameAs(QueryExpression expression) {		
		if(!(expression instanceof EvaluatorNode)) {
			return false;
		}
		EvaluatorNode eval = (EvaluatorNode) expression;
 		// Equality is by identity: same kind, the very same provider object, and a child of the
 		// same kind whose column metadata is the same object. combineAnd relies on this to skip
 		// adding a duplicate condition.
 		if(eval.kind == this.kind) {
 			if(eval.getEvaluator() == this.getEvaluator()) {
 				if(eval.getChild().getKind() == this.getChild().getKind()) {
 					if(eval.getChild().getColumnMeta() == this.getChild().getColumnMeta()) {				
 						return true;
 					}
 				}
 			}
 		}
		return false;
	}

	@Override
	public boolean isNull(Listener session) {
		// A node without a provider counts as null; otherwise the untyped value decides.
		if(evaluator == null) {
			return true;
		} else {
			Object value = evaluator.getValue(session);
			if(value != null) {
				return false;
			} else {
				return true;
			}
		}
	}	
	
}
