/*
 * Carries a code, a name, a value type and a flag for one operand, and visits through
 * visitCondition. Although its kind is KIND_CONSTANT, isConstant reports false. clone deep-copies
 * the operand while sharing the name and value type.
 */
package com.ellefen.cassandracloud.adapter.query;

import com.ellefen.cassandracloud.sql.DriverException;
import com.ellefen.cassandracloud.sql.types.DataType;

/** Node carrying a code, a name and a value type for its operand. */
public class TypedValueNode extends UnaryQueryNode {
	static String revision = "$Revision$" ;
	
	/**
	 * Set from the constructor's groupCode argument.
	 */
	int code;
	String name;
	DataType valueType;
	boolean flag;

	public TypedValueNode(int groupCode, boolean isFlag, QueryExpression source, String name, DataType valueType) {
		super(KIND_CONSTANT, source);
		this.code = groupCode;
		this.flag = isFlag;
		this.name = name;
		this.valueType = valueType;
	}
	
	@Override
	public boolean isConstant() {
		return false;
	}
	
	public int getCode() {
		return code;
	}
	
	public String getName() {
		return name;
	}
	
	public DataType getValueType() {
		return valueType;
	}
	
	public boolean isFlag() {
		return flag;
	}
	
	@Override
	public void accept(QueryVisitor builder) throws DriverException {
		builder.visitCondition(this);
	}

	@Override
	public QueryExpression clone() {
		return new TypedValueNode(code, flag, getChild().clone(), name, valueType);
	}

}
