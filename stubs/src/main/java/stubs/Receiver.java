// Stand-in for the Teams and Slack incoming-webhook servers: it listens on a loopback port, prints
// each body posted to it and answers with the given status.
package stubs;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class Receiver implements HttpHandler {

	public final List<String> bodies = new CopyOnWriteArrayList<>();
	public final HttpServer server;
	private final int status;

	public Receiver(int port, int status) throws IOException {
		this.status = status;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this);
		server.start();
	}

	// Usage: Receiver PORT [STATUS], the status 200 by default
	public static void main(String[] args) throws IOException {
		new Receiver(Integer.parseInt(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 200);
		System.out.println("Listening on port " + args[0]);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		System.out.println(body);
		bodies.add(body);
		exchange.sendResponseHeaders(status, -1);
		exchange.close();
	}
}
