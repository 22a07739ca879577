package com.zallador.is.oauth;

import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.ContentHandler;
import com.wm.app.b2b.server.InvokeState;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.zallador.util.IDataMap;

import java.io.IOException;

public class OAuthUtil {
	static String formatMessage(String key, Object[] args) {
		return formatMessage(key, args, false);
	}

	/**
	 * The text of an OAuthErrorBundle key in the locale of the request; withKey puts the key in
	 * front as "[ISS.0010.8044] ...". A null key gives null.
	 */
	static String formatMessage(String key, Object[] args, boolean withKey) {
		if (key == null) {
			return null;
		}
		String text = BundleUtil.getString(BundleUtil.getBundle("com.zallador.is.resources.OAuthErrorBundle",
				InvokeState.getCurrentLocale()), key, args);
		return withKey ? "[" + key + "] " + text : text;
	}

	/**
	 * The JSON object in the body of a pub.client:http answer loaded as bytes (body/bytes) as IData.
	 */
	static IData getJSONResponseContent(IData response) throws IOException {
		Object bytes = new IDataMap(response).getNested(new Object[] { "body", "bytes" });
		if (!(bytes instanceof byte[])) {
			throw new IOException("response has no body");
		}
		IData data = IDataFactory.create();
		new ContentHandler(ContentHandler.JSON, true).getInputValues((byte[]) bytes, data);
		return data;
	}
}
