package com.zallador.is.metadata.apiportal.publish;

import com.zallador.is.metadata.api.APIConnection;
import com.zallador.is.metadata.util.APIHttp;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sends a Swagger document to an API portal: creates the API when no identifier is known, updates the
 * API of the identifier otherwise.
 */
public class APIPortalRestClient {
	static final String BASE_PATH = "/portal/apis";

	private final APIHttp http;
	private final InputStream document;
	private final String identifier;
	private final Map<String, String> query = new LinkedHashMap<>();

	public APIPortalRestClient(APIConnection connection, InputStream document, String identifier, String type, String rsdName) {
		this.http = new APIHttp(connection, BASE_PATH);
		this.document = document;
		this.identifier = identifier;
		query.put("name", rsdName);
		query.put("type", type);
	}

	/** Publishes the document and returns the portal's identifier of the API. */
	public String invoke() throws Exception {
		return http.publish(document, "application/json", identifier, query);
	}
}
