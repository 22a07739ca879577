/*
 * Runs one server inside the test JVM from a temporary home whose config files define users, OAuth
 * clients, scopes and bearer tokens. Each test then calls a single service with a token and checks
 * the status, the WWW-Authenticate challenge, the error code in the HTML body and optional
 * headers. Shared static state links the tests: the port, the oauth.cnf file that some tests
 * append to (nothing resets it), and the second server process. Tests that change a system
 * property set it back in a finally block, and their assertions expect the server to read those
 * properties on each request.
 */
package com.zallador.is.oauth;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.b2b.server.Server;
import com.zallador.standin.oauth.AuthorizationServer;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ResourceServerTest {
	/**
	 * Every request goes to this service, so a token gets 200 only when one of its scopes maps to
	 * oauthtest.svc:whoami.
	 */
	static final String SVC = "/invoke/oauthtest.svc:whoami";
	static final String USERS = "Administrator.password=manage\nAdministrator.groups=Administrators\n";
	/**
	 * Base config: enabled client app, scope who covering whoami, and token t-good owned by alice
	 * with scope who; the second server reuses it with t-good renamed to r-good.
	 */
	static final String OAUTH = "client.app.enabled=true\nscope.who.values=oauthtest.svc:whoami\n"
			+ "token.t-good.client_id=app\ntoken.t-good.owner=alice\ntoken.t-good.scopes=who\n";
	/**
	 * One directory for the whole class; it holds both server homes and the second server's log.
	 */
	@TempDir
	static File tmp;
	static int port;
	static File oauthCnf;
	static Process second;

	@BeforeAll
	static void start() throws Exception {
		port = freePort();
		File home = new File(tmp, "home1");
		// Extra tokens for the failure cases: t-off belongs to the disabled client off; t-narrow
		// has scopes ghost (not defined) and other (mapped to a different service); t-nobody has
		// client and scope but no owner.
		oauthCnf = write(home, "oauth.cnf", OAUTH
				+ "client.off.enabled=false\ntoken.t-off.client_id=off\ntoken.t-off.owner=alice\ntoken.t-off.scopes=who\n"
				+ "scope.other.values=oauthtest.svc:other\n"
				+ "token.t-narrow.client_id=app\ntoken.t-narrow.owner=alice\ntoken.t-narrow.scopes=ghost other\n"
				+ "token.t-nobody.client_id=app\ntoken.t-nobody.scopes=who\n");
		write(home, "server.cnf", "watt.server.port=" + port + "\n");
		write(home, "users.cnf", USERS);
		// Requests are sent as soon as this returns, and stop() never shuts this in-process server
		// down.
		Server.main(new String[] { "-home", home.getPath() });
	}

	@AfterAll
	static void stop() {
		if (second != null) {
			second.destroy();
		}
	}

	/**
	 * Creates the config folder as needed and replaces any existing file; returns the file so
	 * start() can keep oauth.cnf for later appends.
	 */
	static File write(File home, String name, String text) throws Exception {
		File f = new File(home, "config/" + name);
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), text);
		return f;
	}

	static int freePort() throws Exception {
		// Port 0 lets the OS choose a free port; the socket is closed on return, so the port is
		// only known to be free at that moment.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/**
	 * A fresh client per call, sending no credentials except the bearer header.
	 */
	static HttpResponse<String> get(String token) throws Exception {
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + SVC))
				.header("Authorization", "Bearer " + token).build(), HttpResponse.BodyHandlers.ofString());
	}

	static String challenge(HttpResponse<String> r) {
		// Null when the header is absent, which the disabled-client test asserts.
		return r.headers().firstValue("WWW-Authenticate").orElse(null);
	}

	@Test
	void tokenAddedLaterIsFound() throws Exception {
		// t-late is unknown at first; after the append the same running server answers 200 as
		// carol, so it must see edits to oauth.cnf without a restart.
		assertEquals(401, get("t-late").statusCode());
		Files.writeString(oauthCnf.toPath(), "token.t-late.client_id=app\ntoken.t-late.owner=carol\n"
				+ "token.t-late.scopes=who\n", StandardOpenOption.APPEND);
		HttpResponse<String> r = get("t-late");
		assertEquals(200, r.statusCode(), r.body());
		assertTrue(r.body().contains("carol"), r.body());
	}

	@Test
	void unknownToken401WithChallengeAndOptionalErrorHeader() throws Exception {
		HttpResponse<String> r = get("nope");
		assertEquals(401, r.statusCode());
		assertTrue(challenge(r).startsWith("Bearer realm=") && challenge(r).contains("error=\"invalid_token\""),
				challenge(r));
		assertTrue(r.body().contains("<html>") && r.body().contains("ISS.0010.8044"), r.body());
		assertFalse(r.headers().firstValue("X-OAuth-Error").isPresent());
		assertEquals(401, get("t-nobody").statusCode()); // in scope, but without owner
		// With this property set to TRUE the error code also appears in an X-OAuth-Error header;
		// afterwards it is set to "false" rather than cleared.
		System.setProperty("watt.server.oauth.custom.responseHeader", "TRUE");
		try {
			assertTrue(get("nope").headers().firstValue("X-OAuth-Error").orElse("").contains("ISS.0010.8044"));
		} finally {
			System.setProperty("watt.server.oauth.custom.responseHeader", "false");
		}
	}

	@Test
	void disabledClient400WithoutChallengeUnlessCheckOff() throws Exception {
		HttpResponse<String> r = get("t-off");
		// A disabled client's token gets 400 with no challenge and code 8045; with disableTokens
		// off the same token is accepted.
		assertEquals(400, r.statusCode());
		assertNull(challenge(r));
		assertTrue(r.body().contains("ISS.0010.8045"), r.body());
		System.setProperty("watt.server.oauth.disableClient.disableTokens", "false");
		try {
			assertEquals(200, get("t-off").statusCode());
		} finally {
			System.setProperty("watt.server.oauth.disableClient.disableTokens", "true");
		}
	}

	@Test
	void outOfScope403() throws Exception {
		HttpResponse<String> r = get("t-narrow");
		// t-narrow is valid but none of its scopes reaches whoami, so the answer is 403
		// insufficient_scope, not 401.
		assertEquals(403, r.statusCode());
		assertTrue(challenge(r).contains("error=\"insufficient_scope\""), challenge(r));
	}

	@Test
	void externalIntrospectionInactiveVersusActiveInScope() throws Exception {
		// Listens on a free port, accepts the rs:s3cret client credentials and knows e-good with
		// scope who and e-wide with scope all; e-inactive is not listed.
		AuthorizationServer as = new AuthorizationServer(0, "rs:s3cret", new String[] { "e-good=who", "e-wide=all" });
		// Alias ext points at that server's introspection endpoint with matching credentials; the
		// 200 body shows bob, the configured userName, as the user the request runs as.
		Files.writeString(oauthCnf.toPath(), "external.ext.introspectionEndpoint=http://localhost:" + as.getPort()
				+ "/oauth2/introspect\nexternal.ext.clientId=rs\nexternal.ext.clientSecret=s3cret\n"
				+ "external.ext.userName=bob\n", StandardOpenOption.APPEND);
		System.setProperty("watt.server.oauth.authServer.alias", "ext");
		try {
			HttpResponse<String> r = get("e-good");
			assertEquals(200, r.statusCode(), r.body());
			assertTrue(r.body().contains("bob"), r.body());
			assertEquals(401, get("e-inactive").statusCode());
			// The scope all is not defined in oauth.cnf, so an active token still gets 401.
			assertEquals(401, get("e-wide").statusCode()); // active, but its scope maps to nothing here
		} finally {
			System.setProperty("watt.server.oauth.authServer.alias", "local");
		}
	}

	@Test
	void remoteServerDecidesAndItsErrorIsReportedLocally() throws Exception {
		// Builds a second home with its own port and the same users; its only token is r-good.
		int port2 = freePort();
		File home2 = new File(tmp, "home2");
		write(home2, "server.cnf", "watt.server.port=" + port2 + "\n");
		write(home2, "users.cnf", USERS);
		write(home2, "oauth.cnf", OAUTH.replace("t-good", "r-good"));
		// remote.cnf goes into the first server's home while that server is running; the alias is2
		// prefixes the host, port and credentials keys.
		write(new File(tmp, "home1"), "remote.cnf", "is2.host=localhost\nis2.port=" + port2
				+ "\nis2.user=Administrator\nis2.password=manage\n");
		// Starts the second server in a separate JVM with the same java binary and class path; its
		// output and errors go to second.log.
		second = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), Server.class.getName(), "-home", home2.getPath())
				.redirectErrorStream(true).redirectOutput(new File(tmp, "second.log")).start();
		// Tries to connect every 100 ms and fails after 300 attempts (about 30 seconds) or as soon
		// as the process has exited.
		for (int i = 0; ; i++) {
			try (Socket s = new Socket("localhost", port2)) {
				break;
			} catch (Exception e) {
				assertTrue(i < 300 && second.isAlive(), "second server did not start");
				Thread.sleep(100);
			}
		}
		System.setProperty("watt.server.oauth.authServer.alias", "is2");
		try {
			HttpResponse<String> r = get("r-good");
			assertEquals(200, r.statusCode(), r.body());
			assertTrue(r.body().contains("alice"), r.body());
			// t-good exists only on the first server, so once is2 decides, the answer is 401
			// invalid_token with code 8044.
			r = get("t-good"); // registered here, not on the second server
			assertEquals(401, r.statusCode(), r.body());
			assertTrue(challenge(r).contains("invalid_token") && r.body().contains("ISS.0010.8044"), r.body());
		} finally {
			System.setProperty("watt.server.oauth.authServer.alias", "local");
		}
	}
}
