package com.zallador.is.oauth.config;

/**
 * A client registered on this server; tokens of a disabled client are refused.
 */
public class ClientRegistration {
	private final boolean enabled;

	public ClientRegistration(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}
}
