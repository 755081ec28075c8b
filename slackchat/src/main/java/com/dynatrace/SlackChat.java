package com.dynatrace;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.dynatrace.diagnostics.pdk.ActionEnvironment;
import com.dynatrace.diagnostics.pdk.ActionV2;
import com.dynatrace.diagnostics.pdk.Incident;
import com.dynatrace.diagnostics.pdk.Status;

/**
 * This is the main class for SlackChat Implementation.
 *
 */
public class SlackChat implements ActionV2 {

	private static Logger logger = Logger.getLogger(SlackChat.class.getName());
	private static Character NEWLINE = (char) 10;  //newline char  0A 10
	
	public SlackChat() {
	}

	@Override
	public Status setup(ActionEnvironment environment) throws Exception {
		logger.info("Inside setup() method");
		return new Status(Status.StatusCode.Success);
	}
	
	@Override
	public Status execute(ActionEnvironment env) throws Exception {
		logger.info("Inside execute() method");
		
		String strWebHookURL = env.getConfigString("WebHookURL"); // Web hook url
		String strBot = env.getConfigString("BotName");   //Slack Bot name
		String strEnv = env.getConfigString("EnvName");   //Dynatrace Env name
		boolean bAllIncidents = env.getConfigBoolean("AllIncidents");  //All Incidents flag
		boolean bResolved = env.getConfigBoolean("ResolvedIncidents");  //Resolved Incidents flag
		String strPostToChannel = env.getConfigString("Channel_name");  //Slack Channel name to post
		Status status = null;
		logger.info("Channel="+strPostToChannel+";AllIncidents="+bAllIncidents);
		Collection<Incident> incidents = env.getIncidents(); // get all incidents
		URL url = null;
		Incident incident = null;
		String strMessage="";
		if (strWebHookURL == null) {  //check whether a URL is provided
			logger.severe("No url provided or bad url "+strWebHookURL);
			status = new Status(Status.StatusCode.ErrorInternal, "No WebHookURL or bad WebHookURL provided "+strWebHookURL);		
			return status;
		}else {
			url = new URL(strWebHookURL);
		}
		Iterator<Incident> itr = incidents.iterator();
		// Iterate through each incident
		while (itr.hasNext()) { 
			incident = itr.next();
			if (bAllIncidents) // to send all incidents or just new
			{
				// With AllIncidents set, the ResolvedIncidents flag picks one side: open incidents
				// only when it is false, closed ones only when it is true.
				if ((incident.isOpen()&&(!bResolved)) || (incident.isClosed()&&bResolved)) { // check whether the incident
																		// state matches the resolved flag
					strMessage = getSlackMessage(incident, bResolved, strPostToChannel); // get the JSON formatted message
					logger.info("strMessage:"+strMessage+";strPostToChannel:"+strPostToChannel);
					if ((strPostToChannel != null)&&(!strPostToChannel.equals(""))) {
						strMessage = strMessage + ",\"channel\":\"" + escapeJson(strPostToChannel) + "\""; // Post to specific channel
					}
					if ((strBot != null)&&(!strBot.equals(""))) {
						strMessage = strMessage + ",\"username\":\"" + escapeJson(strBot) + "\""; // Post as Bot name
					}else {
						strMessage = strMessage + ",\"username\":\"AppMon\""; // Post as default bot name
					}
					// Closes the object that getSlackMessage left open; it must come after all
					// optional fields.
					strMessage = strMessage + "}";
					// Each post overwrites status, so the returned value reflects only the last
					// incident sent.
					status = new Status(sendMessage(url, strMessage)); // post the message to slack using web hook url
					logger.log(Level.INFO, status.toString());
				}

			} else {

				// Without AllIncidents, only incidents whose id contains "new" are posted,
				// whatever their open or closed state.
				if (incident.getId().contains("new")) {
					logger.info("inside 2nd if ");
					strMessage = getSlackMessage(incident, bResolved, strPostToChannel);
					// Unlike the branch above, only null is checked here, so an empty channel or
					// bot name is still sent as "".
					if (strPostToChannel != null) {
						strMessage = strMessage + ",\"channel\":\"" + escapeJson(strPostToChannel) + "\"";
					}
					if (strBot != null) {
						strMessage = strMessage + ",\"username\":\"" + escapeJson(strBot) + "\"";
					}else {
						strMessage = strMessage + ",\"username\":\"AppMon\""; // Post as default bot name
					}
					strMessage = strMessage + "}";
					status = new Status(sendMessage(url, strMessage));
					logger.log(Level.INFO, status.toString());
				}
			}
		}
		// Stays null when a URL is given but no incident matched.
		return status;
	}

