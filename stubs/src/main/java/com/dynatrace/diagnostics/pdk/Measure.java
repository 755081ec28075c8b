// Stand-in for the Dynatrace server's plug-in API: values come from the settings the server hands in.
package com.dynatrace.diagnostics.pdk;

import java.util.Properties;

public class Measure extends Values {

	Measure(Properties settings, String prefix) {
		super(settings, prefix);
	}

	public String getName() {
		return get("measure");
	}

	public Source getSource() {
		if (SourceType.valueOf(get("sourceType")) == SourceType.Agent) {
			return new AgentSource(settings, prefix);
		}
		return new MonitorSource(settings, prefix);
	}
}
