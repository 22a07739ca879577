/*
 * Converts between HTTP bodies and IData pipelines in one of two formats, chosen once per instance
 * from the content type. Decoding parses the body (DOM for XML, a Jackson tree for JSON), turns it
 * recursively into IData, arrays and scalars, and copies the top-level fields into the caller's
 * input. Encoding writes JSON through Jackson after turning IData into maps and lists, or writes
 * XML through IDataXMLCoder or through a StAX writer that walks the pipeline. An instance holds
 * only final fields, so one instance can serve many requests.
 */
package com.wm.app.b2b.server;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataXMLCoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Decodes a REST request body into the pipeline and encodes the output pipeline, as JSON or as XML.
 * JSON objects become IData, arrays of objects IData[], arrays of text String[], numbers Integer,
 * Long, BigInteger or BigDecimal. XML elements with child elements become IData, repeated elements
 * arrays, other elements text. With the new XML coder the output is plain XML; without it,
 * IDataXMLCoder's format.
 */
public class ContentHandler {

    public static final String JSON = "application/json";
    public static final String XML = "application/xml";
    /** Pipeline key whose value is written as the whole document (a list or a scalar). */
    public static final String ROOT_ARRAY = "$rootArray";
    /**
     * This pipeline entry is skipped when encoding JSON, at every level of nesting, and when
     * encoding new-coder XML, only at the top level.
     */
    private static final String REST_REQUEST_FLAG = "isRestRequest";

    /**
     * With big decimals enabled, a JSON 1.5 decodes to BigDecimal rather than Double, while 7
     * stays an Integer and larger integers become Long or BigInteger.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS);

    private final boolean xml;
    private final boolean newXMLCoder;

    /** The content type decides the format: XML when it names xml, JSON otherwise. */
    public ContentHandler(String contentType, boolean newXMLCoder) {
        this.xml = isXML(contentType);
        this.newXMLCoder = newXMLCoder;
    }

    static boolean isXML(String mimeType) {
        // This is a case-insensitive substring test, so application/xml, text/xml and
        // application/soap+xml all choose XML; null or any other type chooses JSON.
        return mimeType != null && mimeType.toLowerCase().contains("xml");
    }

    public String getContentType() {
        // Always declares UTF-8, which matches the UTF-8 bytes that Jackson and the StAX writer
        // below produce.
        return (xml ? XML : JSON) + "; charset=UTF-8";
    }

    /** Puts the fields of the body's top-level object (or root element) into the input. */
    public void getInputValues(byte[] body, IData input) throws IOException {
        IDataCursor c = input.getCursor();
        if (xml) {
            Element root = parseXML(body).getDocumentElement();
            Object value = fromElement(root);
            // An XML root with child elements yields IData whose fields are copied, so the root's
            // name is dropped. A root holding only text is kept under its own name:
            // <count>5</count> puts count = "5".
            if (value instanceof IData)
                copyInto((IData) value, c);
            else
                IDataUtil.put(c, root.getNodeName(), value);
        } else {
            Object value = fromJson(MAPPER.readTree(body));
            // A JSON object's fields go straight into the input. A top-level array or scalar goes
            // under $rootArray, and a top-level null adds nothing.
            if (value instanceof IData)
                copyInto((IData) value, c);
            else if (value != null)
                IDataUtil.put(c, ROOT_ARRAY, value);
        }
        c.destroy();
    }

    /**
     * JSON output is the $rootArray value when there is one, otherwise the whole pipeline, after
     * conversion to plain maps, lists and scalars.
     */
    public byte[] encode(IData out) throws IOException {
        if (!xml)
            return MAPPER.writeValueAsBytes(toPlain(rootValue(out)));
        if (!newXMLCoder)
            return new IDataXMLCoder().encodeToBytes(out);
        // New-coder XML collects the top-level fields in cursor order, without the REST flag, to
        // pick the root element.
        Map<String, Object> fields = new LinkedHashMap<>();
        IDataCursor c = out.getCursor();
        while (c.next()) {
            if (!REST_REQUEST_FLAG.equals(c.getKey()))
                fields.put(c.getKey(), c.getValue());
        }
        c.destroy();
        String root = "Values";
        Object data = fields;
        // A single field holding IData becomes the root element, so order = {id=1} writes
        // <order><id>1</id></order>. Any other shape, including an empty pipeline, is wrapped in a
        // Values element.
        Map.Entry<String, Object> only = fields.size() == 1 ? fields.entrySet().iterator().next() : null;
        if (only != null && only.getValue() instanceof IData) {
            root = only.getKey();
            data = only.getValue();
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            XMLStreamWriter w = XMLOutputFactory.newInstance().createXMLStreamWriter(bytes, "UTF-8");
            w.writeStartDocument("UTF-8", "1.0");
            writeElement(w, root, data);
            w.writeEndDocument();
            w.close();
        } catch (XMLStreamException e) {
            // The StAX failure is wrapped in IOException, the only checked exception encode
            // declares.
            throw new IOException(e);
        }
        return bytes.toByteArray();
    }

    /**
     * Copies each field through the target cursor; only the source cursor is destroyed, and the
     * target stays open for the caller.
     */
    private static void copyInto(IData from, IDataCursor to) {
        IDataCursor c = from.getCursor();
        while (c.next())
            IDataUtil.put(to, c.getKey(), c.getValue());
        c.destroy();
    }

