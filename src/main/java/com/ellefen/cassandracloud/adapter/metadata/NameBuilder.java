/*
 * Each setter returns the builder, except setListener, so calls can be chained before build().
 * build() walks the native metadata's packages, each package's objects and each object's columns
 * in order. It wraps them in SchemaMetadata, TableMetadata and FieldMetadata objects that all
 * share one MetadataContext, and collects them into a TableCatalog. The native metadata must be
 * set before build(); a null schema list means nothing is hidden or renamed.
 */
package com.ellefen.cassandracloud.adapter.metadata;

import com.ellefen.cassandracloud.adapter.AdapterOptions;
import com.ellefen.cassandracloud.adapter.Listener;
import com.ellefen.cassandracloud.adapter.schematool.Schema;
import com.ellefen.cassandracloud.adapter.schematool.Table;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the SQL view of the native metadata: one schema per package, one table per object and
 * one column per field, named by the driver's nameOf methods. A mapped schema or table of the
 * schema map that is not visible is left out, and a mapped table name replaces the object's name.
 */
public abstract class NameBuilder {

	static String revision = "$Revision$";

	protected AdapterOptions options;
	protected List<Schema> schemas;
	protected NativeMetadata nativeMetadata;
	protected MetaDatabase database;
	protected Listener listener;

	public NameBuilder setOptions(AdapterOptions options) {
		this.options = options;
		return this;
	}

	public NameBuilder setSchemas(List<Schema> schemas) {
		this.schemas = schemas;
		return this;
	}

	public NameBuilder setNativeMetadata(NativeMetadata nativeMetadata) {
		this.nativeMetadata = nativeMetadata;
		return this;
	}

	public NameBuilder setDatabase(MetaDatabase database) {
		this.database = database;
		return this;
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	/**
	 * Each nameOf is called once per package, object or column that build() keeps; for an object,
	 * a mapped table name replaces its result.
	 */
	protected abstract String nameOf(MetadataPackage packageMetadata);

	protected abstract String nameOf(DbObject tableMetadata);

	protected abstract String nameOf(NativeField columnMetadata);

	public TableCatalog build() {
		MetadataContext context = new MetadataContext(nativeMetadata);
		ArrayList<SchemaMetadata> list = new ArrayList<SchemaMetadata>();
		for (int p = 0; p < nativeMetadata.getPackageCount(); p++) {
			MetadataPackage pkg = nativeMetadata.getPackageAt(p);
			// No match means the package is not in the map, so it is kept and all of its objects
			// are kept.
			Schema mapped = findSchema(pkg.getName());
			if (mapped != null && !mapped.isVisible()) {
				continue;
			}
			SchemaMetadata schema = new SchemaMetadata(nameOf(pkg), context, pkg, nativeMetadata.isEnabled());
			ArrayList<TableMetadata> objects = new ArrayList<TableMetadata>();
			for (int o = 0; o < pkg.getObjectCount(); o++) {
				DbObject object = pkg.getObjectAt(o);
				String name = nameOf(object);
				// A table is looked up only inside a matching schema, by the object's native name;
				// an object with no entry keeps the nameOf result.
				Table table = mapped == null ? null : mapped.findNativeTable(object.getName());
				if (table != null) {
					if (!table.isVisible()) {
						continue;
					}
					if (table.getMappedName() != null) {
						name = table.getMappedName();
					}
				}
				TableMetadata t = new TableMetadata(name, schema, object);
				ArrayList<FieldMetadata> fields = new ArrayList<FieldMetadata>();
				for (int f = 0; f < object.getColumnCount(); f++) {
					NativeField column = object.getColumn(f);
					// The field's index is the column's position in the object, so every column of
					// a kept table gets a field.
					fields.add(new FieldMetadata(nameOf(column), t, column, f));
				}
				t.setFields(fields);
				objects.add(t);
			}
			schema.setObjects(objects);
			list.add(schema);
		}
		return new TableCatalog(list);
	}

	/**
	 * This is a linear search where the first schema with an equal native name wins. A null list
	 * returns null, and the name must not be null.
	 */
	private Schema findSchema(String name) {
		if (schemas != null) {
			for (Schema schema : schemas) {
				if (name.equals(schema.getNativeName())) {
					return schema;
				}
			}
		}
		return null;
	}
}
