package wm.server;

import com.zallador.is.oauth.ResourceServer;
import com.zallador.is.oauth.config.Token;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import javax.security.auth.login.LoginException;

/**
 * Service folder wm.server.oauth.
 */
public class oauth {
	/**
	 * wm.server.oauth:validateAccessToken - checks an access token against the tokens registered
	 * on this server, as a remote server alias of another server asks. In: token, request_uri.
	 * Out: resource_owner, client_id, scopes; or oauth_error (code, reason, error, msgKey,
	 * msgArgs) when the token is refused.
	 */
	public static void validateAccessToken(IData pipeline) throws ServiceException {
		IDataCursor c = pipeline.getCursor();
		String token = IDataUtil.getString(c, "token");
		String requestUri = IDataUtil.getString(c, "request_uri");
		try {
			Token t = ResourceServer.getInstance().validateToken(token, requestUri);
			IDataMap map = new IDataMap();
			t.getAsMap(map);
			IDataCursor m = map.getIData().getCursor();
			while (m.next()) {
				IDataUtil.put(c, m.getKey(), m.getValue());
			}
			m.destroy();
		} catch (LoginException e) {
			IData error = InvokeState.getCurrentState().getOAuthError();
			if (error == null) {
				error = IDataFactory.create(new Object[][] {
					{ "code", "401" }, { "reason", "Unauthorized" }, { "error", "invalid_token" },
					{ "msgKey", "ISS.0010.8044" }
				});
			}
			IDataUtil.put(c, "oauth_error", error);
			// ResourceServer leaves the audit entry of a refused token to this service
			if (AuditLogManager.isSecurityLogEnabled()) {
				AuditLogManager.securityLog("AUTHENTICATION", e.getMessage(), "FAILURE");
			}
		} finally {
			c.destroy();
		}
	}
}
