package com.ellefen.cassandracloud.adapter.metadata;

import java.util.HashMap;
import java.util.Set;

/**
 * A binding set links the fields of an object to the bindings that supply
 * values for them.
 * 
 */
public class BindingSet {
	static String revision = "$Revision$";

	private final TableMetadata object;
	/**
	 * Keyed by field, so binding the same field again replaces its earlier binding.
	 */
	private final HashMap<FieldMetadata, FieldBinding> bindings = new HashMap<FieldMetadata, FieldBinding>();
	private int[] cachedIndexes;

	public BindingSet(TableMetadata object) {
		this.object = object;
	}

	public void bind(FieldMetadata parameter, FieldBinding binding) {
		// Any change drops the cached indexes so that getIndexes rebuilds them.
		cachedIndexes = null;
		bindings.put(parameter, binding);
	}

	public FieldBinding getBinding(FieldMetadata parameter) {
		return bindings.get(parameter);
	}

	/**
	 * pos is a field position in the object. The result is null when that field has no binding.
	 */
	public FieldBinding getBindingAt(int pos) {
		FieldMetadata parameter = object.getField(pos);
		return bindings.get(parameter);
	}

	/**
	 * Returns positional indexes of which column/field/parameters
	 * actually participate within the binding.
	 */
	public int[] getIndexes() {
		// The order follows HashMap iteration, not field position. The returned array is shared,
		// so callers must not modify it.
		if (cachedIndexes == null) {
			Set<FieldMetadata> fields = bindings.keySet();

			cachedIndexes = new int[fields.size()];
			int i = 0;

			for (FieldMetadata field : fields)
				cachedIndexes[i++] = field.getIndex();
		}

		return cachedIndexes;
	}

	/**
	 * Returns number of fields/entries in this binding.
	 */
	public int size() {
		return bindings.size();
	}

}
