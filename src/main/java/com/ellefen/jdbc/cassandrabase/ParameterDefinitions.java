/*
 * Keeps the connection parameters in the order they are declared and uses them in three ways: it
 * fills missing values in a DriverInfo with defaults, builds the DriverPropertyInfo array for
 * Driver.getPropertyInfo, and prints a help table. Hidden parameters are used only for defaults.
 */
package com.ellefen.jdbc.cassandrabase;

import java.io.PrintStream;
import java.sql.DriverPropertyInfo;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The connection parameters a connection class declares: name, description, default, choices.
 */
public class ParameterDefinitions {
	private static class Parameter {
		String name;
		String description;
		String defaultValue;
		String choices[];
		boolean required;
		boolean hidden;
	}

	/**
	 * Keyed by the upper-cased name, so lookups ignore case; adding a name again replaces its
	 * entry but keeps its first position in the order.
	 */
	private final Map<String, Parameter> parameters = new LinkedHashMap<>();

	public void addParameter(String name, String description, String defaultValue, String choices[],
		boolean required) {
		Parameter p = new Parameter();
		p.name = name;
		p.description = description;
		p.defaultValue = defaultValue;
		p.choices = choices;
		p.required = required;
		parameters.put(name.toUpperCase(Locale.ROOT), p);
	}

	/**
	 * Keeps the parameter's default but leaves it out of what a user is shown.
	 */
	public void hideParameter(String name) {
		Parameter p = parameters.get(name.toUpperCase(Locale.ROOT));
		if (p != null)
			p.hidden = true;
	}

	public void applyDefaults(DriverInfo info) {
		// Writes only parameters that have a default and no value already set, so values the user
		// gave always win.
		for (Parameter p : parameters.values())
			if (p.defaultValue != null && info.getProperty(p.name) == null)
				info.setProperty(p.name, p.defaultValue);
	}

	public DriverPropertyInfo[] toPropertyInfo(DriverInfo info) {
		List<DriverPropertyInfo> list = new ArrayList<>();
		for (Parameter p : parameters.values()) {
			if (p.hidden)
				continue;
			String value = info.getProperty(p.name);
			// Shows the user's value when there is one, else the default, which may be null.
			DriverPropertyInfo dpi = new DriverPropertyInfo(p.name, value != null ? value : p.defaultValue);
			dpi.description = p.description;
			dpi.choices = p.choices;
			dpi.required = p.required;
			list.add(dpi);
		}
		return list.toArray(new DriverPropertyInfo[0]);
	}

	public void print(PrintStream out) {
		for (Parameter p : parameters.values()) {
			if (p.hidden)
				continue;
			// Pads the name to 22 characters and the default to 16, blank when there is none; a
			// line of choices follows, aligned under the description.
			out.printf("  %-22s %-16s %s%n", p.name, p.defaultValue == null ? "" : p.defaultValue, p.description);
			if (p.choices != null)
				out.printf("  %-22s %-16s one of: %s%n", "", "", String.join(", ", p.choices));
		}
	}
}
