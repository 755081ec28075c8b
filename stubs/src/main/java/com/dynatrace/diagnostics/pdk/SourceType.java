// Stand-in for the Dynatrace server's plug-in API: values come from the settings the server hands in.
package com.dynatrace.diagnostics.pdk;

public enum SourceType {
	Monitor, Agent
}
