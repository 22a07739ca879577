package com.wm.lang.ns;

import com.wm.app.b2b.server.Package;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import java.io.StringReader;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * A web service descriptor node (node_type webServiceDescriptor). Its node.ndf keeps the WSDL
 * document of the service under the key "wsdl".
 */
public class NSWSDescriptor extends NSNode {
	static final String WSDL_11_NS = "http://schemas.xmlsoap.org/wsdl/";
	static final String WSDL_20_NS = "http://www.w3.org/ns/wsdl";

	private String wsdl;

	public NSWSDescriptor(Package pkg, NSName name, IData data) {
		super(pkg, name);
		setFromData(data);
	}

	/** The node's fields as they are kept in node.ndf. */
	public IData getAsData() {
		IData data = IDataFactory.create();
		IDataCursor c = data.getCursor();
		IDataUtil.put(c, "node_type", "webServiceDescriptor");
		if (wsdl != null) {
			IDataUtil.put(c, "wsdl", wsdl);
		}
		c.destroy();
		return data;
	}

	public void setFromData(IData data) {
		if (data == null) {
			return;
		}
		IDataCursor c = data.getCursor();
		wsdl = IDataUtil.getString(c, "wsdl");
		c.destroy();
	}

	/**
	 * Checks that the node holds a well-formed WSDL 1.1 definitions or WSDL 2.0 description with at least
	 * one service, and returns it.
	 */
	public String validateAndReturnWSDL() throws Exception {
		String name = getNSName().getFullName();
		if (wsdl == null || wsdl.trim().isEmpty()) {
			throw new Exception("Web service descriptor " + name + " has no WSDL");
		}
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Element root;
		try {
			root = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(wsdl))).getDocumentElement();
		} catch (Exception e) {
			throw new Exception("WSDL of web service descriptor " + name + " is not well-formed: " + e.getMessage(), e);
		}
		String ns = root.getNamespaceURI();
		boolean wsdl11 = WSDL_11_NS.equals(ns) && "definitions".equals(root.getLocalName());
		boolean wsdl20 = WSDL_20_NS.equals(ns) && "description".equals(root.getLocalName());
		if (!wsdl11 && !wsdl20) {
			throw new Exception("WSDL of web service descriptor " + name + " has root {" + ns + "}" + root.getLocalName()
					+ ", not a WSDL definitions or description");
		}
		if (root.getElementsByTagNameNS(ns, "service").getLength() == 0) {
			throw new Exception("WSDL of web service descriptor " + name + " defines no service");
		}
		return wsdl;
	}
}
