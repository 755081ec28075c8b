// Stand-in for the Dynatrace server's plug-in API: values come from the settings the server hands in.
package com.dynatrace.diagnostics.pdk;

import java.util.Properties;

/**
 * The rule's name and its violation are read under the rule's prefix ("a.rule.").
 */
public class IncidentRule extends Values {

	IncidentRule(Properties settings, String prefix) {
		super(settings, prefix);
	}

	public String getName() {
		return get("name");
	}

	public Violation getViolation() {
		return new Violation(settings, prefix);
	}
}
