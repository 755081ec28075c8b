/*
 * Runs the MSTeams action on the incidents in example.properties against a local Receiver that
 * stands in for the Teams webhook, then checks the text of each card it receives. Before each
 * test, the settings are loaded from the file and "url" is pointed at a new receiver that answers
 * 200. The receiver keeps the bodies in the order they arrive, so index 0 is the first post.
 */
package com.Dynatrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.FileReader;
import java.net.ServerSocket;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.dynatrace.diagnostics.pdk.ActionEnvironment;

import stubs.Receiver;

public class MSTeamsTest {

	private final Properties settings = new Properties();
	private Receiver teams;

	@Before
	public void start() throws Exception {
		try (FileReader in = new FileReader("example.properties")) {
			settings.load(in);
		}
		// Port 0 lets the system pick a free port. The real port is read back from the server
		// address in the next line.
		teams = new Receiver(0, 200);
		// This must run after load so that it replaces the file's url.
		settings.setProperty("url", "http://localhost:" + teams.server.getAddress().getPort() + "/");
	}

	@After
	public void stop() {
		teams.server.stop(0);
	}

	private String execute() throws Exception {
		// Status.toString gives the bare code name when there is no message, so "Success" also
		// means no message was attached.
		return new MSTeams().execute(new ActionEnvironment(settings)).toString();
	}

	@Test
	public void postsOneCardPerIncident() throws Exception {
		assertEquals("Success", execute());
		// There is one post for each incident: the open one first (red, "Started"), then the
		// closed one (green, "Ended").
		assertEquals(2, teams.bodies.size());
		String open = teams.bodies.get(0);
		assertTrue(open.contains("\"themeColor\": \"ff0000\""));
		assertTrue(open.contains("\"title\": \" Critical Incident: Slow response\""));
		assertTrue(open.contains("\"activityTitle\": \"**Started**\""));
		// The check includes the line feed and the exact indentation, so any change to the card's
		// layout breaks it. The custom text fact is indented two spaces less than the others.
		assertTrue(open.contains("\"name\": \"Monitor\",\n          \"value\": \"probe\""));
		assertTrue(open.contains("\"name\": \"Hosts:\",\n          \"value\": \"web01\""));
		assertTrue(open.contains("\"name\": \"Custom text:\",\n        \"value\": \"Page the on-call team\""));
		String closed = teams.bodies.get(1);
		assertTrue(closed.contains("\"themeColor\": \"00ff00\""));
		assertTrue(closed.contains("\"title\": \" Warning Incident: High CPU\""));
		assertTrue(closed.contains("\"activityTitle\": \"**Ended**\""));
		assertTrue(closed.contains("\"name\": \"Agent\",\n          \"value\": \"shop-agent\""));
		assertTrue(closed.contains("\"name\": \"Hosts:\",\n          \"value\": \"db01\""));
	}

	@Test
	public void emptyCustomTextLeavesItsFactOut() throws Exception {
		// An empty value counts as no custom text, so the card has no fact for it.
		settings.setProperty("customText", "");
		assertEquals("Success", execute());
		assertFalse(teams.bodies.get(0).contains("Custom text"));
	}

	@Test
	public void urlWhereNothingListensIsAnError() throws Exception {
		// The free port is found and then closed when the try block ends, so nothing is listening
		// there when the action posts.
		try (ServerSocket free = new ServerSocket(0)) {
			settings.setProperty("url", "http://localhost:" + free.getLocalPort() + "/");
		}
		assertEquals("ErrorInternalException", execute());
	}
}
