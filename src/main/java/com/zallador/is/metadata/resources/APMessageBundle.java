/*
 * Holds the texts that APLog formats and logs for API portal and gateway publishing;
 * ResourceBundle.getBundle finds it under this class's name. Each {n} placeholder takes the n-th
 * argument passed to APLog, already turned into a string.
 */
package com.zallador.is.metadata.resources;

import java.util.ListResourceBundle;

/**
 * Texts of the API portal / API gateway publishing messages; the constants are the keys.
 */
public class APMessageBundle extends ListResourceBundle {
	/**
	 * Each key's value equals its name; InvalidNamespaceException builds this key, or the portal
	 * one below that has no constant, as its target plus "_INVALID_NAMESPACE".
	 */
	public static final String API_GATEWAY_INVALID_NAMESPACE = "API_GATEWAY_INVALID_NAMESPACE";
	public static final String API_GATEWAY_INTERNAL_ERROR = "API_GATEWAY_INTERNAL_ERROR";
	public static final String API_GATEWAY_CNF_READ_ERROR = "API_GATEWAY_CNF_READ_ERROR";
	public static final String API_GATEWAY_CNF_WRITE_ERROR = "API_GATEWAY_CNF_WRITE_ERROR";
	public static final String API_GATEWAY_GET_API_DATA_INTERNAL_ERROR = "API_GATEWAY_GET_API_DATA_INTERNAL_ERROR";
	public static final String API_PORTAL_CNF_READ_ERROR = "API_PORTAL_CNF_READ_ERROR";
	public static final String API_PORTAL_CNF_WRITE_ERROR = "API_PORTAL_CNF_WRITE_ERROR";
	public static final String API_PORTAL_PUBLISH_ERROR = "API_PORTAL_PUBLISH_ERROR";
	/**
	 * APIHttp.check passes host, status code, answer body, method and path as {0} to {4}.
	 */
	public static final String API_PUBLISH_HTTP_ERROR = "API_PUBLISH_HTTP_ERROR";
	/**
	 * APIHttp.send passes host, method, URL and the IOException as {0} to {3}.
	 */
	public static final String API_CONNECTION_ERROR = "API_CONNECTION_ERROR";

	/**
	 * A code missing from this table makes APLog.format return the code followed by its arguments
	 * instead of a text.
	 */
	private static final Object[][] CONTENTS = {
		{API_GATEWAY_INVALID_NAMESPACE, "[APG.0001] {0} is not a REST API descriptor or web service descriptor that can be published to API gateway {1}"},
		{"API_PORTAL_INVALID_NAMESPACE", "[APP.0001] {0} is not a REST API descriptor that can be published to API portal {1}"},
		{API_GATEWAY_INTERNAL_ERROR, "[APG.0002] Cannot create the document of descriptor {0} for API gateway: {1}"},
		{API_GATEWAY_CNF_READ_ERROR, "[APG.0003] Cannot read the API gateway identifiers (apigateway.cnf) of descriptor {0}"},
		{API_GATEWAY_CNF_WRITE_ERROR, "[APG.0004] Cannot write the API gateway identifier (apigateway.cnf) of descriptor {0}"},
		{API_GATEWAY_GET_API_DATA_INTERNAL_ERROR, "[APG.0005] Cannot get the API name and version of descriptor {0} from API gateway: {1}"},
		{API_PORTAL_CNF_READ_ERROR, "[APP.0002] Cannot read the API portal identifiers (apiportal.cnf) of descriptor {0}"},
		{API_PORTAL_CNF_WRITE_ERROR, "[APP.0003] Cannot write the API portal identifier (apiportal.cnf) of descriptor {0}"},
		{API_PORTAL_PUBLISH_ERROR, "[APP.0004] Cannot publish descriptor {0} to API portal {1}: {2}"},
		{API_PUBLISH_HTTP_ERROR, "[APG.0006] {0} answered {1} {2} to {3} {4}"},
		{API_CONNECTION_ERROR, "[APG.0007] Cannot reach {0} for {1} {2}: {3}"},
	};

	@Override
	protected Object[][] getContents() {
		return CONTENTS;
	}
}
