// Stand-in for an outside OAuth 2 authorization server.
package com.zallador.standin.oauth;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * STAND-IN for an outside OAuth 2 authorization server, written from what the resource server
 * of this project sends: only its token introspection endpoint (RFC 7662 style), POST
 * /oauth2/introspect with the form field token. The caller must authenticate with the Basic
 * credentials of the client the server is started with; the answer is the JSON object
 * {"active":true,"scope":"...","client_id":"..."} for a token it was started with, else
 * {"active":false}.
 * <pre>
 * java -cp "target/classes:target/lib/*" com.zallador.standin.oauth.AuthorizationServer \
 *      &lt;port&gt; &lt;clientId&gt;:&lt;secret&gt; [&lt;token&gt;=&lt;scope&gt;[,&lt;scope&gt;...]] ...
 * </pre>
 */
public class AuthorizationServer {
	private final HttpServer server;
	private final String clientId;
	private final String secret;
	private final Map<String, String> tokens = new HashMap<>();

	public AuthorizationServer(int port, String client, String[] tokenArgs) throws IOException {
		int colon = client.indexOf(':');
		if (colon < 0) {
			throw new IllegalArgumentException("client must be <clientId>:<secret>");
		}
		clientId = client.substring(0, colon);
		secret = client.substring(colon + 1);
		for (String t : tokenArgs) {
			int eq = t.indexOf('=');
			tokens.put(eq < 0 ? t : t.substring(0, eq), eq < 0 ? "" : t.substring(eq + 1).replace(',', ' '));
		}
		server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/oauth2/introspect", this::introspect);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	private void introspect(HttpExchange ex) throws IOException {
		try {
			if (!"POST".equals(ex.getRequestMethod())) {
				send(ex, 405, "{\"error\":\"invalid_request\"}");
				return;
			}
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			String expected = "Basic " + Base64.getEncoder().encodeToString(
					(clientId + ":" + secret).getBytes(StandardCharsets.UTF_8));
			if (!expected.equals(auth)) {
				ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"introspection\"");
				send(ex, 401, "{\"error\":\"invalid_client\"}");
				return;
			}
			String token = null;
			String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			for (String pair : form.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0 && "token".equals(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8))) {
					token = URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
				}
			}
			if (token == null) {
				send(ex, 400, "{\"error\":\"invalid_request\"}");
				return;
			}
			String scope = tokens.get(token);
			System.out.println("introspect " + token + " -> " + (scope == null ? "inactive" : "active [" + scope + "]"));
			send(ex, 200, scope == null ? "{\"active\":false}"
					: "{\"active\":true,\"scope\":\"" + json(scope) + "\",\"client_id\":\"" + json(clientId) + "\"}");
		} finally {
			ex.close();
		}
	}

	private static String json(String s) {
		return s.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	private static void send(HttpExchange ex, int code, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(code, b.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(b);
		}
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 2) {
			System.err.println("usage: AuthorizationServer <port> <clientId>:<secret> [<token>=<scope>[,<scope>...]] ...");
			System.exit(2);
		}
		String[] tokenArgs = new String[args.length - 2];
		System.arraycopy(args, 2, tokenArgs, 0, tokenArgs.length);
		AuthorizationServer s = new AuthorizationServer(Integer.parseInt(args[0]), args[1], tokenArgs);
		System.out.println("Authorization server stand-in: http://localhost:" + s.getPort() + "/oauth2/introspect");
	}
}