	// Combine two HTTP response codes into a single plugin status code
	private Status.StatusCode getStatusCode(int firstResponseCode, int secondResponseCode) {
		if (firstResponseCode == HttpURLConnection.HTTP_OK && secondResponseCode == HttpURLConnection.HTTP_OK) {
			return Status.StatusCode.Success;
		} else if (firstResponseCode == HttpURLConnection.HTTP_OK || secondResponseCode == HttpURLConnection.HTTP_OK) {
			return Status.StatusCode.PartialSuccess;
		}
		return Status.StatusCode.ErrorInternal;
	}

	// Post the JSON message to the Slack web hook
	private Status.StatusCode sendMessage(URL url, String message) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
		int responseCode;
		try {
			OutputStream out = connection.getOutputStream();
			try {
				out.write(message.getBytes("UTF-8"));
			} finally {
				// The body must be fully written and closed before getResponseCode, which completes
				// the request and waits for the reply.
				out.close();
			}
			responseCode = connection.getResponseCode();
		} finally {
			connection.disconnect();
		}
		// Only 200 counts as success; any other code, including other 2xx codes, maps to
		// ErrorInternal.
		if (responseCode == HttpURLConnection.HTTP_OK) {
			return Status.StatusCode.Success;
		}
		logger.warning("Slack responded with HTTP " + responseCode);
		return Status.StatusCode.ErrorInternal;
	}

	// Escape backslashes, quotes and line feeds so a value can be placed inside a JSON string
	private static String escapeJson(String value) {
		// Backslashes are doubled first so the backslashes added for quotes are not doubled again,
		// e.g. a"b becomes a\"b, not a\\"b.
		return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
	}

	// Convert the incidents returned from Dynatrace to Slack Message format
	String getSlackMessage(Incident incident, boolean resolved, String strPostToChannel)
			throws UnsupportedEncodingException {
		// Returns the root JSON object left open (the attachments array closed), so execute can
		// append the channel and username fields. Every caller must add the final "}" or Slack
		// receives malformed JSON.
		return "{\"attachments\": [{  \"title\": \"" + escapeJson(getTitle(incident)) + "\",\"text\": \"" + escapeJson(getMessage(incident))
				+ "\",\"color\":\"" + getSeverityColor(incident)
				+ "\",\"fields\": [{\"title\": \"Incident Start & End Time\",\"value\": \"" + escapeJson(getState(incident, resolved))
				+ "\",\"short\": false}]}]";
	}

	String getTitle(Incident incident) {
		return incident.getIncidentRule().getViolation().getEntityId().getDisplayName() + " - "
				+ incident.getIncidentRule().getViolation().getViolatingMeasureDisplayName();
	}

	String getState(Incident incident, boolean resolved) {
		// The asterisks render each line in bold in Slack, and NEWLINE puts start and end on
		// separate lines.
		return ("*" + "Incident Start (UTC) :" + incident.getIncidentRule().getViolation().getStartTimeUTC() +"*"+ NEWLINE
				+ "*" + " Incident End (UTC) :" + incident.getIncidentRule().getViolation().getEndTimeUTC() +"*");
	}

	String getMessage(Incident incident) {
		// The triple backticks make Slack show the fields as a code block.
		return "```"+
	    "Event Type: " + incident.getEventType().toString() +NEWLINE+
	    "Impact: " + incident.getIncidentRule().getViolation().getImpactLevel().name() +NEWLINE+
	    "Severity: " + incident.getIncidentRule().getViolation().getSeverityLevel().name() +NEWLINE+
	    "Value: " + incident.getIncidentRule().getViolation().getViolatingMeasureValue()+ NEWLINE +
	    "Value Unit: " + incident.getIncidentRule().getViolation().getViolatingMeasureUnit()+ NEWLINE +
	    "Technology: " + incident.getIncidentRule().getViolation().getEntityId().getType() +"```";
	}

	String getSeverityColor(Incident incident) {
		// Closed incidents are green, and open AVAILABILITY or ERROR incidents are red. All other
		// open incidents use the last value.
		return (!incident.isOpen() ? "00ff00"
				: (incident.getIncidentRule().getViolation().getSeverityLevel().name().equals("AVAILABILITY")
						|| incident.getIncidentRule().getViolation().getSeverityLevel().name().equals("ERROR") ? "ff0000"
								: "#eab308"));

	}
	
	@Override
	public void teardown(ActionEnvironment environment) throws Exception {
		logger.info("Inside teardown() method");
	}

	
}
