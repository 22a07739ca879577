package com.wm.app.b2b.server;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRESTDescriptor;
import com.wm.lang.ns.NSRESTResource;
import com.wm.lang.ns.rest.ResourceOperation;
import com.wm.net.HTTPMethod;
import com.wm.net.HttpHeader;
import com.wm.util.Config;
import com.wm.util.Values;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.util.Arrays;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.commons.lang3.mutable.MutableBoolean;

/**
 * Runs a REST request: finds the service of the request path, builds its input from the URL
 * parameters, the query string and the body, invokes it and writes its output as JSON, or as XML
 * when the Accept header asks for it. Subclasses resolve paths to services.
 * <p>
 * Settings: watt.server.rest.removeInputFromResponse (default false) keeps only the fields of the
 * service's output signature; watt.server.rest.newXMLCoder (default true) writes plain XML rather
 * than IDataXMLCoder's format. A service that puts {@link #RESPONSE_BODY} (String or byte[]) into
 * its output has that written as the whole response, with {@link #RESPONSE_CONTENT_TYPE}.
 */
public abstract class RESTHandlerV2 {

    public static final String RESPONSE_BODY = "$responseBody";
    public static final String RESPONSE_CONTENT_TYPE = "$contentType";
    private static final String JSON_API = "application/vnd.api+json";

    protected boolean removeInputFromResponse = Boolean.parseBoolean(Config.getProperty("false", "watt.server.rest.removeInputFromResponse"));
    protected boolean isNewXMLCodderEnabled = Boolean.parseBoolean(Config.getProperty("true", "watt.server.rest.newXMLCoder"));

    public boolean process(ProtocolState state) throws IOException, AccessException {
        try {
            HTTPMethod.valueOf(state.getRequestTypeAsString());
        } catch (IllegalArgumentException e) {
            return answer(state, 405, "Method Not Allowed", "Method " + state.getRequestTypeAsString() + " is not supported");
        }
        try {
            NSName svcName = getMatchingService(state);
            Values input = new Values();
            ContentHandler handler = new ContentHandler(state.getContentType(), isNewXMLCodderEnabled);
            try {
                IDataCursor c = input.getCursor();
                for (Map.Entry<String, String> param : getURLParameters(state).entrySet())
                    IDataUtil.put(c, param.getKey(), param.getValue());
                addQueryParameters(c, state.getUrlQuery());
                c.destroy();
                byte[] body = state.getRequestBody();
                if (body != null && body.length > 0)
                    handler.getInputValues(body, input);
                input = massageInput(input, svcName, state, handler);
            } catch (IOException | IllegalArgumentException | DateTimeException | ClassCastException e) {
                return answer(state, 400, "Bad Request", e.getMessage());
            }
            IData result;
            try {
                result = Service.doInvoke(svcName, input);
            } catch (Exception e) {
                if (e instanceof UnknownServiceException)
                    throw new NotFoundException(e.getMessage());
                Server.logError(e);
                return answer(state, 500, "Internal Server Error", e.getMessage() != null ? e.getMessage() : e.toString());
            }
            Values out = massageOutput(Values.use(result != null ? result : input), svcName, state);
            writeOutput(state, out);
        } catch (NotFoundException e) {
            answer(state, 404, "Not Found", e.getMessage() != null ? e.getMessage() : "No resource at " + state.getReqUrl());
        } catch (MethodNotAllowedException e) {
            answer(state, 405, "Method Not Allowed", "Method " + state.getRequestTypeAsString() + " is not allowed on " + state.getReqUrl());
        } catch (AccessException e) {
            answer(state, 403, "Forbidden", "Access denied");
        }
        return true;
    }

    /** Adds key=value pairs, percent-decoded; a repeated key gets a String[]. */
    static void addQueryParameters(IDataCursor c, String query) {
        if (query == null || query.isEmpty())
            return;
        for (String pair : query.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            Object old = IDataUtil.get(c, key);
            if (old instanceof String[]) {
                String[] values = Arrays.copyOf((String[]) old, ((String[]) old).length + 1);
                values[values.length - 1] = value;
                IDataUtil.put(c, key, values);
            } else if (old instanceof String) {
                IDataUtil.put(c, key, new String[] {(String) old, value});
            } else {
                IDataUtil.put(c, key, value);
            }
        }
    }

    private void writeOutput(ProtocolState state, Values out) throws IOException {
        IDataCursor c = out.getCursor();
        Object raw = IDataUtil.get(c, RESPONSE_BODY);
        String rawType = IDataUtil.getString(c, RESPONSE_CONTENT_TYPE);
        c.destroy();
        byte[] bytes;
        String contentType;
        if (raw != null) {
            bytes = raw instanceof byte[] ? (byte[]) raw : raw.toString().getBytes(StandardCharsets.UTF_8);
            contentType = rawType != null ? rawType : "text/plain; charset=UTF-8";
        } else {
            ContentHandler handler = new ContentHandler(isXMLResponseType(state) ? ContentHandler.XML : ContentHandler.JSON,
                    isNewXMLCodderEnabled);
            bytes = handler.encode(out);
            contentType = isJSONAPIRequestType(state) ? JSON_API : handler.getContentType();
        }
        HttpHeader header = state.getResponseHeader();
        header.setResponse(200, "OK");
        header.setField("Content-Type", contentType);
        state.getResponse().write(bytes);
    }

    private boolean answer(ProtocolState state, int code, String reason, String message) throws IOException {
        Values error = new Values();
        error.put("error", reason);
        error.put("message", message);
        HttpHeader header = state.getResponseHeader();
        header.setResponse(code, reason);
        header.setField("Content-Type", ContentHandler.JSON + "; charset=UTF-8");
        state.getResponse().write(new ContentHandler(ContentHandler.JSON, true).encode(error));
        return true;
    }

