/*
 * Starts a server in-process on a server home after making sure a package with two descriptor
 * nodes exists there, then publishes those nodes to a portal and a gateway and prints what each
 * publish returns. createPackage runs before Server.main, so the package is already on disk when
 * the server starts. The same two publishers serve two identical rounds, and after each round the
 * per-node apiportal.cnf and apigateway.cnf files of the package are printed. The run ends with
 * the gateway's names and versions for both nodes and one publish of a name that matches no node.
 */
import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.util.Config;
import com.wm.util.coder.IDataXMLCoder;
import com.zallador.is.metadata.api.APIConnection;
import com.zallador.is.metadata.api.beans.APIBean;
import com.zallador.is.metadata.apigateway.publish.APIGatewayPublishEvent;
import com.zallador.is.metadata.apigateway.publish.APIPublisherImpl;
import com.zallador.is.metadata.apiportal.publish.RSDPublisherImpl;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Publishes descriptors to the API portal and API gateway stand-ins: starts the server in-process on a
 * server home, creates the package PublishExample there when missing (a REST API descriptor
 * publish.example:itemsApi and a web service descriptor publish.example:itemsWsd), publishes the RAD to
 * the portal and to the gateway and the web service descriptor to the gateway, publishes all again,
 * reads the names and versions the gateway holds with getApiData and tries a misspelt name.
 *
 * java -cp "target/classes:target/lib/*" PublishExample [-home DIR] [-portal HOST:PORT] [-gateway HOST:PORT] [-user U -password P]
 *
 * Defaults: home, localhost:5581 (portal), localhost:5580 (gateway). The gateway hosts known to the server
 * come from watt.server.apigateway.hosts in config/server.cnf; when unset the example uses -gateway.
 */
public class PublishExample {
	/**
	 * Folder and node name joined by a colon; the node's files live in
	 * ns/publish/example/itemsApi, the path that createPackage writes and show reads.
	 */
	static final String RAD = "publish.example:itemsApi";
	static final String WSD = "publish.example:itemsWsd";

	/**
	 * Each option takes the next argument as its value, so an option given last without a value
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public static void main(String[] args) throws Exception {
		String home = "home", portal = "localhost:5581", gateway = "localhost:5580", user = "Administrator", password = "manage";
		for (int i = 0; i < args.length; i++) {
			switch (args[i]) {
				case "-home": home = args[++i]; break;
				case "-portal": portal = args[++i]; break;
				case "-gateway": gateway = args[++i]; break;
				case "-user": user = args[++i]; break;
				case "-password": password = args[++i]; break;
				default: throw new IllegalArgumentException("Unknown argument " + args[i]);
			}
		}
		// Only the directory is checked: if it exists, nothing inside it is written again, even if
		// its files are missing.
		File pkg = new File(home, "packages/PublishExample");
		if (!pkg.exists()) {
			createPackage(pkg);
		}
		Server.main(new String[] { "-home", home });
		// The empty default makes an unset property and an empty one take the same branch; the JVM
		// system property of that name is then set to the -gateway value.
		if (Config.getProperty("", APIGatewayPublishEvent.HOSTS_PROPERTY).isEmpty()) {
			System.setProperty(APIGatewayPublishEvent.HOSTS_PROPERTY, gateway);
		}
		System.out.println("Gateway hosts known to the server: " + APIGatewayPublishEvent.getConnectionList());

		// The two publishers take separate connections, built from the same user and password but
		// with different HOST:PORT values.
		RSDPublisherImpl portalPublisher = new RSDPublisherImpl(new APIConnection(user, password, portal));
		APIPublisherImpl gatewayPublisher = new APIPublisherImpl(new APIConnection(user, password, gateway));
		// The second round publishes the same three nodes again, after the first round has left
		// its per-node cnf files behind.
		for (int round = 1; round <= 2; round++) {
			System.out.println("--- publish, round " + round);
			// The portal publisher takes the node name and a format string rather than a bean.
			System.out.println("portal  " + RAD + ": " + portalPublisher.publish(RAD, "swagger"));
			System.out.println("gateway " + RAD + ": " + gatewayPublisher.publish(bean(RAD)));
			System.out.println("gateway " + WSD + ": " + gatewayPublisher.publish(bean(WSD)));
			// A file that does not exist prints as "(none)", so the output shows which files each
			// publish left.
			show(new File(pkg, "ns/publish/example/itemsApi/apiportal.cnf"));
			show(new File(pkg, "ns/publish/example/itemsApi/apigateway.cnf"));
			show(new File(pkg, "ns/publish/example/itemsWsd/apigateway.cnf"));
		}
		System.out.println("--- names and versions held by the gateway");
		// Both names go in one call, and one line is printed for each bean returned.
		for (APIBean b : gatewayPublisher.getApiData(new String[] { RAD, WSD })) {
			System.out.println(b.getDescriptorName() + ": name '" + b.getApiName() + "', version '" + b.getApiVersion() + "'");
		}
		System.out.println("--- a misspelt name");
		// "itemApi" lacks the s of "itemsApi", so it names no node that createPackage wrote.
		System.out.println("gateway publish.example:itemApi: " + gatewayPublisher.publish(bean("publish.example:itemApi")));
		System.out.println("portal  publish.example:itemApi: " + portalPublisher.publish("publish.example:itemApi", "swagger"));
		System.exit(0);
	}

	/**
	 * Only the descriptor name is set; every other field of the bean keeps its default.
	 */
	static APIBean bean(String name) {
		APIBean b = new APIBean();
		b.setDescriptorName(name);
		return b;
	}

