package com.ellefen.cassandracloud.adapter.query;

import com.ellefen.cassandracloud.adapter.Listener;
import com.ellefen.cassandracloud.sql.DriverException;
import com.ellefen.cassandracloud.sql.types.DataType;

/** Node holding a list of values for its operand. */
public class ArrayEvalNode extends UnaryQueryNode {
	static String revision = "$Revision$" ;

	private ValueProvider evaluator;

	public ArrayEvalNode(QueryExpression source, ValueProvider expression) {
		super(KIND_ARRAY, source);
		this.evaluator = expression;
	}

	@Override
	public int getSize() {
		return 20;
	}

	/** Evaluates the values as the given data type. */
	public Object[] evaluate(Listener session, DataType type) throws DriverException {
		// Values come from the evaluator; this node holds no values of its own.
		return evaluator.getValues(session, type);
	}

	/** Evaluates the values without a target type. */
	public Object[] evaluateValues(Listener session) throws DriverException {
		return evaluator.getValues(session);
	}

	@Override
	public void accept(QueryVisitor builder) throws DriverException {
		builder.visitValueRef(this);
	}

	@Override
	public QueryExpression clone() {
		// The evaluator is shared with the clone; only the operand is deep-copied.
		return new ArrayEvalNode(getChild().clone(), this.evaluator);
	}

	@Override
	public boolean isNull(Listener session) {
		// Only the first value is checked; a null or empty array or a null first value counts as
		// null.
		Object[] values = evaluateValues(session);
		if(values == null) {
			return true;
		} else if(values.length == 0 || values[0] == null) {
			return true;
		} else {
			return false;
		}
	}

}
