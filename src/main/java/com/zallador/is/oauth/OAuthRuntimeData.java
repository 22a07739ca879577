package com.zallador.is.oauth;

import com.zallador.util.IDataMap;

/**
 * What the accepted access token of the current request says, kept on the invoke state for the
 * services the request runs.
 */
public class OAuthRuntimeData {
	public enum AuthServerType { THIS_IS, ANOTHER_IS, EXTERNAL }

	private String scope;
	private String resourceOwnerId;
	private String clientId;
	private AuthServerType authServerType;
	private IDataMap introspectionResponse;

	public void setScope(String scope) {
		this.scope = scope;
	}

	public void setResourceOwnerId(String resourceOwnerId) {
		this.resourceOwnerId = resourceOwnerId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public void setAuthServerType(AuthServerType authServerType) {
		this.authServerType = authServerType;
	}

	public void setIntrospectionResponse(IDataMap introspectionResponse) {
		this.introspectionResponse = introspectionResponse;
	}
}
