// Stand-in for the Dynatrace server's plug-in API: values come from the settings the server hands in.
package com.dynatrace.diagnostics.pdk;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Properties;

public class Violation extends Values {

	public static class TriggerValue {
		private final String value;

		TriggerValue(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

	public static class Level {
		private final String name;

		Level(String name) {
			this.name = name;
		}

		public String name() {
			return name;
		}
	}

	public class Entity {
		public String getDisplayName() {
			return get("entity");
		}

		public String getType() {
			return get("entityType");
		}
	}

	Violation(Properties settings, String prefix) {
		super(settings, prefix);
	}

	public Measure getViolatedMeasure() {
		return new Measure(settings, prefix);
	}

	// The threshold is read as a single value, like a trigger value.
	public TriggerValue getViolatedThreshold() {
		return new TriggerValue(get("threshold"));
	}

	public Collection<TriggerValue> getTriggerValues() {
		Collection<TriggerValue> values = new ArrayList<>();
		for (String value : list("triggerValues")) {
			values.add(new TriggerValue(value));
		}
		return values;
	}

	public Entity getEntityId() {
		return new Entity();
	}

	public String getViolatingMeasureDisplayName() {
		return get("measureDisplayName");
	}

	public String getStartTimeUTC() {
		return get("startUTC");
	}

	public String getEndTimeUTC() {
		return get("endUTC");
	}

	public Level getImpactLevel() {
		return new Level(get("impact"));
	}

	public Level getSeverityLevel() {
		return new Level(get("severityLevel"));
	}

	public String getViolatingMeasureValue() {
		return get("value");
	}

	public String getViolatingMeasureUnit() {
		return get("unit");
	}
}
