// Stand-in for the Dynatrace server's plug-in API: values come from the settings the server hands in.
package com.dynatrace.diagnostics.pdk;

import java.util.Properties;

/**
 * Reads an object's values from the settings, each under the object's prefix ("a." for incident a).
 */
class Values {

	final Properties settings;
	final String prefix;

	Values(Properties settings, String prefix) {
		this.settings = settings;
		this.prefix = prefix;
	}

	String get(String name) {
		return settings.getProperty(prefix + name);
	}

	// A comma-separated list, empty when the value is not set.
	String[] list(String name) {
		String value = get(name);
		return value == null || value.isEmpty() ? new String[0] : value.split(",");
	}
}
