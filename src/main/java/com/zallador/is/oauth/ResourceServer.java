package com.zallador.is.oauth;

import com.zallador.is.oauth.config.AccessToken;
import com.zallador.is.oauth.config.ClientRegistration;
import com.zallador.is.oauth.config.ExternalAuthServer;
import com.zallador.is.oauth.config.Scope;
import com.zallador.is.oauth.config.Token;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.HTTPResponse;
import com.wm.app.b2b.server.HTTPServerUtil;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ProtocolState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSService;
import com.wm.net.HttpHeader;
import com.wm.security.ClientSecurityCredentials;
import com.wm.util.Config;
import com.wm.util.EncUtil;
import com.wm.util.EncodingNames;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.login.LoginException;

public class ResourceServer {
	/**
	 * This is both the service invoked on a remote server and the name used to detect that
	 * validation is already running inside it.
	 */
	private final static String VALIDATION_SVC =
			"wm.server.oauth:validateAccessToken";

	/**
	 * audit log parameters
	 */
	private final static String secEventType = "AUTHENTICATION";
	private final static String FAILURE = "FAILURE";

	private ResourceServer() {
	}

	private static ResourceServer _instance;

	/**
	 * Lazy creation without locking; the instance holds no state.
	 */
	public static ResourceServer getInstance() {
		if (_instance == null) {
			_instance = new ResourceServer();
		}
		return _instance;
	}

	private static ResourceBundle getBundle() {
		return BundleUtil.getBundle("com.zallador.is.resources.OAuthErrorBundle",
				InvokeState.getCurrentLocale());
	}
	/**
	 * @param accessTokenId An id for a pre-registered access token
	 * @param requestedResource the resource that is being requested
	 * @return the token associated with the specified accessTokenId
	 * @throws LoginException if an error occurs
	 */
	public Token validateToken(String accessTokenId, String requestedResource)
			throws LoginException {
		String errMsgKey = null;
		// A cache miss triggers a load from the cache loader and one retry. A loader exception
		// ends validation with its message, and no OAuth error is set.
		AccessToken accessToken = ConfigStore.getInstance().getAccessToken(accessTokenId);
		if (accessToken == null) {
			// attempt to load the token from a remote source
			try {
				ConfigStore.getInstance().getCacheLoader().loadAccessToken(accessTokenId);
			} catch (Exception e) {
				throw new LoginException(e.getLocalizedMessage());
			}
			// try again
			accessToken = ConfigStore.getInstance().getAccessToken(accessTokenId);
		}
		Token token = null;
		if (accessToken == null) {
			// The error is stored on the invoke state before the exception so that setOAuthError
			// can later render the HTTP response.
			setError("401", null, "invalid_token", "ISS.0010.8044", null);
			errMsgKey = "ISS.0010.8044"; // Invalid access token in request
		} else {
			token = ConfigStore.getInstance().getToken(accessToken.getTokenId());
			if (token == null) {
				setError("401", null, "invalid_token", "ISS.0010.8044", null);
				errMsgKey = "ISS.0010.8044"; // Invalid access token in request
			} else {
				
				// The check is on unless the property is set to something other than "true"
				// (case-insensitive). Turning it off skips only the enabled check; scope is still
				// checked.
				String checkClientEnabled_s = System.getProperty("watt.server.oauth.disableClient.disableTokens", "true");
				boolean checkClientEnabled_b = "true".equalsIgnoreCase(checkClientEnabled_s);
				
				if (checkClientEnabled_b) {
					ClientRegistration client = ConfigStore.getInstance().getClientRegistration(token.getClientId());
					// A disabled client yields 400, so setOAuthError sends no WWW-Authenticate
					// challenge for it.
					if (!client.isEnabled()) {
						setError("400", null, "invalid_request", "ISS.0010.8045", null);
						errMsgKey = "ISS.0010.8045"; // access token associated with disabled client
					} else if (!isRequestInScope(token.getScopes(), requestedResource)) {
						setError("403", null, "insufficient_scope", "ISS.0010.8046", null);
						errMsgKey = "ISS.0010.8046"; // Resource requested is not in scope for this token
					}
				} else {
					// check scope, do not check for enabled clients
					if (!isRequestInScope(token.getScopes(), requestedResource)) {
						setError("403", null, "insufficient_scope", "ISS.0010.8046", null);
						errMsgKey = "ISS.0010.8046"; // Resource requested is not in scope for this token					
					}
				}
			}
		}
		if (errMsgKey != null) {
			// Audit logging for token Authentication failures
			if (AuditLogManager.isSecurityLogEnabled()) {
				// Check if it is a validation service call
				// If it is a validation service call then wm.server will generate the audit log
				// otherwise, do it here
				NSService svc = InvokeState.getCurrentService();
				// The validation service writes its own audit entry. Logging here too would
				// duplicate it, so logging is skipped only when that service is current. A null
				// service is logged here.
				if (svc == null || !(svc.toString().equals(VALIDATION_SVC))) {
					String msg = OAuthUtil.formatMessage(errMsgKey, null);
					AuditLogManager.securityLog(secEventType, msg, FAILURE);
				}
			}
			throw new LoginException(OAuthUtil.formatMessage(errMsgKey, null, true));
		}
		return token;
	}

