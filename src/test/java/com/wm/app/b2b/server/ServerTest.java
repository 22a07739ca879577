/*
 * Starts the server in this JVM on a temporary home with a users file and two packages, each with
 * an adder service generated from source and compiled at setup. One of them, Off, is disabled by
 * its manifest. Tests call services over HTTP under /invoke/, with or without Basic credentials,
 * and check status codes, JSON bodies, the server log and the package state.
 */
package com.wm.app.b2b.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.util.coder.IDataXMLCoder;

/** Starts the server on a temporary home with a package holding a compiled Java service. */
class ServerTest {
	static String base;
	static final HttpClient client = HttpClient.newHttpClient();

	@BeforeAll
	static void start() throws Exception {
		File home = Files.createTempDirectory("serverhome").toFile();
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		write(new File(home, "config/server.cnf"), "watt.server.port=" + port + "\n");
		// Administrator with password manage is the login used by the tests. Default in Everybody
		// is the account the unauthenticated call in invokesPackageServiceOverHttp is expected to
		// run as.
		write(new File(home, "config/users.cnf"), "Administrator.password=manage\nAdministrator.groups=Administrators\nDefault.groups=Everybody\n");
		javaService(home, "Adder", "adder.math", "add", "");
		// The same service code as Adder, but the manifest line enabled=false is expected to keep
		// off.svc:run out of the namespace.
		javaService(home, "Off", "off.svc", "run", "enabled=false\n");
		Server.main(new String[] { "-home", home.getPath() });
		base = "http://localhost:" + port + "/invoke/";
	}

	/** A package with a Java service adding a and b into sum, its node declaring only sum as output. */
	static void javaService(File home, String pkg, String cls, String method, String manifest) throws Exception {
		// For cls "adder.math" and method "add" this writes src/adder/math.java declaring package
		// adder and class math. The node goes to ns/adder/math/add/node.ndf. A cls without a dot
		// makes substring(0, -1) throw.
		File dir = new File(home, "packages/" + pkg);
		write(new File(dir, "manifest.cnf"), manifest);
		File src = new File(dir, "src/" + cls.replace('.', '/') + ".java");
		int dot = cls.lastIndexOf('.');
		// String.valueOf lets a JSON number such as 40 and a query string such as "2" parse alike.
		// A missing input becomes "null" and makes parseLong throw. The sum is stored as a String,
		// which is why the JSON shows "5" in quotes.
		write(src, "package " + cls.substring(0, dot) + ";\nimport com.wm.data.*;\npublic class " + cls.substring(dot + 1)
				+ " {\n public static void " + method + "(IData p) {\n IDataCursor c = p.getCursor();\n"
				+ " long a = Long.parseLong(String.valueOf(IDataUtil.get(c, \"a\")));\n"
				+ " long b = Long.parseLong(String.valueOf(IDataUtil.get(c, \"b\")));\n"
				+ " IDataUtil.put(c, \"sum\", String.valueOf(a + b));\n c.destroy();\n }\n}\n");
		File classes = new File(dir, "code/classes");
		classes.mkdirs();
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.getPath(), "-cp",
				new File(IData.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath(), src.getPath()));
		File ndf = new File(dir, "ns/" + cls.replace('.', '/') + "/" + method + "/node.ndf");
		ndf.getParentFile().mkdirs();
		// The test compares the response body with exactly {"sum":"5"} even though a and b stay in
		// the pipeline, so this sig_out list decides which keys come back.
		new IDataXMLCoder().writeToFile(ndf, IDataFactory.create(new Object[][] {
				{ "node_type", "service" }, { "sig_out", new String[] { "sum" } } }));
	}

	static void write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), text);
	}

	/**
	 * Builds the Basic header from user:password, UTF-8 encoded and then Base64 encoded. A null
	 * user sends no Authorization header at all.
	 */
	static HttpResponse<String> send(HttpRequest.Builder b, String user, String password) throws Exception {
		if (user != null) {
			b.header("Authorization", "Basic " + Base64.getEncoder()
					.encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
		}
		return client.send(b.build(), HttpResponse.BodyHandlers.ofString());
	}

	@Test
	void invokesPackageServiceOverHttp() throws Exception {
		assertTrue(Server.isRunning());
		HttpResponse<String> r = send(HttpRequest.newBuilder(URI.create(base + "adder.math:add?a=2&b=3")), "Administrator", "manage");
		assertEquals(200, r.statusCode());
		assertEquals("{\"sum\":\"5\"}", r.body());
		// JSON body in, no Authorization header: runs as Default
		r = send(HttpRequest.newBuilder(URI.create(base + "adder.math/add")).header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString("{\"a\":40,\"b\":2}")), null, null);
		assertEquals("{\"sum\":\"42\"}", r.body());
		// Reads the watt.server.home system property, which the test expects the server to have
		// set to its home when it started.
		String log = Files.readString(new File(System.getProperty("watt.server.home"), "logs/server.log").toPath());
		assertTrue(log.contains("Server started"), log);
	}

	@Test
	void refusesWrongPasswordUnknownServiceAndDisabledPackage() throws Exception {
		// A wrong password must give 401 with a Basic challenge and must not run the service.
		HttpResponse<String> r = send(HttpRequest.newBuilder(URI.create(base + "adder.math:add?a=2&b=3")), "Administrator", "wrong");
		assertEquals(401, r.statusCode());
		assertTrue(r.headers().firstValue("WWW-Authenticate").orElse("").startsWith("Basic realm="));
		assertFalse(r.body().contains("sum"));

		assertEquals(404, send(HttpRequest.newBuilder(URI.create(base + "adder.math:nothing")), "Administrator", "manage").statusCode());

		// The disabled package must be loaded but not enabled and its node absent, so invoking it
		// gives the same 404 as an unknown service.
		assertFalse(PackageManager.getPackage("Off").getState().isEnabled());
		assertNull(Namespace.current().getNode("off.svc:run"));
		assertEquals(404, send(HttpRequest.newBuilder(URI.create(base + "off.svc:run?a=1&b=1")), "Administrator", "manage").statusCode());
	}
}
