/*
 * Converts an IData tree to and from the XML layout shown below. encodeToBytes walks the entries
 * through writeValue, recursing into records and arrays, and builds one UTF-8 document.
 * readFromFile parses the file into a DOM and rebuilds the tree through readRecord and readValue.
 * TYPES and TYPE_NAMES are constant parallel tables used in both directions: typeName maps a class
 * to a name and typeClass maps a name back. Arrays record their base type and dimension count so
 * that reading can recreate the exact Java array class.
 */
package com.wm.util.coder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

/**
 * Reads and writes an IData as XML:
 * <pre>
 * &lt;IData&gt;
 *   &lt;value name="host"&gt;localhost&lt;/value&gt;           a String
 *   &lt;value name="port" type="Integer"&gt;1883&lt;/value&gt;  other scalars keep their type
 *   &lt;value name="key" type="bytes"&gt;AAE=&lt;/value&gt;      byte[] as base64
 *   &lt;null name="none"/&gt;
 *   &lt;record name="sub"&gt; ...entries... &lt;/record&gt;    a nested IData
 *   &lt;array name="rows" type="String" dim="2"&gt;         String[][]: elements are arrays
 *     &lt;array type="String" dim="1"&gt;&lt;value&gt;a&lt;/value&gt;&lt;null/&gt;&lt;/array&gt;
 *   &lt;/array&gt;
 * &lt;/IData&gt;
 * </pre>
 * Scalar types: String, Boolean, Integer, Long, Short, Byte, Double, Float, BigDecimal,
 * BigInteger, Character, Date (ISO instant), bytes. Arrays name their element type (also IData
 * or Object for mixed elements) and their dimensions. Other values are written as their text.
 */
public class IDataXMLCoder {
	/**
	 * Index i pairs with TYPE_NAMES[i]. Order matters because typeName takes the first entry that
	 * accepts the class, so Object must stay last as the catch-all.
	 */
	private static final Class<?>[] TYPES = {
		String.class, Boolean.class, Integer.class, Long.class, Short.class, Byte.class, Double.class,
		Float.class, BigDecimal.class, BigInteger.class, Character.class, Date.class, byte[].class,
		IData.class, Object.class
	};
	/**
	 * Written in the type attributes; a change here must be matched in TYPES.
	 */
	private static final String[] TYPE_NAMES = {
		"String", "Boolean", "Integer", "Long", "Short", "Byte", "Double",
		"Float", "BigDecimal", "BigInteger", "Character", "Date", "bytes",
		"IData", "Object"
	};

	public IDataXMLCoder() {
	}