	/**
	 * For AuthServer type = EXTERNAL only
	 * Execute an HTTP POST to the external authorization server introspection endpoint
	 * sending the access token and its required request parameters.
	 *
	 * @param authServer - ExternalAuthServer object represents the external authorization server being queried
	 * @param accessToken - Access token received from client
	 * @param requestUri - URI being requested by client
	 * @throws LoginException
	 */
	private static IData introspectExternalToken(ExternalAuthServer authServer, String accessToken, String requestUri)
	throws LoginException {
		try {
			IData response = sendIntrospectionRequest(accessToken, authServer, requestUri);
			IData introspectionData = null;
			IDataMap data = new IDataMap(response);
			String status = (String) data.getNested(new Object[] { "header", "status" });
			// A non-numeric status throws NumberFormatException, which the catch below turns into
			// a LoginException.
			int statusCode = Integer.parseInt(status);
			// Only 200 to 299 count as success.
			if (statusCode > 199 && statusCode < 300) {
				// Valid response
				introspectionData = OAuthUtil.getJSONResponseContent(response);
			} else {
				// HTTP 4xx/5xx error
				String statusMsg = (String) data.getNested(new Object[] { "header", "statusMessage" });
				String msg = BundleUtil.getString(getBundle(), "ISS.0010.8071",
					new Object[] { status, statusMsg });
			    throw new LoginException(msg);
			}
			return introspectionData;
		} catch (Exception e) {
			// A LoginException is rethrown as is, keeping its localized message. Other exceptions
			// are wrapped with their original stack trace.
			if (e instanceof LoginException) {
				throw (LoginException) e;
			}
			LoginException le = new LoginException(e.getLocalizedMessage());
			le.setStackTrace(e.getStackTrace());
			throw le;
		}
	}

