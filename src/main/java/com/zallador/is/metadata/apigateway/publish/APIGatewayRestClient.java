package com.zallador.is.metadata.apigateway.publish;

import com.fasterxml.jackson.databind.JsonNode;
import com.zallador.is.metadata.api.APIConnection;
import com.zallador.is.metadata.api.beans.APIBean;
import com.zallador.is.metadata.util.APIHttp;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sends a Swagger (RAD) or WSDL (WSD) document to an API gateway and reads back an API's name and version.
 */
public class APIGatewayRestClient {
	static final String BASE_PATH = "/gateway/apis";

	private final APIConnection connection;
	private final APIHttp http;
	private InputStream document;
	private String identifier;
	private APIBean bean;

	public APIGatewayRestClient(APIConnection connection) {
		this.connection = connection;
		this.http = new APIHttp(connection, BASE_PATH);
	}

	public APIGatewayRestClient(APIConnection connection, InputStream document, String identifier, APIBean bean) {
		this(connection);
		this.document = document;
		this.identifier = identifier;
		this.bean = bean;
	}

	/** Publishes the document and returns the gateway's identifier of the API. */
	public String invoke() throws Exception {
		Map<String, String> query = new LinkedHashMap<>();
		query.put("name", bean.getDescriptorName());
		query.put("type", bean.getType());
		String contentType = "WSD".equalsIgnoreCase(bean.getType()) ? "text/xml" : "application/json";
		return http.publish(document, contentType, identifier, query);
	}

	/** The name and version the gateway holds for the API of the identifier. */
	public APIBean getApiNameAndVersion(String descriptorName, String identifier) throws Exception {
		if (identifier == null || identifier.isEmpty()) {
			throw new IOException(descriptorName + " has not been published to API gateway " + connection.getHost());
		}
		JsonNode api = http.get(identifier);
		APIBean result = new APIBean();
		result.setDescriptorName(descriptorName);
		result.setApiName(api.path("apiName").asText(""));
		result.setApiVersion(api.path("apiVersion").asText(""));
		return result;
	}
}
