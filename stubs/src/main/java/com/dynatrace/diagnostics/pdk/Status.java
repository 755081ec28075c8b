// Stand-in for the Dynatrace server's plug-in API: values come from the settings the server hands in.
package com.dynatrace.diagnostics.pdk;

public class Status {

	public enum StatusCode {
		Success, PartialSuccess, ErrorInternal, ErrorInternalException
	}

	private final StatusCode code;
	private final String message;

	public Status(StatusCode code) {
		this(code, null);
	}

	public Status(StatusCode code, String message) {
		this.code = code;
		this.message = message;
	}

	@Override
	public String toString() {
		return message == null ? code.name() : code + ": " + message;
	}
}