    private static Document parseXML(byte[] body) throws IOException {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            // Rejecting any DOCTYPE makes a body with a document type declaration fail to parse,
            // so no DTD or external entity is read.
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return f.newDocumentBuilder().parse(new ByteArrayInputStream(body));
        } catch (IOException e) {
            // I/O failures pass through unchanged; parser and configuration errors become
            // IOException with the prefix "Invalid XML body".
            throw e;
        } catch (Exception e) {
            throw new IOException("Invalid XML body: " + e.getMessage(), e);
        }
    }

    private static Object fromElement(Element e) {
        // Child elements are grouped by name in order of first appearance; attributes, comments
        // and text nodes are not collected here.
        Map<String, List<Object>> children = new LinkedHashMap<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element)
                children.computeIfAbsent(n.getNodeName(), k -> new ArrayList<>()).add(fromElement((Element) n));
        }
        // A leaf element gives its text content, and an empty element gives "". An element with
        // children loses any text mixed among them.
        if (children.isEmpty())
            return e.getTextContent();
        IData data = IDataFactory.create();
        IDataCursor c = data.getCursor();
        for (Map.Entry<String, List<Object>> child : children.entrySet()) {
            List<Object> values = child.getValue();
            // A name that occurs once stays a single value, while repeats become an array: two
            // <item> children give item as a two-entry array.
            IDataUtil.put(c, child.getKey(), values.size() == 1 ? values.get(0) : toArray(values));
        }
        c.destroy();
        return data;
    }

    private static Object fromJson(JsonNode node) {
        // A JSON null becomes Java null.
        if (node == null || node.isNull())
            return null;
        if (node.isObject()) {
            IData data = IDataFactory.create();
            IDataCursor c = data.getCursor();
            for (Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext();) {
                Map.Entry<String, JsonNode> field = it.next();
                IDataUtil.put(c, field.getKey(), fromJson(field.getValue()));
            }
            c.destroy();
            return data;
        }
        if (node.isArray()) {
            List<Object> values = new ArrayList<>();
            for (JsonNode element : node)
                values.add(fromJson(element));
            return toArray(values);
        }
        if (node.isBoolean())
            return node.booleanValue();
        if (node.isNumber())
            return node.numberValue();
        // Any remaining node, mainly a string, gives its text.
        return node.asText();
    }

    /** An array of the values' common type: IData[], String[], else Object[]. */
    private static Object toArray(List<Object> values) {
        // An empty list passes the first test, so an empty JSON array becomes an empty IData[]. A
        // mix such as [1, "a"], or strings with a null, gives Object[].
        Class<?> type = values.stream().allMatch(v -> v instanceof IData) ? IData.class
                : values.stream().allMatch(v -> v instanceof String) ? String.class : Object.class;
        return values.toArray((Object[]) Array.newInstance(type, values.size()));
    }

    /** The value of {@link #ROOT_ARRAY} when the output has one, else the output itself. */
    static Object rootValue(IData out) {
        IDataCursor c = out.getCursor();
        Object root = c.first(ROOT_ARRAY) ? c.getValue() : out;
        c.destroy();
        return root;
    }

    /** IData -> Map, arrays -> List, Date -> ISO text; numbers, booleans and text stay. */
    private static Object toPlain(Object value) {
        if (value instanceof IData) {
            Map<String, Object> map = new LinkedHashMap<>();
            IDataCursor c = ((IData) value).getCursor();
            while (c.next()) {
                // The REST flag is dropped at every level of nesting, not only at the top.
                if (!REST_REQUEST_FLAG.equals(c.getKey()))
                    map.put(c.getKey(), toPlain(c.getValue()));
            }
            c.destroy();
            return map;
        }
        // Typed arrays such as IData[] and String[] are also Object[], so all of them become
        // lists.
        if (value instanceof Object[]) {
            List<Object> list = new ArrayList<>();
            for (Object element : (Object[]) value)
                list.add(toPlain(element));
            return list;
        }
        if (value instanceof Date)
            return formatDate((Date) value);
        // A byte[] passes through, and Jackson writes it as a Base64 string. Any other object,
        // including primitive arrays other than byte[], is written as its toString().
        if (value == null || value instanceof Number || value instanceof Boolean || value instanceof String
                || value instanceof byte[])
            return value;
        return value.toString();
    }

    private static String formatDate(Date date) {
        // Dates are written in the JVM's default time zone as ISO-8601 date-time text with the
        // zone offset.
        return date.toInstant().atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }

    private static void writeElement(XMLStreamWriter w, String name, Object value) throws XMLStreamException {
        // An array writes one element per entry, all with the same name, so IData[] under item
        // becomes repeated <item> elements. A null entry writes an empty element.
        if (value instanceof Object[]) {
            for (Object element : (Object[]) value)
                writeElement(w, name, element);
            return;
        }
        // A leading $ is removed from element names, so $rootArray is written as rootArray.
        w.writeStartElement(name.startsWith("$") ? name.substring(1) : name);
        if (value instanceof Map) {
            for (Map.Entry<?, ?> field : ((Map<?, ?>) value).entrySet())
                writeElement(w, field.getKey().toString(), field.getValue());
        } else if (value instanceof IData) {
            IDataCursor c = ((IData) value).getCursor();
            while (c.next())
                writeElement(w, c.getKey(), c.getValue());
            c.destroy();
        } else if (value != null) {
            // Scalars become escaped character data; a null value leaves the element empty.
            w.writeCharacters(value instanceof Date ? formatDate((Date) value) : value.toString());
        }
        w.writeEndElement();
    }
}