	/**
	 * The file is decoded as IData XML, and the printed text is the decoded object's string form.
	 */
	static void show(File cnf) throws Exception {
		System.out.println("  " + cnf.getPath() + ": " + (cnf.exists() ? new IDataXMLCoder().readFromFile(cnf) : "(none)"));
	}

	/**
	 * Writes a node.ndf for each of the two nodes under ns/publish/example, then manifest.cnf, all
	 * as files under the package directory.
	 */
	static void createPackage(File pkg) throws Exception {
		File ns = new File(pkg, "ns/publish/example");
		IData idParam = IDataFactory.create(new Object[][] { { "name", "id" }, { "type", "string" }, { "in", "path" }, { "required", "true" } });
		IData item = IDataFactory.create(new Object[][] { { "name", "item" }, { "type", "reference" }, { "ref", "Item" } });
		IData get = IDataFactory.create(new Object[][] { { "method", "GET" }, { "summary", "Reads an item" },
				{ "parameters", new IData[] { idParam } }, { "response", item } });
		// One path, /items/{id}, with a single GET whose required path parameter id returns a
		// reference to the definition Item, which has a string id and a decimal price.
		IData rad = IDataFactory.create(new Object[][] { { "node_type", "RestDescriptor" },
				{ "paths", new IData[] { IDataFactory.create(new Object[][] { { "path", "/items/{id}" }, { "operations", new IData[] { get } } }) } },
				{ "definitions", new IData[] { IDataFactory.create(new Object[][] { { "name", "Item" }, { "properties", new IData[] {
						IDataFactory.create(new Object[][] { { "name", "id" }, { "type", "string" } }),
						IDataFactory.create(new Object[][] { { "name", "price" }, { "type", "decimal" } }) } } }) } } });
		new File(ns, "itemsApi").mkdirs();
		new IDataXMLCoder().writeToFile(new File(ns, "itemsApi/node.ndf"), rad);
		// A WSDL 1.1 document with one rpc/literal SOAP operation, getItem, taking a string id and
		// returning a decimal price.
		String wsdl = "<definitions name=\"ItemsService\" targetNamespace=\"urn:items\" xmlns=\"http://schemas.xmlsoap.org/wsdl/\""
				+ " xmlns:tns=\"urn:items\" xmlns:soap=\"http://schemas.xmlsoap.org/wsdl/soap/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n"
				+ "  <message name=\"getItemIn\"><part name=\"id\" type=\"xsd:string\"/></message>\n"
				+ "  <message name=\"getItemOut\"><part name=\"price\" type=\"xsd:decimal\"/></message>\n"
				+ "  <portType name=\"ItemsPort\"><operation name=\"getItem\"><input message=\"tns:getItemIn\"/><output message=\"tns:getItemOut\"/></operation></portType>\n"
				+ "  <binding name=\"ItemsBinding\" type=\"tns:ItemsPort\"><soap:binding style=\"rpc\" transport=\"http://schemas.xmlsoap.org/soap/http\"/>\n"
				+ "    <operation name=\"getItem\"><soap:operation soapAction=\"getItem\"/><input><soap:body use=\"literal\" namespace=\"urn:items\"/></input>"
				+ "<output><soap:body use=\"literal\" namespace=\"urn:items\"/></output></operation></binding>\n"
				+ "  <service name=\"ItemsService\"><port name=\"ItemsPort\" binding=\"tns:ItemsBinding\"><soap:address location=\"http://localhost:5555/ws/items\"/></port></service>\n"
				+ "</definitions>\n";
		new File(ns, "itemsWsd").mkdirs();
		new IDataXMLCoder().writeToFile(new File(ns, "itemsWsd/node.ndf"),
				IDataFactory.create(new Object[][] { { "node_type", "webServiceDescriptor" }, { "wsdl", wsdl } }));
		// The manifest holds only enabled=true.
		Files.write(new File(pkg, "manifest.cnf").toPath(), "enabled=true\n".getBytes(StandardCharsets.UTF_8));
		System.out.println("Created package " + pkg);
	}
}
