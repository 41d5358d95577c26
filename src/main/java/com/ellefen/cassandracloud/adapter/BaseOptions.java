package com.ellefen.cassandracloud.adapter;

import com.ellefen.cassandracloud.sql.DriverException;

import java.util.HashMap;

/**
 * Advanced options common to all adapters and service providers.
 */
public abstract class BaseOptions extends PropertyParser
{
	/**
	 * Version information.
	 */
	static String revision =
		"$Revision$";

	/**
	 * Dirty cache refresh mode 0.
	 */
	public static final int MODE_NONE = 0;

	/**
	 * Dirty cache refresh mode 1.
	 */
	public static final int MODE_ONE = 1;

	/**
	 * Default dirty cache refresh level.
	 */
	public static final int DEFAULT_DIRTY_CACHE = MODE_ONE;

	/**
	 * Default for schema refresh.
	 */
	public static final boolean DEFAULT_SCHEMA_REFRESH = false;

	/**
	 * Option name for the dirty cache refresh policy.
	 */
	public static final String REFRESH_DIRTY_CACHE_KEY = "refreshdirtycache";

	/**
	 * Option name for schema refresh.
	 */
	public static final String REFRESH_SCHEMA_KEY = "refreshschema";

	/**
	 * Dirty cache refresh policy.
	 */
	private int dirtyCacheRefresh;

	/**
	 * Schema refresh setting.
	 */
	private boolean schemaRefresh;

	/**
	 * Create the options from the given properties.
	 */
	protected BaseOptions(
			HashMap<String,String> props, String prefix, ErrorFactory errors)
		throws DriverException
	{
		// Parsing happens in the parent, which is expected to call parseOptions.
		super(props, prefix, errors);
	}

	/**
	 * Parse general options.
	 */
	@Override
	protected void parseOptions()
		throws DriverException
	{
		// An absent refreshdirtycache option gives MODE_ONE, an absent refreshschema option gives
		// false.
		this.dirtyCacheRefresh = getInt(
			REFRESH_DIRTY_CACHE_KEY, DEFAULT_DIRTY_CACHE);

		this.schemaRefresh = getBoolean(
			REFRESH_SCHEMA_KEY, Boolean.valueOf(DEFAULT_SCHEMA_REFRESH));
	}

	/**
	 * Returns the prefix of the current driver or adapter implementation.
	 */
	public abstract String getPrefix();

	/**
	 * Returns the canonical text of the options that identify the data source; two option sets
	 * with the same URL reach the same data source.
	 */
	public abstract String getUrl();

	/**
	 * Returns the adapter name; by default the prefix.
	 */
	public String getName()
	{
		// Subclasses override to give a name that differs from the prefix.
		return this.getPrefix();
	}

	/**
	 * Get the dirty cache refresh policy.
	 * 
	 * @see #MODE_NONE
	 * @see #MODE_ONE
	 */
	public int getDirtyCacheRefresh()
	{
		return this.dirtyCacheRefresh;
	}

	/**
	 * Returns true if the schema should be refreshed.
	 */
	public boolean isSchemaRefresh()
	{
		return this.schemaRefresh;
	}

	/**
	 * Set the refresh option flags in the properties.
	 */
	protected static void setRefreshFlags(HashMap<String,String> props)
	{
		// Marks both refresh option names as flags in props.
		PropertyParser.setFlag(props, REFRESH_DIRTY_CACHE_KEY);
		PropertyParser.setFlag(props, REFRESH_SCHEMA_KEY);
	}
}
