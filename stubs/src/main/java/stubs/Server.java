// Stand-in for the Dynatrace server's part: it creates an action by its class name, hands it the
// settings and incidents read from a properties file, and prints the status of each call.
package stubs;

import java.io.FileReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import com.dynatrace.diagnostics.pdk.ActionEnvironment;
import com.dynatrace.diagnostics.pdk.ActionV2;

public class Server {

	// Usage: Server ACTION_CLASS SETTINGS_FILE
	public static void main(String[] args) throws Exception {
		Properties settings = new Properties();
		try (Reader in = new FileReader(args[1], StandardCharsets.UTF_8)) {
			settings.load(in);
		}
		ActionEnvironment env = new ActionEnvironment(settings);
		ActionV2 action = (ActionV2) Class.forName(args[0]).getDeclaredConstructor().newInstance();
		System.out.println("setup: " + action.setup(env));
		System.out.println("execute: " + action.execute(env));
		action.teardown(env);
		System.out.println("teardown: done");
	}
}
