package com.zallador.is.oauth;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.InvokeState;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;

public class OAuthUtil {
	private static final ObjectMapper mapper = new ObjectMapper();

	private OAuthUtil() {
	}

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
	 * The JSON object in the body of a pub.client:http answer (body/bytes, body/stream or
	 * body/string) as IData.
	 */
	static IData getJSONResponseContent(IData response) throws IOException {
		IDataCursor c = response.getCursor();
		IData body = IDataUtil.getIData(c, "body");
		c.destroy();
		if (body == null) {
			throw new IOException("response has no body");
		}
		c = body.getCursor();
		Object bytes = IDataUtil.get(c, "bytes");
		Object stream = IDataUtil.get(c, "stream");
		String string = IDataUtil.getString(c, "string");
		c.destroy();
		if (bytes instanceof byte[]) {
			return fromJSON((byte[]) bytes);
		}
		if (stream instanceof InputStream) {
			return fromJSON(((InputStream) stream).readAllBytes());
		}
		return fromJSON(string == null ? new byte[0] : string.getBytes("UTF-8"));
	}

	/**
	 * A JSON object as IData: objects become IData, arrays of objects IData[], other arrays
	 * String[], other values String (null stays null).
	 */
	public static IData fromJSON(byte[] json) throws IOException {
		JsonNode node = mapper.readTree(json);
		if (node == null || !node.isObject()) {
			throw new IOException("not a JSON object: " + new String(json, "UTF-8"));
		}
		return (IData) toValue(node);
	}

	private static Object toValue(JsonNode node) {
		if (node.isObject()) {
			IData data = IDataFactory.create();
			IDataCursor c = data.getCursor();
			for (Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext();) {
				Map.Entry<String, JsonNode> e = it.next();
				IDataUtil.put(c, e.getKey(), toValue(e.getValue()));
			}
			c.destroy();
			return data;
		}
		if (node.isArray()) {
			boolean objects = node.size() > 0;
			for (JsonNode n : node) {
				objects &= n.isObject();
			}
			Object[] out = objects ? new IData[node.size()] : new String[node.size()];
			for (int i = 0; i < out.length; i++) {
				Object v = toValue(node.get(i));
				out[i] = objects || v == null || v instanceof String ? v : String.valueOf(v);
			}
			return out;
		}
		return node.isNull() ? null : node.asText();
	}

	/**
	 * IData as a JSON object; values that are neither IData, arrays nor strings go as their text.
	 */
	public static byte[] toJSON(IData data) throws IOException {
		return mapper.writeValueAsBytes(toNode(data));
	}

	private static JsonNode toNode(Object value) {
		if (value instanceof IData) {
			ObjectNode o = mapper.createObjectNode();
			IDataCursor c = ((IData) value).getCursor();
			while (c.next()) {
				o.set(c.getKey(), toNode(c.getValue()));
			}
			c.destroy();
			return o;
		}
		if (value instanceof Object[]) {
			ArrayNode a = mapper.createArrayNode();
			for (Object v : (Object[]) value) {
				a.add(toNode(v));
			}
			return a;
		}
		return value == null ? mapper.nullNode() : mapper.getNodeFactory().textNode(value.toString());
	}
}