	private static IData sendIntrospectionRequest(String accessToken, ExternalAuthServer extAuthSrvr, String requestUri)
		throws Exception {
		// save the original user and set Administrator user while calling the introspection endpoint
		User originalUser = InvokeState.getCurrentUser();
		// Administrator is substituted only when there is no user or the user is named "Default".
		// Other users make the call as themselves.
		if (originalUser == null || "Default".equals(originalUser.getName()) ) {
			User admin = UserManager.getUser("Administrator");
			InvokeState.setCurrentUser(admin);
		}

		// save the original ClientSecurityCredentials so they can be restored afterwards
		InvokeState invokeState = InvokeState.getCurrentState();
		ClientSecurityCredentials originalCreds = invokeState.getClientSecurityCredentials();
		IData authData = null;

	    // reset client security credential to allow connection with the external server's keystore and key alias
        ClientSecurityCredentials creds = null;
        
        // A keystore alias selects client-certificate credentials and leaves authData null, so no
        // Basic auth is sent. Without it, the client id and secret go as Basic auth.
        if (extAuthSrvr.getKeystoreAlias() != null) {
	    	creds = new ClientSecurityCredentials(extAuthSrvr.getKeystoreAlias(), extAuthSrvr.getKeyAlias());
	    	InvokeState.setKACtoInvokeState(creds, null);       
        } else {
			// basic auth                                        
			authData = IDataFactory.create(new Object[][] {
					{ "type", "Basic" },
					{ "user", extAuthSrvr.getClientId()},
					{ "pass", extAuthSrvr.getUnencryptedClientSecret()}
			});
        }

		// build body
		StringBuffer reqEntity = new StringBuffer();
		// The body is form-urlencoded, so the token must be encoded. For example, "a+b/c" is sent
		// as "a%2Bb%2Fc".
		reqEntity.append("token=").append(URLEncoder.encode(accessToken, "UTF-8"));
		reqEntity.append("&token_type_hint=access_token") ;

		try {
			IData introspectionReq = IDataFactory.create(new Object[][] {
		        { "url", extAuthSrvr.getIntrospectionEndpoint()},
		        { "method", "post" },
		        { "loadAs", "bytes" },
		        { "auth", authData },
		        { "headers", IDataFactory.create(new Object[][] {
		                { "Accept", "application/json" },
		                { "Content-type", "application/x-www-form-urlencoded" }
		        })},
		        { "trustStore", extAuthSrvr.getTruststoreAlias() },
				{ "data", IDataFactory.create(new Object[][] {
					{ "bytes", reqEntity.toString().getBytes() }
				})}
			});
			IData response = Service.doInvoke("pub.client", "http", introspectionReq);
			introspectionReq= null;
			return response;
		} finally {
		    // reset user
			if (originalUser == null || !InvokeState.getCurrentUser().getName().equals(originalUser.getName())) {
				InvokeState.setCurrentUser(originalUser);
			}
			// Credentials are restored only when they were replaced above.
			if (creds != null) { // reset the original KAC
				InvokeState.setKACtoInvokeState(originalCreds, null);
			}
		}
	}

	/**
	 * Verify that the access token sent with the http request has the authority to access the
	 * requested resource as determined by the external server's introspection endpoint
	 *
	 * @param introspectionMap - Map containing response from the external server's introspection
	 * 							 endpoint
	 * @param requestedResource - Resource being requested
	 * @param extAuthServer - External authorization server object
	 * @return - boolean indicating if request is in scope for this access token
	 * @throws LoginException
	 */
	private static boolean isRequestInScopeForExternalToken(IDataMap introspectionMap, String requestedResource,
			ExternalAuthServer extAuthServer)
			throws LoginException {
		boolean inScope = false;

		// A scope sent by the server takes precedence. The configured default is used only when
		// "scope" is absent. If neither exists, the request is out of scope.
		String scopeStr = introspectionMap.getAsString("scope");
		// Default to actual scopes if sent
		if (scopeStr != null) {
		    inScope = inActualOrDefaultScope(requestedResource, scopeStr);
		} else {
		    // If actual scope is not sent, check configured default scope
		    String defaultScope = extAuthServer.getDefaultScope();
		    if (defaultScope != null) {
                inScope = inActualOrDefaultScope(requestedResource, defaultScope);
		    }
		}
		return inScope;
	}

    private static boolean inActualOrDefaultScope(String requestedResource, String scopeStr) {
        boolean inScope = false;
        // Scope names are space-separated. For "read write", both names are looked up. Names
        // without a mapping are ignored. break exits only the value loop, but a true result is
        // never reset.
        String scopes[] = scopeStr.split(" ");
        for (String scopeName : scopes) {
            Scope scope = ConfigStore.getInstance().getScopeMapping(scopeName);
            if (scope != null) {
        		for (String scopeValue : scope.getValues()) {
        		    if (scopeMatchesStartOfRequest(requestedResource, scopeValue, true)) {
        				inScope = true;
        				break;
        			}
        		}
        	}
        }
        return inScope;
    }

