package com.zallador.is.metadata.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.is.metadata.api.APIConnection;
import com.zallador.is.metadata.resources.APMessageBundle;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.Map;

/**
 * The HTTP calls the portal and gateway clients share: create (POST), update (PUT) and read (GET) an
 * API under a base path of the connection's host, with basic authentication, answers in JSON. A call
 * that fails logs why: the host and the answer's status, or the connection error.
 */
public class APIHttp {
	private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
	private static final ObjectMapper MAPPER = new ObjectMapper();

	private final APIConnection connection;
	private final String basePath;

	public APIHttp(APIConnection connection, String basePath) {
		this.connection = connection;
		this.basePath = basePath;
	}

	/**
	 * Sends the document: updates the API of the identifier when one is given and known to the host,
	 * otherwise creates a new API. Returns the identifier the host answers with.
	 */
	public String publish(InputStream document, String contentType, String identifier, Map<String, String> query)
			throws IOException, InterruptedException {
		byte[] body = document.readAllBytes();
		if (identifier != null && !identifier.isEmpty()) {
			HttpResponse<String> rsp = send("PUT", "/" + enc(identifier), query, body, contentType);
			if (rsp.statusCode() != 404) {
				return idOf(check("PUT", rsp));
			}
		}
		return idOf(check("POST", send("POST", "", query, body, contentType)));
	}

	/** Reads the API of the identifier as JSON. */
	public JsonNode get(String identifier) throws IOException, InterruptedException {
		return check("GET", send("GET", "/" + enc(identifier), null, null, null));
	}

	private HttpResponse<String> send(String method, String path, Map<String, String> query, byte[] body,
			String contentType) throws IOException, InterruptedException {
		String host = connection.getHost();
		StringBuilder url = new StringBuilder(host.startsWith("http://") || host.startsWith("https://") ? host : "http://" + host);
		url.append(basePath).append(path);
		if (query != null && !query.isEmpty()) {
			char sep = '?';
			for (Map.Entry<String, String> e : query.entrySet()) {
				if (e.getValue() != null) {
					url.append(sep).append(enc(e.getKey())).append('=').append(enc(e.getValue()));
					sep = '&';
				}
			}
		}
		HttpRequest.Builder req = HttpRequest.newBuilder(URI.create(url.toString())).timeout(Duration.ofSeconds(30))
				.header("Accept", "application/json");
		if (connection.getUserName() != null) {
			String user = connection.getUserName() + ":" + (connection.getPassword() == null ? "" : connection.getPassword());
			req.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)));
		}
		if (body != null) {
			req.header("Content-Type", contentType);
			req.method(method, HttpRequest.BodyPublishers.ofByteArray(body));
		} else {
			req.method(method, HttpRequest.BodyPublishers.noBody());
		}
		try {
			return CLIENT.send(req.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new IOException(APLog.error(APMessageBundle.API_CONNECTION_ERROR, host, method, url, e), e);
		}
	}

	private JsonNode check(String method, HttpResponse<String> rsp) throws IOException {
		if (rsp.statusCode() / 100 != 2) {
			throw new IOException(APLog.error(APMessageBundle.API_PUBLISH_HTTP_ERROR, connection.getHost(),
					rsp.statusCode(), rsp.body(), method, rsp.uri().getPath()));
		}
		return MAPPER.readTree(rsp.body());
	}

	private static String idOf(JsonNode answer) throws IOException {
		JsonNode id = answer.get("id");
		if (id == null || id.asText().isEmpty()) {
			throw new IOException("No API identifier in the answer: " + answer);
		}
		return id.asText();
	}

	private static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}
}
