/*
 * Sets up a temporary server home with a port, an OAuth token, a Java service compiled from source
 * and two namespace nodes, then starts the server in this JVM. The nodes are a REST descriptor and
 * a REST resource, written as XML-coded IData. Each test sends HTTP requests through send or get
 * to URLs under base. The compiled service writes the simple class name of every input into
 * "types" and the current user's name into "user", so the tests check value typing by reading its
 * output. All tests share the one server and the static base set in @BeforeAll.
 */
package com.wm.app.b2b.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.util.coder.IDataXMLCoder;

/** A package with a RAD (/items, /items/{id}, /items/special, /{coll}/{id}) and a Java service reporting the types of its inputs and its user. */
class RADHandlerTest {
	static String base;
	static final HttpClient client = HttpClient.newHttpClient();
	static final ObjectMapper json = new ObjectMapper();

	@BeforeAll
	static void start() throws Exception {
		// Opening a socket on port 0 lets the system pick an unused port; it is read, the socket
		// is closed, and the number goes into server.cnf and base.
		File home = Files.createTempDirectory("radhome").toFile();
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		write(new File(home, "config/server.cnf"), "watt.server.port=" + port + "\n");
		// Declares token tk for client app with owner alice and scope items;
		// bearerTokenReachesTheResourceAsItsOwner sends this token and expects alice as the user.
		write(new File(home, "config/oauth.cnf"), "client.app.enabled=true\nscope.items.values=/rad/items.api\n"
				+ "token.tk.client_id=app\ntoken.tk.owner=alice\ntoken.tk.scopes=items\n");
		File pkg = new File(home, "packages/Items");
		File src = new File(pkg, "src/items/svc.java");
		// The loop reads the pipeline before the two puts, so "types" lists only the inputs, in
		// cursor order. A check such as contains("id=Integer flag=Boolean") passes only if id
		// comes directly before flag.
		write(src, "package items;\nimport com.wm.data.*;\npublic class svc {\n public static void run(IData p) {\n"
				+ " IDataCursor c = p.getCursor(); StringBuilder t = new StringBuilder();\n"
				+ " while (c.next()) t.append(c.getKey()).append('=').append(c.getValue().getClass().getSimpleName()).append(' ');\n"
				+ " IDataUtil.put(c, \"types\", t.toString());\n"
				+ " IDataUtil.put(c, \"user\", com.wm.app.b2b.server.InvokeState.getCurrentUser().getName()); c.destroy();\n }\n}\n");
		File classes = new File(pkg, "code/classes");
		classes.mkdirs();
		// The output goes into the package's code/classes, and the class path is the location that
		// holds IData. A result other than 0 fails setup. getSystemJavaCompiler returns null when
		// the JVM has no compiler, so these tests need a JDK.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.getPath(), "-cp",
				new File(IData.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath(), src.getPath()));
		// Parameter specs follow param's "name:type:in[:format]" form. addRootElementToResponse
		// and the Item response refs are what the XML test relies on to get an <Item> root. Both
		// the literal /items/special and the template /{coll}/{id} are declared, and
		// unknownPathOtherMethodAndBadValuesAreAnswered checks how they resolve.
		ndf(pkg, "items.api/ItemsRAD", rec("node_type", "RestDescriptor", "addRootElementToResponse", "true",
				"resourceNodeNames", new String[] { "items.api:items" },
				"paths", new IData[] {
						rec("path", "/items", "operations", new IData[] {
								op("GET", null, "limit:integer:query", "tags:integer:query:pipes", "since:date:query", "X-Scale:decimal:header"),
								op("POST", "Item", "body:reference:body") }),
						rec("path", "/items/{id}", "operations", new IData[] {
								op("GET", "Item", "id:integer:path", "flag:boolean:query", "at:date-time:query", "whens:date-time:query:csv") }),
						rec("path", "/items/special", "operations", new IData[] { op("GET", null) }),
						rec("path", "/{coll}/{id}", "operations", new IData[] { op("GET", null, "id:integer:path") }) },
				"definitions", new IData[] { rec("name", "Item", "properties", new IData[] { param("id:integer:body"),
						param("name:string:body"), param("date:date:body"), param("when:date-time:body"),
						param("whens:date-time:body:csv") }) }));
		// Methods are given once as a comma string and once as a String array, so both forms are
		// read. Every template runs items.svc:run. DELETE appears nowhere, and the tests expect
		// 405 for it.
		ndf(pkg, "items.api/items", rec("node_type", "RestResource", "operations", new IData[] {
				rec("urlTemplate", "/items", "methods", "GET,POST", "serviceName", "items.svc:run"),
				rec("urlTemplate", "/items/{id}", "methods", new String[] { "GET" }, "serviceName", "items.svc:run"),
				rec("urlTemplate", "/items/special", "methods", "GET", "serviceName", "items.svc:run"),
				rec("urlTemplate", "/{coll}/{id}", "methods", "GET", "serviceName", "items.svc:run") }));
		// Runs only after every file under home exists. base ends in the descriptor's name
		// items.api:ItemsRAD under /rad, and tests append a path or query to it.
		Server.main(new String[] { "-home", home.getPath() });
		base = "http://localhost:" + port + "/rad/items.api:ItemsRAD";
	}

	/**
	 * Pairs kv into two-element rows. An odd trailing key is dropped because kv.length / 2 rounds
	 * down: rec("a", 1, "b") gives one row {a, 1}.
	 */
	static IData rec(Object... kv) {
		Object[][] rows = new Object[kv.length / 2][];
		for (int i = 0; i < rows.length; i++)
			rows[i] = new Object[] { kv[2 * i], kv[2 * i + 1] };
		return IDataFactory.create(rows);
	}

	/** "name:type:in[:collectionFormat]"; a collection format makes an array, type reference refers to Item. */
	static IData param(String spec) {
		// For example, "tags:integer:query:pipes" splits into four parts and gives name tags, type
		// integer, in query, array true, collectionFormat pipes. A spec with fewer than three
		// parts throws ArrayIndexOutOfBoundsException.
		String[] p = spec.split(":");
		IData r = rec("name", p[0], "type", p[1], "in", p[2]);
		if (p.length > 3)
			r = rec("name", p[0], "type", p[1], "in", p[2], "array", "true", "collectionFormat", p[3]);
		// A reference spec such as "body:reference:body" keeps only name and in and points at
		// Item. Its type and any format are dropped.
		return p[1].equals("reference") ? rec("name", p[0], "in", p[2], "ref", "Item") : r;
	}

	/**
	 * With a null responseRef no response entry is written. op("GET", null) yields an empty
	 * parameters array.
	 */
	static IData op(String method, String responseRef, String... params) {
		IData[] ps = new IData[params.length];
		for (int i = 0; i < ps.length; i++)
			ps[i] = param(params[i]);
		return responseRef == null ? rec("method", method, "parameters", ps)
				: rec("method", method, "parameters", ps, "response", rec("ref", responseRef));
	}

	static void ndf(File pkg, String path, IData data) throws Exception {
		// Dots become directory levels: "items.api/ItemsRAD" is written to
		// ns/items/api/ItemsRAD/node.ndf.
		new IDataXMLCoder().writeToFile(new File(pkg, "ns/" + path.replace('.', '/') + "/node.ndf"), data);
	}

	static void write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), text);
	}

	/**
	 * headers holds name/value pairs in turn, and an odd count makes Builder.headers throw. A null
	 * body sends no body, and a null contentType sends no Content-Type header.
	 */
	static HttpResponse<String> send(String method, String path, String contentType, String body, String... headers)
			throws Exception {
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(base + path)).method(method,
				body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
		if (contentType != null)
			b.header("Content-Type", contentType);
		// Guarded because Builder.headers rejects a zero-length argument list.
		if (headers.length > 0)
			b.headers(headers);
		return client.send(b.build(), HttpResponse.BodyHandlers.ofString());
	}

	static JsonNode get(String path, String... headers) throws Exception {
		HttpResponse<String> r = send("GET", path, null, null, headers);
		// The response body becomes the failure message, so an error page shows in the report
		// before the JSON parse is tried.
		assertEquals(200, r.statusCode(), r.body());
		return json.readTree(r.body());
	}

	@Test
	void getReachesServiceWithTypedPathParameter() throws Exception {
		// The path segment "7" must come back as the number 7, and flag must be typed Boolean.
		JsonNode out = get("/items/7?flag=true");
		assertEquals(7, out.get("id").asInt());
		assertTrue(out.get("types").asText().contains("id=Integer flag=Boolean"), out.toString());
	}

	@Test
	void bearerTokenReachesTheResourceAsItsOwner() throws Exception {
		assertEquals("alice", get("/items/7", "Authorization", "Bearer tk").get("user").asText());
	}

	@Test
	void queryHeaderAndBodyValuesAreTypedAndDatesWrittenBackAsText() throws Exception {
		// %7C is an encoded '|', so tags is "1|2|3" in pipes format. The test expects it typed
		// Integer[] and written back as the JSON array [1,2,3].
		JsonNode out = get("/items?limit=5&tags=1%7C2%7C3&since=2024-01-01", "X-Scale", "1.25");
		assertTrue(out.get("types").asText().contains("limit=Integer tags=Integer[] since=Date"), out.toString());
		assertTrue(out.get("types").asText().contains("X-Scale=BigDecimal"), out.toString());
		assertEquals("[1,2,3]", out.get("tags").toString());
		// %2B is an encoded '+' for the +02:00 offset. "yes" must read as false: asBoolean(true)
		// returns true for a missing or non-boolean node, so only a real false passes.
		out = get("/items/8?flag=yes&at=2024-05-01T10:15:30%2B02:00");
		assertEquals(false, out.get("flag").asBoolean(true));
		assertTrue(out.get("types").asText().contains("at=Date"), out.toString());
		assertEquals(Instant.parse("2024-05-01T08:15:30Z"), OffsetDateTime.parse(out.get("at").asText()).toInstant());
		// For the csv array, the second element must come back as that instant shown as a local
		// date-time in the JVM's default zone, without an offset.
		out = get("/items/9?whens=2024-05-01T10:15:30Z,2024-05-02T11:00:00Z");
		assertEquals(LocalDateTime.ofInstant(Instant.parse("2024-05-02T11:00:00Z"), ZoneId.systemDefault()).toString(),
				out.get("whens").get(1).asText(), out.toString());

		// The JSON strings "3" and the date texts must be typed by the Item definition.
		// LocalDateTime.toString leaves out zero seconds, which gives the expected
		// "2024-02-29T08:00".
		HttpResponse<String> r = send("POST", "/items", "application/json",
				"{\"id\":\"3\",\"name\":\"pen\",\"date\":\"2024-02-29\",\"when\":\"2024-02-29T08:00:00Z\"}");
		assertEquals(200, r.statusCode(), r.body());
		out = json.readTree(r.body());
		assertTrue(out.get("types").asText().contains("id=Integer name=String date=Date when=Date"), r.body());
		assertEquals("2024-02-29", out.get("date").asText());
		assertEquals("2024-02-29T08:00", out.get("when").asText());
		assertEquals(3, out.get("id").asInt());

		// For an array body the exact response must be the elements in order, with ids as numbers,
		// absent fields left out and no types or user entries.
		r = send("POST", "/items", "application/json", "[{\"id\":\"1\",\"date\":\"2024-02-29\"},{\"id\":\"2\"}]");
		assertEquals("[{\"id\":1,\"date\":\"2024-02-29\"},{\"id\":2}]", r.body());
	}

	@Test
	void unknownPathOtherMethodAndBadValuesAreAnswered() throws Exception {
		// The expected status codes: 404 for a path no template matches or with an extra segment,
		// 405 for an undeclared method, 400 for a non-integer id, 200 for the literal
		// /items/special, and 400 for a body date not in ISO form.
		assertEquals(404, send("GET", "/nothing", null, null).statusCode());
		assertEquals(404, send("GET", "/items/7/more", null, null).statusCode());
		assertEquals(405, send("DELETE", "/items/7", null, null).statusCode());
		assertEquals(400, send("GET", "/items/seven", null, null).statusCode());
		assertEquals(200, send("GET", "/items/special", null, null).statusCode());
		assertEquals(400, send("POST", "/items", "application/json", "{\"date\":\"29.02.2024\"}").statusCode());
	}

	@Test
	void swaggerDocumentNamesThePaths() throws Exception {
		// "?swagger.json" is appended with no slash, and 186 uses "/?swagger.yaml", so both URL
		// forms are covered. In the JSON pointers, ~1 stands for '/', and parameters/1 is tags,
		// the second GET parameter.
		JsonNode doc = get("?swagger.json");
		assertEquals("2.0", doc.get("swagger").asText());
		assertTrue(doc.get("paths").has("/items") && doc.get("paths").has("/items/{id}"), doc.toString());
		assertEquals("pipes", doc.at("/paths/~1items/get/parameters/1/collectionFormat").asText());
		assertEquals("#/definitions/Item", doc.at("/paths/~1items~1{id}/get/responses/200/schema/$ref").asText());
		assertEquals("date", doc.at("/definitions/Item/properties/date/format").asText());
		HttpResponse<String> yaml = send("GET", "/?swagger.yaml", null, null);
		assertTrue(yaml.headers().firstValue("Content-Type").orElse("").startsWith("application/yaml"));
		assertTrue(yaml.body().startsWith("swagger: \"2.0\"") && yaml.body().contains("/items/{id}:"), yaml.body());
	}

	@Test
	void xmlUsesTheResponseDefinitionAsRootElement() throws Exception {
		// The Accept header alone must switch the response to XML. The POST sends an XML body and
		// must still get typed inputs, as the "types" text shows.
		HttpResponse<String> r = send("GET", "/items/7", null, null, "Accept", "application/xml");
		assertTrue(r.body().contains("<Item><id>7</id>"), r.body());
		r = send("POST", "/items", "application/xml", "<Item><id>4</id><name>cup</name></Item>", "Accept", "text/xml");
		assertTrue(r.body().contains("<Item><id>4</id><name>cup</name>"), r.body());
		assertTrue(r.body().contains("id=Integer name=String"), r.body());
	}
}
