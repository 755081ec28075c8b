// Stand-in for the Dynatrace server's plug-in API: values come from the settings the server hands in.
package com.dynatrace.diagnostics.pdk;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Properties;

public class Incident extends Values {

	public enum Severity {
		Error, Informational, Warning
	}

	Incident(Properties settings, String prefix) {
		super(settings, prefix);
	}

	public String getId() {
		return get("id");
	}

	public String getMessage() {
		return get("message");
	}

	public String getEventType() {
		return get("eventType");
	}

	public boolean isOpen() {
		return "open".equals(get("state"));
	}

	public boolean isClosed() {
		return "closed".equals(get("state"));
	}

	public Severity getSeverity() {
		String severity = get("severity");
		return severity == null ? null : Severity.valueOf(severity);
	}

	public String getStartTime() {
		return get("start");
	}

	public String getEndTime() {
		return get("end");
	}

	public IncidentRule getIncidentRule() {
		return new IncidentRule(settings, prefix + "rule.");
	}

	public Collection<Violation> getViolations() {
		Collection<Violation> violations = new ArrayList<>();
		for (String name : list("violations")) {
			violations.add(new Violation(settings, prefix + name + "."));
		}
		return violations;
	}
}
