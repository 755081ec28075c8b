// Stand-in for the Dynatrace server's plug-in API: values come from the settings the server hands in.
package com.dynatrace.diagnostics.pdk;

public interface ActionV2 {

	Status setup(ActionEnvironment env) throws Exception;

	Status execute(ActionEnvironment env) throws Exception;

	void teardown(ActionEnvironment env) throws Exception;
}
