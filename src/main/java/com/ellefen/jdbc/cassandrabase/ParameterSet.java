/*
 * Holds the parameter values in a list that grows on demand, and the column descriptions in a
 * separate list that clear leaves alone.
 */
package com.ellefen.jdbc.cassandrabase;

import java.util.Vector;

/**
 * The parameters of one execution, indexed from 1, and their descriptions.
 */
public class ParameterSet {
	private final Vector<ParameterValue> values = new Vector<>();
	private final Vector<ColumnInfo> columns = new Vector<>();

	public ParameterValue getParameter(int index) {
		// Asking for index 3 in an empty set adds three unset values first, so a write to any
		// index from 1 up works.
		while (values.size() < index)
			values.add(new ParameterValue());
		return values.get(index - 1);
	}

	public ParameterValue getOutParameter(int index) {
		// Unlike getParameter this never grows the list; an index past its end gives null.
		return (index <= values.size()) ? values.get(index - 1) : null;
	}

	public void setColumn(int index, ColumnInfo column) {
		if (columns.size() <= index)
			columns.setSize(index + 1);
		columns.set(index, column);
	}

	public ParameterSet copy() {
		ParameterSet copy = new ParameterSet();
		for (int i = 0; i < values.size(); i++) {
			// The copy gets new holders with the same type, but the BaseData objects are shared,
			// not duplicated.
			ParameterValue p = copy.getParameter(i + 1);
			p.type = values.get(i).type;
			p.set(values.get(i).getData());
		}
		return copy;
	}

	public void clear() {
		values.clear();
	}
}
