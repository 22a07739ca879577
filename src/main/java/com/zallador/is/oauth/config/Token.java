package com.zallador.is.oauth.config;

import com.zallador.util.IDataMap;

/**
 * A token registered on this server: the client it was issued to, the resource owner the
 * requests run as, and its scope names.
 */
public class Token {
	private final String clientId;
	private final String ownerId;
	private final String[] scopes;

	public Token(String clientId, String ownerId, String[] scopes) {
		this.clientId = clientId;
		this.ownerId = ownerId;
		this.scopes = scopes;
	}

	public String getClientId() {
		return clientId;
	}

	public String getOwnerId() {
		return ownerId;
	}

	public String[] getScopes() {
		return scopes;
	}

	/**
	 * Puts resource_owner, client_id and scopes (space-separated) into the map, the fields the
	 * validation service answers with.
	 */
	public void getAsMap(IDataMap map) {
		map.put("resource_owner", ownerId);
		map.put("client_id", clientId);
		map.put("scopes", String.join(" ", scopes));
	}
}
