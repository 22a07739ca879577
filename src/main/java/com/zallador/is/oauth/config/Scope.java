package com.zallador.is.oauth.config;

/**
 * A scope: the services / path prefixes (values) and exact request paths (URL templates) it grants.
 */
public class Scope {
	private final String[] values;
	private final String[] urlTemplates;

	public Scope(String[] values, String[] urlTemplates) {
		this.values = values;
		this.urlTemplates = urlTemplates;
	}

	public String[] getValues() {
		return values;
	}

	public String[] getUrlTemplates() {
		return urlTemplates;
	}
}