	/**
	 * Scopes are tried in order and the first match grants access. URL templates must equal the
	 * request exactly. Values with ':' after the first character are compared exactly as service
	 * names. All other values are matched as prefixes. A scope name without a mapping grants nothing.
	 */
	private boolean isRequestInScope(String[] scopes, String requestURI) throws LoginException {
	    for (String scopeName : scopes) {
			Scope scope = ConfigStore.getInstance().getScopeMapping(scopeName);
			if (scope == null) {
				continue;
			}
			if (scope.getUrlTemplates() != null && scope.getUrlTemplates().length > 0) {
	            for (String scopeValue : scope.getUrlTemplates()) {
	            	if (scopeValue.equals(requestURI)) {
	                    return true;
				    }
	            }
			}
			if (scope.getValues() != null && scope.getValues().length > 0) {
			    for (String scopeValue : scope.getValues()) {
			    	// indexOf > 0, so a value starting with ':' takes the prefix path instead of
			    	// the exact-name path.
			    	if (scopeValue.indexOf(':') > 0) {
				    	if (scopeValue.equals(requestURI)) {
				    		// user id for service matches scope
				    		return true;
				    	}
				    } else if (scopeMatchesStartOfRequest(requestURI, scopeValue, true)) {
			    		return true;
			    	}
			    }
			 }
	    }
	    return false;
	}

	/**
	 * Each '/' and ':' in the scope becomes '.', which in a regex matches any character, so
	 * "pub/orders" matches both "pub/orders/list" and "pub.orders:list". lookingAt anchors only at
	 * the start, so any longer request also matches. Other regex metacharacters in the scope keep
	 * their meaning.
	 */
	private static boolean scopeMatchesStartOfRequest(
			String requestURI, String scope, boolean replace) {
		// The scope is a reg-ex which is used to match the start of the requestURI.
		// Any '/' or ':' characters are replaced with a dot "."
		String toMatch = scope;
		if (replace) {
			toMatch = scope.replaceAll("/", ".").replaceAll(":", ".");
		}
		Pattern pattern = Pattern.compile(toMatch);
		Matcher matcher = pattern.matcher(requestURI);
		return matcher.lookingAt();
	}

	public void setOAuthError(HttpHeader respHdr, HTTPResponse response, IData oauthError, boolean sagNoAuth) {
		IDataMap pipe = new IDataMap(oauthError);
		int code = pipe.getAsInteger("code");
		String reason = pipe.getAsString("reason");
		String error = pipe.getAsString("error");
		Object args = pipe.get("msgArgs");
		String msg = OAuthUtil.formatMessage(pipe.getAsString("msgKey"),
				 args == null ? null : (Object[])args, true);

		respHdr.setResponse(code, reason);
		// Only codes other than 400 and 500 (such as 401 and 403) get a Bearer challenge and a
		// cleared cookie id.
		if(code != 400 && code != 500) {
			StringBuilder sb = new StringBuilder("Bearer");
			sb.append(" realm=\"").append(com.wm.util.Config.getHttpSecurityRealm());
			sb.append("\" encoding=\"").append(com.wm.util.Config.getHttpAuthEncoding());
			sb.append("\", error=\"").append(error);
			sb.append("\", error_description=\"").append(msg).append("\"");

			// sagNoAuth suppresses only the challenge header. The cookie id is still cleared.
			if (!sagNoAuth) {
				respHdr.setField("WWW-Authenticate", sb.toString());
			}
			// reset cookie id
			if (InvokeState.getCurrentState().getProtocolInfoIf() instanceof com.wm.app.b2b.server.ProtocolState) {
				((com.wm.app.b2b.server.ProtocolState)InvokeState.getCurrentState().getProtocolInfoIf()).clearCookieID();
			}
		}
		// optionally expose the error message in a custom response header
		String headerValue = System.getProperty("watt.server.oauth.custom.responseHeader");
		// The message is exposed in a header only when the property is exactly "true", ignoring
		// case.
		if  ("true".equalsIgnoreCase(headerValue)) {
		    respHdr.setField("X-OAuth-Error", msg);
		}
		respHdr.addField("Content-Type", "text/html; "
			 + "charset=" + com.wm.util.EncodingNames.getIANAName("UTF-8"));
		StringBuffer body = new StringBuffer();
		body.append("<!DOCTYPE HTML PUBLIC>\n");
		body.append("<html><body>");
		body.append("<h3>").append(code).append(" ").append(reason).append("</h3>");
		body.append("<br>error=");
		body.append(error);
		// Without a message the body carries only the error code.
		if (msg != null) {
			body.append("<br><br>error_description=");
			body.append(msg);
		}
		body.append("</body></html>");
		try {
			response.write(EncUtil.getNetBytes(body.toString()));
		} catch (IOException e) {
		}
	}

