// Stand-in for the Dynatrace server's plug-in API: values come from the settings the server hands in.
package com.dynatrace.diagnostics.pdk;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Properties;

/**
 * The action's settings, the system profile's name ("systemProfile") and the incidents named in
 * "incidents", each read under its own prefix.
 */
public class ActionEnvironment extends Values {

	public ActionEnvironment(Properties settings) {
		super(settings, "");
	}

	public String getSystemProfileName() {
		return get("systemProfile");
	}

	public String getConfigString(String key) {
		return get(key);
	}

	public URL getConfigUrl(String key) throws MalformedURLException {
		return new URL(get(key));
	}

	public boolean getConfigBoolean(String key) {
		return Boolean.parseBoolean(get(key));
	}

	public Collection<Incident> getIncidents() {
		Collection<Incident> incidents = new ArrayList<>();
		for (String name : list("incidents")) {
			incidents.add(new Incident(settings, name + "."));
		}
		return incidents;
	}
}
