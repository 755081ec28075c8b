// Stand-in for the Dynatrace server's plug-in API: values come from the settings the server hands in.
package com.dynatrace.diagnostics.pdk;

import java.util.Properties;

public class Source extends Values {

	Source(Properties settings, String prefix) {
		super(settings, prefix);
	}

	public SourceType getSourceType() {
		return SourceType.valueOf(get("sourceType"));
	}

	public String getName() {
		return get("source");
	}
}
