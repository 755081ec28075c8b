/*
 * Sends one JSON message card per incident to the webhook URL in the action's "url" setting, as a
 * Dynatrace PDK action. execute loops over the incidents and opens a new connection for each one.
 * It derives the card's color, status text, severity label and source facts from the incident and
 * its violations, and builds the card by string concatenation, passing free text through
 * escapeJson. The card is posted as a fixed-length UTF-8 body. The first connect or write failure,
 * or any non-200 response, ends the loop with an error status, so later incidents go unsent.
 */
package com.Dynatrace;

import com.dynatrace.diagnostics.pdk.ActionEnvironment;
import com.dynatrace.diagnostics.pdk.ActionV2;
import com.dynatrace.diagnostics.pdk.AgentSource;
import com.dynatrace.diagnostics.pdk.Incident;
import com.dynatrace.diagnostics.pdk.Measure;
import com.dynatrace.diagnostics.pdk.MonitorSource;
import com.dynatrace.diagnostics.pdk.Source;
import com.dynatrace.diagnostics.pdk.SourceType;
import com.dynatrace.diagnostics.pdk.Status;
import com.dynatrace.diagnostics.pdk.Status.StatusCode;
import com.dynatrace.diagnostics.pdk.Violation;
import com.dynatrace.diagnostics.pdk.Violation.TriggerValue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public class MSTeams implements ActionV2 {

	private final static Logger log = Logger.getLogger(MSTeams.class.getName());

	@Override
	public Status setup(ActionEnvironment env) throws Exception {
		return new Status(StatusCode.Success);
	}

	@Override
	public Status execute(ActionEnvironment env) throws Exception {

		String systemProfileName = env.getSystemProfileName();
		// customText may be null or empty; either way, no Custom text fact is added to the card.
		String customMessage = env.getConfigString("customText");

		for (Incident incident : env.getIncidents()) {

			String shortDescription = incident.getMessage();

			log.fine("Incident " + shortDescription + " triggered.");

			// Prepare the HTTP connection.
			HttpURLConnection httpConnection = (HttpURLConnection) env.getConfigUrl("url").openConnection();
			httpConnection.setRequestMethod("POST");
			// Timeouts are in milliseconds: 5 s to connect and 20 s to wait for the response.
			httpConnection.setConnectTimeout(5000);
			httpConnection.setReadTimeout(20000);

			// Placeholder for messageCard variables
			String color = "";
			// incidentStatus and timeText are set in every branch below, but color is not. An
			// incident that is neither open nor closed gets an empty themeColor.
			String incidentStatus;
			String timeText;
			String violatedMeasure = "";
			String sourceType = "";
			String sourceName = "";
			String sourceHost = "";

			// Incident values
			String incidentName = incident.getIncidentRule().getName();
			String startTime = incident.getStartTime().toString();
			String endTime = incident.getEndTime().toString();

			String incidentSeverity;


			// Get incident status

			// Incident started
			if (incident.isOpen()) {
				incidentStatus = "Started";
				color = "ff0000";
				timeText = "Start time: " + startTime;

				// Incident ended
			} else if (incident.isClosed()) {
				incidentStatus = "Ended";
				color = "00ff00";
				timeText = "End time: " + endTime;

				// Incident neither open nor closed
			} else {
				incidentStatus = "Unknown status";
				timeText = "Unknown time";
			}

			// Any severity other than Error, Informational or Warning gives an empty label, so the
			// title then begins with " Incident:".
			incidentSeverity = getSeverityAsString(incident);

			String activityImage;

			// Only Started gets the severe image; Ended and Unknown status share the ended image.
			if (incidentStatus.equals("Started")) {
				activityImage = "https://assets.example/Dynatrace-MSTeams-Integration-Plugin/master/images/incident-severe.png";
			} else {
				activityImage = "https://assets.example/Dynatrace-MSTeams-Integration-Plugin/master/images/incident-ended.png";
			}

			String activityText = "";
			// activityText is reassigned, not appended, for each violation, and the source fields
			// are overwritten the same way. The card therefore shows only the last violation's
			// measure, threshold, values and source.
			for (Violation violation : incident.getViolations()) {
				activityText = "Violated Measure: " + violation.getViolatedMeasure().getName() + " - Threshold: "
						+ violation.getViolatedThreshold().getValue();

				Measure measure = violation.getViolatedMeasure();
				Source source = measure.getSource();

				if (source.getSourceType() == SourceType.Monitor) {

					sourceType = "Monitor";

					MonitorSource monitorSource = (MonitorSource) source;
					sourceName = monitorSource.getName();

					// Check if Hosts exist
					String metricName = measure.getName();
					// Example: measure name "CPU (Monitor@web01)" gives "web01)" after "@", then
					// "web01" once ")" is cut.
					if (metricName.contains("@")) {
						String metricHost = StringUtils.substringAfter(metricName, "@");
						metricHost = StringUtils.substringBefore(metricHost, ")");
						sourceHost = metricHost;
					}

				} else if (source.getSourceType() == SourceType.Agent) {

					sourceType = "Agent";
					sourceName = ((AgentSource) source).getName().toString();
					sourceHost = ((AgentSource) source).getHost().toString();

				}

				for (TriggerValue triggerValue : violation.getTriggerValues()) {
					// With threshold 80 and trigger values 85 and 90, the text ends "Threshold:
					// 80- Value: 85- Value: 90".
					activityText = activityText + "- Value: " + triggerValue.getValue().toString();
				}

			}

			// Only the free-text values are escaped. Color, severity, status, time and image come
			// from fixed strings or times. An escaped null is concatenated as the text null.
			String messageCard = ""
					+ "{\n"
					+ "  \"summary\": \"Alert\",\n"
					+ "  \"themeColor\": \""+color+"\",\n"
					+ "  \"title\": \" "+incidentSeverity+" Incident: "+escapeJson(incidentName)+"\",\n"
					+ "  \"sections\": [\n"
					+ "    {\n"
					+ "      \"activityTitle\": \"**"+incidentStatus+"**\",\n"
					+ "      \"activitySubtitle\": \""+timeText+"\",\n"
					+ "      \"activityImage\": \""+activityImage+"\",\n"
					+ "      \"activityText\": \""+escapeJson(activityText)+"\",\n"
					+ "      \"facts\": [\n"
					+ "        {\n"
					+ "          \"name\": \""+sourceType+"\",\n"
					+ "          \"value\": \""+escapeJson(sourceName)+"\"\n"
					+ "        },\n"
					+ "        {\n"
					+ "          \"name\": \"Hosts:\",\n"
					+ "          \"value\": \""+escapeJson(sourceHost)+"\"\n"
					+ "        },\n"
					+ "        {\n"
					+ "          \"name\": \"System profile:\",\n"
					+ "          \"value\": \""+escapeJson(systemProfileName)+"\"\n"
					+ "        }\n";
				// The leading comma separates this fact from the System profile fact. The facts
				// array is closed by the block that follows.
				if(customMessage != null && !customMessage.isEmpty()) {
					messageCard = messageCard 
								+" ,{\n"
								+ "        \"name\": \"Custom text:\",\n"
								+ "        \"value\": \""+escapeJson(customMessage)+"\"\n"
								+ "   }\n";
				}

				messageCard = messageCard
					+ "],\n" 
					+ "      \"text\": \""+escapeJson(shortDescription)+"\"\n"
					+ "    }\n"
					+ "  ]\n"
					+ "}";
			
			// Write message to output stream
			byte[] messageBytes = messageCard.getBytes(StandardCharsets.UTF_8);

			// The length is the UTF-8 byte count, not the character count, because non-ASCII
			// characters take several bytes. It must be set before the output stream is opened.
			httpConnection.setFixedLengthStreamingMode(messageBytes.length);
			httpConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			httpConnection.setDoOutput(true);
			OutputStream outputStream;

			log.fine("Trying to get output stream...");
			try {
				outputStream = httpConnection.getOutputStream();
			} catch (IOException e) {
				log.severe("Exception thrown whilst getting output stream...");
				log.severe(e.toString());
				httpConnection.disconnect();
				// Returning here skips every remaining incident in the loop.
				return new Status(StatusCode.ErrorInternalException);
			}

			log.fine("Trying to write to output stream");
			try {
				outputStream.write(messageBytes);
				outputStream.close();
			} catch (IOException e) {
				log.severe("Exception thrown whilst writing to output stream...");
				log.severe(e.toString());
				httpConnection.disconnect();
				return new Status(StatusCode.ErrorInternalException);
			}

			// Send message to Microsoft Teams.
			log.fine("Trying to connect...");
			try {
				// Reading the response code is what completes the exchange, so the request is not
				// known to have reached Teams until this returns. Any code but 200 means Teams
				// rejected the card.
				if (httpConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return new Status(StatusCode.ErrorInternal);
				}
			} catch (IOException e) {
				log.severe("Exception thrown whilst writing to output stream...");
				log.severe(e.toString());
				httpConnection.disconnect();
				return new Status(StatusCode.ErrorInternalException);
			} finally {
				// Runs on every exit from the try, including the non-200 return, so each
				// incident's connection is released.
				httpConnection.disconnect();
			}
		}
		// Reached only when every incident got a 200 response; an empty incident list also returns
		// Success.
		return new Status(StatusCode.Success);
	}

	@Override
	public void teardown(ActionEnvironment env) throws Exception {
	}

	/**
	 * Maps PDK severity to the title label; a null severity yields an empty string.
	 */
	private String getSeverityAsString(Incident incident) {
		if (incident.getSeverity() != null) {
			switch (incident.getSeverity()) {
			case Error:
				return "Critical";
			case Informational:
				return "Information";
			case Warning:
				return "Warning";
			}
		}
		return "";
	}

	// Escapes a value for use inside a JSON string literal; null stays null.
	private static String escapeJson(String value) {
		if (value == null) {
			return null;
		}
		// Backslashes are doubled first so the backslashes added by the later replacements are not
		// doubled again. Example: a"b becomes a\"b. Only these five characters are rewritten.
		return value.replace("\\", "\\\\").replace("\"", "\\\"")
				.replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
	}
}
