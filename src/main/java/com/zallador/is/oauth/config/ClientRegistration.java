package com.zallador.is.oauth.config;

/**
 * A client registered on this server; tokens of a disabled client are refused.
 */
public class ClientRegistration {
	private final String clientId;
	private final boolean enabled;

	public ClientRegistration(String clientId, boolean enabled) {
		this.clientId = clientId;
		this.enabled = enabled;
	}

	public String getClientId() {
		return clientId;
	}

	public boolean isEnabled() {
		return enabled;
	}
}
