package com.zallador.is.oauth.config;

/**
 * A bearer value sent by clients, pointing to the registered token it was issued as.
 */
public class AccessToken {
	private final String tokenId;

	public AccessToken(String tokenId) {
		this.tokenId = tokenId;
	}

	public String getTokenId() {
		return tokenId;
	}
}
