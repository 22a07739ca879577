package com.zallador.is.metadata.api.beans;

/**
 * A descriptor published as an API: its namespace name and type (RAD or WSD), the gateway host its
 * identifier was found under, and the API name and version the gateway holds.
 */
public class APIBean {
	private String descriptorName;
	private String type;
	private String publisherHostPort;
	private String apiName;
	private String apiVersion;

	public String getDescriptorName() {
		return descriptorName;
	}

	public void setDescriptorName(String descriptorName) {
		this.descriptorName = descriptorName;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getPublisherHostPort() {
		return publisherHostPort;
	}

	public void setPublisherHostPort(String publisherHostPort) {
		this.publisherHostPort = publisherHostPort;
	}

	public String getApiName() {
		return apiName;
	}

	public void setApiName(String apiName) {
		this.apiName = apiName;
	}

	public String getApiVersion() {
		return apiVersion;
	}

	public void setApiVersion(String apiVersion) {
		this.apiVersion = apiVersion;
	}
}
