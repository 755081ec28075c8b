/*
 * Tests the SlackChat action against a local Receiver that stands in for the Slack webhook. Each
 * test goes through execute, which reloads example.properties into the shared settings, starts a
 * receiver with the chosen status and points "WebHookURL" at it. It then applies the overrides and
 * returns the action's status as text. A test that calls execute twice must call stop in between,
 * because the slack field is overwritten and the first server would otherwise keep running.
 */
package com.dynatrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FileReader;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;

import com.dynatrace.diagnostics.pdk.ActionEnvironment;

import stubs.Receiver;

public class SlackChatTest {

	private final Properties settings = new Properties();
	private Receiver slack;

	// Runs SlackChat on the example file's incidents, changed by the given settings, against a
	// receiver that answers the given status.
	private String execute(int reply, String... changes) throws Exception {
		try (FileReader in = new FileReader("example.properties")) {
			settings.load(in);
		}
		slack = new Receiver(0, reply);
		settings.setProperty("WebHookURL", "http://localhost:" + slack.server.getAddress().getPort() + "/");
		// The changes come in key/value pairs, and a null value removes the key; for example
		// ("WebHookURL", null) drops the URL. An odd number of arguments throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < changes.length; i += 2) {
			if (changes[i + 1] == null) {
				settings.remove(changes[i]);
			} else {
				settings.setProperty(changes[i], changes[i + 1]);
			}
		}
		// String.valueOf turns a null status into "null" instead of throwing.
		return String.valueOf(new SlackChat().execute(new ActionEnvironment(settings)));
	}

	@After
	public void stop() {
		slack.server.stop(0);
	}

	@Test
	public void postsTheOpenIncidentAsAWholeMessage() throws Exception {
		assertEquals("Success", execute(200));
		assertEquals(1, slack.bodies.size());
		String body = slack.bodies.get(0);
		// The whole message is one JSON object: an attachments array, then channel and username
		// with no spaces between them.
		assertTrue(body.startsWith("{\"attachments\": [{  \"title\": \"web01 - Response time\""));
		assertTrue(body.endsWith("\"short\": false}]}],\"channel\":\"#ops\",\"username\":\"Watcher\"}"));
	}

	@Test
	public void quotesAndLineFeedsAreEscaped() throws Exception {
		execute(200, "a.rule.entity", "web \"blue\"");
		String body = slack.bodies.get(0);
		// A quote in the entity name reaches the body as a backslash and a quote.
		assertTrue(body.contains("\"title\": \"web \\\"blue\\\" - Response time\""));
		assertTrue(body.contains("Event Type: Violation\\nImpact"));
		// Line feeds in the text are sent as the two characters backslash and n, so the body
		// contains no raw line feed.
		assertEquals(-1, body.indexOf('\n'));
	}

	@Test
	public void flagsPickTheIncidentsPosted() throws Exception {
		// With ResolvedIncidents true and the file's other flags, only the db01 incident is
		// posted.
		execute(200, "ResolvedIncidents", "true");
		assertEquals(1, slack.bodies.size());
		assertTrue(slack.bodies.get(0).contains("\"title\": \"db01 - CPU usage\""));
		stop();
		// This load leaves ResolvedIncidents true from the run before, and setting AllIncidents to
		// false then posts only the web01 incident.
		execute(200, "AllIncidents", "false", "ResolvedIncidents", "true");
		assertEquals(1, slack.bodies.size());
		assertTrue(slack.bodies.get(0).contains("\"title\": \"web01 - Response time\""));
	}

	@Test
	public void emptyBotNamePostsAsAppMon() throws Exception {
		execute(200, "BotName", "");
		assertTrue(slack.bodies.get(0).endsWith(",\"username\":\"AppMon\"}"));
	}

	@Test
	public void failuresReturnErrorInternal() throws Exception {
		// A missing URL yields a status with a message, and nothing is posted even though the
		// receiver is running.
		assertTrue(execute(200, "WebHookURL", null).startsWith("ErrorInternal: No WebHookURL"));
		assertTrue(slack.bodies.isEmpty());
		stop();
		// A 500 reply gives ErrorInternal with no message.
		assertEquals("ErrorInternal", execute(500));
	}
}
