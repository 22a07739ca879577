package com.wm.security;

/**
 * The keystore alias and key alias whose private key and certificate an outbound https call
 * presents as client certificate.
 */
public class ClientSecurityCredentials {
	private final String keyStoreAlias;
	private final String keyAlias;

	public ClientSecurityCredentials(String keyStoreAlias, String keyAlias) {
		this.keyStoreAlias = keyStoreAlias;
		this.keyAlias = keyAlias;
	}

	public String getKeyStoreAlias() {
		return keyStoreAlias;
	}

	public String getKeyAlias() {
		return keyAlias;
	}
}
