package com.ellefen.cassandracloud.adapter.metadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * SchemaMetadata represents in memory metadata for a schema: its objects and
 * its packages.
 * 
 */
public class SchemaMetadata extends MetadataElement {
	static String revision = "$Revision$";

	final MetadataContext context;
    final MetadataPackage settings;
    
	private TableMetadata[] objects;
	private HashMap<String, TableMetadata> objectsByName;
	private HashMap<DbObject, TableMetadata> objectsByKey;

	private PackageMetadata[] packages;
	private HashMap<String, PackageMetadata> packagesByName;

	final boolean cached;
	private Runnable loader;

	/**
	 * Creates schema with the specified name and context.
	 * 
	 * @param name
	 *            the user or db specified name for this schema.
	 * @param context
	 *            the driver context for this schema.
	 * @param settings
	 *            the settings for this schema.
	 * @param cached
	 *            whether metadata of this schema may be cached.
	 */
	public SchemaMetadata(String name, MetadataContext context, MetadataPackage settings,
			boolean cached) {
		this.name = name;
		this.context = context;
		this.settings = settings;
		this.cached = cached;
	}

	/**
	 * Replaces managed objects within this schema with the supplied (new) set.
	 * 
	 * @param list
	 *            the objects of this schema.
	 */
	public void setObjects(ArrayList<TableMetadata> list) {
		// Builds fresh arrays and maps, so a second call drops every object from the previous set.
		// If two objects share a name or key, the later one wins in that map, while both stay in
		// the positional array.
		int l = list.size();

		// The extra 30 slots of capacity are headroom only; lookups do not depend on them.
		objectsByName = new HashMap<String, TableMetadata>(l + 30);
		objectsByKey = new HashMap<>(l + 30);
		objects = new TableMetadata[l];
		list.toArray(objects);
		
		for (int a = 0; a < l; a++) {
			TableMetadata obj = objects[a];

			objectsByName.put(obj.getName(), obj);
			objectsByKey.put(obj.getKeyRef(), obj);
		}
	}

	public MetadataContext getContext() {
		return context;
	}

	/**
	 * Throws NullPointerException if setObjects has not been called yet.
	 */
	public int getObjectCount() {
		return objects.length;
	}

	public TableMetadata getObject(int pos) {
		return objects[pos];
	}

	public TableMetadata getObjectByName(String name) {
		return objectsByName.get(name);
	}

	public TableMetadata getObjectByKey(DbObject key) {
		return objectsByKey.get(key);
	}

	/**
	 * Replaces the package set in the same way as setObjects. A later duplicate name replaces the
	 * earlier one in the name map only.
	 */
	public void setPackages(List<PackageMetadata> list) {
		int l = list.size();

		packagesByName = new HashMap<String, PackageMetadata>(l + 30);
		packages = new PackageMetadata[l];
		list.toArray(packages);

		for (int a = 0; a < l; a++) {
			PackageMetadata obj = packages[a];

			packagesByName.put(obj.getName(), obj);
		}
	}

	/**
	 * Package access loads lazily: the first call with no packages set runs the loader once.
	 */
	public int getPackageCount() {
		if (packages == null)
			ensurePackagesLoaded();
		return packages.length;
	}

	public PackageMetadata getPackage(int pos) {
		if (packages == null)
			ensurePackagesLoaded();
		return packages[pos];
	}

	public PackageMetadata getPackageByName(String name) {
		if (packages == null)
			ensurePackagesLoaded();
		// If the loader did not call setPackages, packagesByName is still null here and this
		// lookup throws.
		return packagesByName.get(name);
	}

	public void setLoader(Runnable r) {
		loader = r;
	}

	/**
	 * The loader is cleared before it runs, so a loader that calls back into a package getter
	 * cannot recurse, and a loader that throws is never retried.
	 */
	private final void ensurePackagesLoaded() {
		if (loader != null) {
			Runnable r = loader;
			loader = null;
			r.run();
		}

		// Falls back to an empty array so that later calls return a count of zero instead of
		// running the loader again.
		if (packages == null)
			packages = new PackageMetadata[0];
	}

	public MetadataPackage getSettings() {
		return settings;
	}

	public boolean isCached() {
		return cached;
	}
}