	public IData readFromFile(File file) throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			return decode(in);
		}
	}

	/** Writes the file, creating its folder when missing. */
	public void writeToFile(File file, IData data) throws IOException {
		// The absolute form gives a bare name such as "a.xml" the working directory as parent,
		// where the relative form would give null.
		File dir = file.getAbsoluteFile().getParentFile();
		if (dir != null) {
			dir.mkdirs();
		}
		// Opening the stream truncates any existing file before the encoded bytes are written.
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(encodeToBytes(data));
		}
	}

	public byte[] encodeToBytes(IData data) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		sb.append("<IData>\n");
		// Entries start at depth 1, one tab inside the root element.
		writeEntries(sb, data, 1);
		sb.append("</IData>\n");
		return sb.toString().getBytes(StandardCharsets.UTF_8);
	}

	private IData decode(InputStream in) throws IOException {
		Element root;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			// Documents that contain a DOCTYPE are refused and entity references are not expanded.
			// A parser that lacks the feature throws, and that exception is turned into an
			// IOException below.
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			f.setExpandEntityReferences(false);
			javax.xml.parsers.DocumentBuilder b = f.newDocumentBuilder();
			// Fatal parse errors are rethrown from the handler, so they leave parse as exceptions
			// instead of only being reported.
			b.setErrorHandler(new org.xml.sax.helpers.DefaultHandler() {
				public void fatalError(org.xml.sax.SAXParseException e) throws org.xml.sax.SAXException {
					throw e;
				}
			});
			root = b.parse(in).getDocumentElement();
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("Not an IData document: " + e.getMessage(), e);
		}
		// Well-formed XML whose root element is not IData is rejected.
		if (!"IData".equals(root.getTagName())) {
			throw new IOException("Not an IData document: root element " + root.getTagName());
		}
		return readRecord(root);
	}

	// ---- writing

	private void writeEntries(StringBuilder sb, IData data, int depth) {
		// Reached with null only from encodeToBytes(null), which writes an empty root element.
		if (data == null) {
			return;
		}
		IDataCursor c = data.getCursor();
		// Entries are written in cursor order, and a key that occurs twice is written twice.
		while (c.next()) {
			writeValue(sb, c.getKey(), c.getValue(), depth);
		}
		c.destroy();
	}

	private void writeValue(StringBuilder sb, String name, Object v, int depth) {
		indent(sb, depth);
		// Array elements come here with a null name, so they get no name attribute.
		String nameAttr = name == null ? "" : " name=\"" + escape(name, true) + "\"";
		if (v == null) {
			sb.append("<null").append(nameAttr).append("/>\n");
		} else if (v instanceof IData) {
			sb.append("<record").append(nameAttr).append(">\n");
			writeEntries(sb, (IData) v, depth + 1);
			indent(sb, depth);
			sb.append("</record>\n");
		} else if (v instanceof Object[]) {
			// Strips array levels to find the base type. String[][] gives String with dim 2.
			// byte[] counts as a scalar, so byte[][] gives base "bytes" with dim 1.
			Class<?> base = v.getClass();
			int dim = 0;
			while (base.isArray() && base != byte[].class) {
				base = base.getComponentType();
				dim++;
			}
			sb.append("<array").append(nameAttr).append(" type=\"").append(typeName(base))
				.append("\" dim=\"").append(dim).append("\">\n");
			for (Object e : (Object[]) v) {
				writeValue(sb, null, e, depth + 1);
			}
			indent(sb, depth);
			sb.append("</array>\n");
		} else {
			// An unlisted class maps to Object. Neither Object nor String writes a type attribute,
			// so such a value reads back as its String text.
			String type = typeName(v.getClass());
			String text;
			if (v instanceof byte[]) {
				text = Base64.getEncoder().encodeToString((byte[]) v);
			} else if (v instanceof Date) {
				// The instant form is UTC with a trailing Z, the form Instant.parse reads back.
				text = ((Date) v).toInstant().toString();
			} else {
				text = v.toString();
			}
			sb.append("<value").append(nameAttr);
			if (!"String".equals(type) && !"Object".equals(type)) {
				sb.append(" type=\"").append(type).append('"');
			}
			sb.append('>').append(escape(text, false)).append("</value>\n");
		}
	}

	private static String typeName(Class<?> c) {
		for (int i = 0; i < TYPES.length; i++) {
			if (TYPES[i].isAssignableFrom(c)) {
				return TYPE_NAMES[i];
			}
		}
		// Reached only for primitive classes, such as the int base of an int[][], because
		// Object.class accepts every reference class.
		return "Object";
	}

	private static void indent(StringBuilder sb, int depth) {
		for (int i = 0; i < depth; i++) {
			sb.append('\t');
		}
	}

	/**
	 * In attributes, quote, newline and tab are escaped too, because XML parsers turn raw white
	 * space in attribute values into spaces. Carriage return is always escaped because parsers
	 * turn a raw CR into LF.
	 */
	private static String escape(String s, boolean attr) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			switch (ch) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '\r': sb.append("&#13;"); break;
			case '"': sb.append(attr ? "&quot;" : "\""); break;
			case '\n': sb.append(attr ? "&#10;" : "\n"); break;
			case '\t': sb.append(attr ? "&#9;" : "\t"); break;
			default: sb.append(ch);
			}
		}
		return sb.toString();
	}

	// ---- reading

	private IData readRecord(Element el) throws IOException {
		IData data = IDataFactory.create();
		IDataCursor c = data.getCursor();
		// Only element children count; the indentation text between them is skipped.
		for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				Element e = (Element) n;
				// Each insertAfter leaves the cursor on the new entry, so entries keep document
				// order and a repeated name is kept as a second entry.
				c.insertAfter(e.getAttribute("name"), readValue(e));
			}
		}
		c.destroy();
		return data;
	}

	private Object readValue(Element e) throws IOException {
		String tag = e.getTagName();
		if ("null".equals(tag)) {
			return null;
		}
		if ("record".equals(tag)) {
			return readRecord(e);
		}
		if ("array".equals(tag)) {
			Class<?> base = typeClass(e.getAttribute("type"));
			int dim;
			try {
				// A missing or non-numeric dim reads as 1, and values below 1 are raised to 1.
				dim = Math.max(1, Integer.parseInt(e.getAttribute("dim")));
			} catch (NumberFormatException x) {
				dim = 1;
			}
			// Example: base String with dim 3 creates a String[][] of zero size only to get its
			// class, which is the element type of the outer String[][][].
			Class<?> component = dim == 1 ? base : Array.newInstance(base, new int[dim - 1]).getClass();
			java.util.List<Object> items = new java.util.ArrayList<Object>();
			for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element) {
					items.add(readValue((Element) n));
				}
			}
			// The length is the number of child elements, so an empty array element gives a
			// zero-length array of the right type.
			Object array = Array.newInstance(component, items.size());
			try {
				for (int i = 0; i < items.size(); i++) {
					Array.set(array, i, items.get(i));
				}
			} catch (IllegalArgumentException x) {
				throw new IOException("Array element does not fit type " + e.getAttribute("type"), x);
			}
			return array;
		}
		if (!"value".equals(tag)) {
			throw new IOException("Unknown element " + tag);
		}
		String type = e.getAttribute("type");
		String text = e.getTextContent();
		try {
			switch (type) {
			// getAttribute returns an empty string when the attribute is absent, and that case
			// reads as String, the same as writeValue leaving the attribute out.
			case "": case "String": return text;
			case "Boolean": return Boolean.valueOf(text.trim());
			case "Integer": return Integer.valueOf(text.trim());
			case "Long": return Long.valueOf(text.trim());
			case "Short": return Short.valueOf(text.trim());
			case "Byte": return Byte.valueOf(text.trim());
			case "Double": return Double.valueOf(text.trim());
			case "Float": return Float.valueOf(text.trim());
			case "BigDecimal": return new BigDecimal(text.trim());
			case "BigInteger": return new BigInteger(text.trim());
			// Only the first character is kept; empty text gives null.
			case "Character": return text.isEmpty() ? null : Character.valueOf(text.charAt(0));
			case "Date": return Date.from(Instant.parse(text.trim()));
			// The MIME decoder skips line breaks and other characters outside the base64 alphabet.
			case "bytes": return Base64.getMimeDecoder().decode(text.trim());
			// An IOException is not a RuntimeException, so it passes the catch below unchanged.
			default: throw new IOException("Unknown value type " + type);
			}
		} catch (RuntimeException x) {
			throw new IOException("Bad " + type + " value '" + text + "'", x);
		}
	}

	private static Class<?> typeClass(String name) throws IOException {
		for (int i = 0; i < TYPES.length; i++) {
			if (TYPE_NAMES[i].equals(name)) {
				return TYPES[i];
			}
		}
		// Checked after the table lookup, so only a missing type attribute falls back to Object;
		// any other unknown name is an error.
		if (name.isEmpty()) {
			return Object.class;
		}
		throw new IOException("Unknown array type " + name);
	}
}
