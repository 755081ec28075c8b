// Stand-in for the Dynatrace server's plug-in API: values come from the settings the server hands in.
package com.dynatrace.diagnostics.pdk;

import java.util.Properties;

public class AgentSource extends Source {

	AgentSource(Properties settings, String prefix) {
		super(settings, prefix);
	}

	public String getHost() {
		return get("host");
	}
}