    protected abstract NSRESTDescriptor getRAD(ProtocolState state);

    protected abstract NSName getMatchingService(ProtocolState state) throws NotFoundException, MethodNotAllowedException;

    protected abstract Map<String, String> getURLParameters(ProtocolState state) throws NotFoundException, MethodNotAllowedException;

    public abstract ResourceOperation getMatchingResource(ProtocolState state) throws NotFoundException, MethodNotAllowedException;

    public abstract Map<ResourceOperation, Matcher> getMatchingResources(ProtocolState state, MutableBoolean invalidMethod)
            throws NotFoundException;

    protected abstract NSRESTResource getResourceNode(String requestURLWithDirective, HTTPMethod method);

    /** The request path after the directive and the descriptor name. */
    public abstract String removeNsNameFromUrl(String reqUrl);

    /** The request path without the directive. */
    public abstract String removeDirectiveFromUrl(String requestURL);

    /** Records the request method for the service as $httpMethod. */
    public Values massageInput(Values input, NSName svcName, ProtocolState state, ContentHandler cHandler)
            throws NotFoundException, MethodNotAllowedException {
        input.put("$httpMethod", state.getRequestTypeAsString());
        return input;
    }

    public Values massageOutput(Values out, NSName svcName, ProtocolState state)
            throws NotFoundException, MethodNotAllowedException, AccessException {
        return out;
    }

    public boolean isJSONAPIRequestType(ProtocolState state) {
        return contains(state.getRequestFieldValue("Accept"), JSON_API) || contains(state.getContentType(), JSON_API);
    }

    public boolean isXMLResponseType(ProtocolState state) {
        return ContentHandler.isXML(state.getRequestFieldValue("Accept"));
    }

    private static boolean contains(String header, String mimeType) {
        return header != null && header.toLowerCase().contains(mimeType);
    }

    /**
     * A JSON:API document: the output becomes the attributes of one resource object (or of one per
     * document of a root array) whose type is the first path segment after the RAD name and whose id
     * is the output's "id" field.
     */
    public Values buildJSONAPIResponse(ProtocolState state, Values out) {
        String path = removeNsNameFromUrl(removeDirectiveFromUrl(state.getReqUrl()));
        String type = path.replaceFirst("^/", "").split("/")[0];
        Object root = ContentHandler.rootValue(out);
        Values doc = new Values();
        if (root instanceof IData[]) {
            IData[] items = (IData[]) root;
            IData[] data = new IData[items.length];
            for (int i = 0; i < items.length; i++)
                data[i] = toResourceObject(type, items[i]);
            doc.put("data", data);
        } else {
            doc.put("data", toResourceObject(type, out));
        }
        return doc;
    }

    private static IData toResourceObject(String type, IData fields) {
        Values attributes = new Values();
        Object id = null;
        IDataCursor c = fields.getCursor();
        while (c.next()) {
            if ("id".equals(c.getKey()))
                id = c.getValue();
            else if (!c.getKey().startsWith("$"))
                attributes.put(c.getKey(), c.getValue());
        }
        c.destroy();
        Values resource = new Values();
        resource.put("type", type);
        if (id != null)
            resource.put("id", id.toString());
        resource.put("attributes", attributes);
        return resource;
    }

    /** Keeps only the fields of the service's output signature; all when it has none. */
    public Values extractOutputSigFromIpieline(NSName svcName, Values out) {
        String[] fields = outputFields(svcName);
        if (fields == null)
            return out;
        Values kept = new Values();
        IDataCursor c = out.getCursor();
        for (String field : fields) {
            if (c.first(field))
                kept.put(field, c.getValue());
        }
        c.destroy();
        return kept;
    }

    /**
     * True when the service declares an output signature: its output then holds the fields of the
     * response definition flat, and the XML root element has to be generated around them.
     */
    public boolean isRootElementAutoGenerated(NSName svcName) {
        return outputFields(svcName) != null;
    }

    private static String[] outputFields(NSName svcName) {
        BaseService service = Namespace.getService(svcName);
        return service == null ? null : service.getOutputFields();
    }

    /** Puts generated response data into the pipeline: a document's fields, anything else as the root value. */
    public void putData(Object data, IDataCursor cursor) {
        if (data instanceof IData) {
            IDataCursor c = ((IData) data).getCursor();
            while (c.next())
                IDataUtil.put(cursor, c.getKey(), c.getValue());
            c.destroy();
        } else if (data != null) {
            IDataUtil.put(cursor, ContentHandler.ROOT_ARRAY, data);
        }
    }

    /** "/items/" -> "/items"; a lone "/" stays. */
    public String removeEndSlash(String url) {
        while (url != null && url.length() > 1 && url.endsWith("/"))
            url = url.substring(0, url.length() - 1);
        return url;
    }

    /** Decodes %XX sequences as UTF-8 ('+' stays); text with a malformed sequence is returned unchanged. */
    public String percentDecodeAsNeeded(String text) {
        try {
            return text == null ? null : URLDecoder.decode(text.replace("+", "%2B"), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }

    /**
     * Orders two operations matching the same path: -1 when the first is the more specific (fewer
     * template parameters, then a longer pattern), 1 when the second is, 0 when neither.
     */
    protected int sortMatcher(Map.Entry<ResourceOperation, Matcher> first, Map.Entry<ResourceOperation, Matcher> second) {
        int groups = Integer.compare(first.getValue().groupCount(), second.getValue().groupCount());
        if (groups != 0)
            return groups < 0 ? -1 : 1;
        int length = Integer.compare(first.getKey().getPattern().pattern().length(), second.getKey().getPattern().pattern().length());
        return length > 0 ? -1 : length < 0 ? 1 : 0;
    }
}
