package com.zallador.is.oauth.config;

/**
 * A bearer value sent by clients, pointing to the registered token it was issued as.
 */
public class AccessToken {
	private final String value;
	private final String tokenId;

	public AccessToken(String value, String tokenId) {
		this.value = value;
		this.tokenId = tokenId;
	}

	public String getValue() {
		return value;
	}

	public String getTokenId() {
		return tokenId;
	}
}