    /*
     * Create the error IData object and assign to the current InvokeState
     */
    private static void setError(String code, String reason,
            String error, String msgKey, String[] args) {
        // A missing reason falls back to the recommended phrase for the code.
        if (reason == null) {
            reason = HTTPServerUtil.getRecomendedReason(code);
        }
        InvokeState.getCurrentState().setOAuthError(IDataFactory.create(new Object[][] {
                {"code", code},
                {"reason", reason},
                {"error", error},
                {"msgKey", msgKey},
                {"msgArgs", args}
        }));
    }
	/**
	 * Validates an access token against the Authorization Server configured alias
	 * (watt.server.oauth.authServer.alias). The default is "local",
	 * where the incoming access token is validated against the access tokens registered with the IS.
	 *
	 * @param accessToken the access token contained in the request
	 * @param requestedResource the resource that is being requested
	 */
	public static String handleToken(String accessToken, String requestedResource) throws LoginException {
		// "local" is used when the property is not set.
		String authServerAlias = Config.getProperty("local",
				"watt.server.oauth.authServer.alias");
		return handleToken(accessToken, requestedResource, authServerAlias);
	}

	/**
	 * Validates an access token against the given Authorization Server.
	 * @param accessToken the access token contained in the request
	 * @param requestedResource the resource that is being requested
	 * @param authServerAlias the Authorization Server to use for the validation. "local" validates the
	 * incoming access token against the access tokens registered with this IS. Otherwise a configured
	 * external authorization server is queried, or else the alias is used as remote server alias of
	 * another Integration Server.
	 * @return the resource-owner associated with the access token contained in the request. Returns null if the
	 * access token is not authorized to access the resource requested or else the associated remote
	 * server did not return a resource-owner.
	 * @throws LoginException if an error occurs
	 */
	public static String handleToken(String accessToken, String requestedResource, String authServerAlias)
			throws LoginException {
		if ("local".equals(authServerAlias)) {
			Token token = ResourceServer.getInstance().validateToken(accessToken, requestedResource);
			if (token != null) {
				IDataMap map = new IDataMap();
				token.getAsMap(map);
				updateOAuthRuntimeData(token.getOwnerId(), OAuthRuntimeData.AuthServerType.THIS_IS, map);
				return token.getOwnerId();
			} else {
				return null;
			}
		} else {
			// external authorization server
			ExternalAuthServer extAuthServer = ExternalAuthServer.getAuthorizationServer(authServerAlias);
			// The alias is tried first as an external authorization server and only then as a
			// remote server alias.
			if (extAuthServer != null) {
				IData introspectionData = introspectExternalToken(extAuthServer, accessToken, requestedResource);
				return checkExternalTokenActiveAndInScope(accessToken,
						requestedResource, introspectionData, extAuthServer);
			}
			// another IS
            IData input = IDataFactory.create(new Object[][] {
                    {"token", accessToken},
                    {"request_uri", requestedResource}
            });
    		IDataMap pipe = new IDataMap(input);
			// invoke validate service on another IS server using credentials assigned to the
			// destination ($alias)
			// change user to Administrator if necessary (invoke via session requires that
			// current user be Administrator as well as the session user
			User stateUser = null;
			User sessionUser = null;
			Session session = InvokeState.getCurrentSession();
			// The remote invoke needs Administrator on both the session and the invoke state. The
			// originals are saved and restored in the finally block, even on failure.
			if (session != null) {
				sessionUser = session.getUser();
				if (sessionUser == null || !sessionUser.isAdministrator()) {
					session.setUser(UserManager.getUser("Administrator"));
				}
			}
			stateUser = InvokeState.getCurrentUser();
			if (stateUser == null || !stateUser.isAdministrator()) {
				InvokeState.setCurrentUser(UserManager.getUser("Administrator"));
			}
			pipe.put("$close", "true");
			pipe.put("$alias", authServerAlias);
			pipe.put("$service", VALIDATION_SVC);
			pipe.put("$scope", "SESSION");
			IData output = null;
			try {
				output = Service.doInvoke("pub.remote", "invoke", pipe.getIData());
			} catch (Throwable t) {
				// Unable to validate the access token
				setError("500", null, "28", "ISS.0010.8050", new String[] {authServerAlias, t.getLocalizedMessage()});
				String message = OAuthUtil.formatMessage("ISS.0010.8050",
						new String[] {authServerAlias, t.getLocalizedMessage()}, true);
				// log to local IS
				Server.logError(Server.getErrorText(t),message);
				throw new OAuthLoginException(message);
			} finally {
				// reset session
				if (session != null) {
					session.setUser(sessionUser);
				}
				InvokeState.setCurrentUser(stateUser);
			}
			if (output != null) {
				IDataMap outpipe = new IDataMap(output);

				IData oauth_error = outpipe.getAsIData("oauth_error");
				// The remote server's error is copied to this invoke state so the local response
				// reports it. It is audited here regardless of the service.
				if (oauth_error != null) {
					InvokeState.getCurrentState().setOAuthError(oauth_error);
					IDataMap err = new IDataMap(oauth_error);
					Object args = err.get("msgArgs");
					String msg = OAuthUtil.formatMessage(err.getAsString("msgKey"),
							 args == null ? null : (Object[])args, true);
					// Audit logging for the authorization server
					// resource denied
					AuditLogManager.securityLog(secEventType, msg, FAILURE);
					throw new LoginException(msg);
				}
				String ownerId = outpipe.getAsString("resource_owner");

				updateOAuthRuntimeData(ownerId, OAuthRuntimeData.AuthServerType.ANOTHER_IS, outpipe);

				return ownerId;
			}
			// With no output, no owner is returned and no runtime data is set.
			return null;
		}
	}

