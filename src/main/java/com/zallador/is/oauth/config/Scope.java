package com.zallador.is.oauth.config;

/**
 * A scope name mapped to the services / path prefixes (values) and exact request paths (URL
 * templates) it grants.
 */
public class Scope {
	private final String name;
	private final String[] values;
	private final String[] urlTemplates;

	public Scope(String name, String[] values, String[] urlTemplates) {
		this.name = name;
		this.values = values;
		this.urlTemplates = urlTemplates;
	}

	public String getName() {
		return name;
	}

	public String[] getValues() {
		return values;
	}

	public String[] getUrlTemplates() {
		return urlTemplates;
	}
}