	/*
	 * For AuthType = EXTERNAL only
	 * Sets the IData on the invoke state with oauth runtime information
	 * so that it is available for pub flow services.
	 * The userName configured in the external server's configuration
	 * is used as the ownerId
	 */
	private static String checkExternalTokenActiveAndInScope(String authToken,
			String requestUri, IData introspectionData, ExternalAuthServer extAuthServer) throws LoginException {
		IDataMap introspectionMap = new IDataMap(introspectionData);
		// check if token is in scope and active
		if ("true".equals(introspectionMap.getAsString("active")) &&
				isRequestInScopeForExternalToken(introspectionMap, requestUri, extAuthServer)) {
			// The owner is the user name configured for the server, not a value from the token.
			String ownerId = extAuthServer.getUserName();
			updateOAuthRuntimeData(ownerId, OAuthRuntimeData.AuthServerType.EXTERNAL, introspectionMap);
			return ownerId;
		}
		return null;
	}

	/*
	 * This method sets the Introspection data in the OAuthRuntime Data
	 * of the InvokeState making it available to consuming services.
	 */
	private static void updateOAuthRuntimeData(String ownerId, OAuthRuntimeData.AuthServerType asType, IDataMap introspectionResponse ) {
		InvokeState state = InvokeState.getCurrentState();
		OAuthRuntimeData oauthData = state.getOAuthRuntimeData();
		// Existing runtime data is reused and its fields are overwritten.
		if (oauthData == null) {
			oauthData = new OAuthRuntimeData();
		}
		// update the oauth data
		String scopeKey = asType == OAuthRuntimeData.AuthServerType.EXTERNAL ? "scope" : "scopes";
		oauthData.setScope(introspectionResponse.getAsString(scopeKey));
		oauthData.setResourceOwnerId(ownerId);
		oauthData.setClientId(introspectionResponse.getAsString("client_id"));
		oauthData.setAuthServerType(asType);
		oauthData.setIntrospectionResponse(introspectionResponse);
		// The cookie id is cleared whenever a token is accepted, as on the error path.
		if (state.getProtocolInfoIf() instanceof com.wm.app.b2b.server.ProtocolState) {
			((com.wm.app.b2b.server.ProtocolState)state.getProtocolInfoIf()).clearCookieID();
		}
		state.setOAuthRuntimeData(oauthData);
	}
}
