package com.zallador.is.metadata;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataXMLCoder;
import com.zallador.is.metadata.api.APIConnection;
import com.zallador.is.metadata.api.beans.APIBean;
import com.zallador.is.metadata.apigateway.publish.APIPublisherImpl;
import com.zallador.is.metadata.apiportal.publish.RSDPublisherImpl;
import com.zallador.standin.APIStoreServer;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** RSDPublisherImpl and APIPublisherImpl against the portal and gateway stand-ins, on a server started in-process. */
class PublishTest {
	static File home, nsDir;
	static int portalPort, gatewayPort;
	static final String WSDL = "<definitions name='Orders' xmlns='http://schemas.xmlsoap.org/wsdl/'><service name='OrdersService'/></definitions>";

	@BeforeAll
	static void start() throws Exception {
		portalPort = freePort();
		gatewayPort = freePort();
		new APIStoreServer("/portal/apis", "Administrator:manage").start(portalPort);
		new APIStoreServer("/gateway/apis", "Administrator:manage").start(gatewayPort);
		home = Files.createTempDirectory("publishhome").toFile();
		new File(home, "config").mkdirs();
		// Two names of the one gateway: identifiers kept under either are found.
		Files.writeString(new File(home, "config/server.cnf").toPath(), "watt.server.port=" + freePort()
				+ "\nwatt.server.apigateway.hosts=localhost:" + gatewayPort + ",http://localhost:" + gatewayPort + "\n");
		nsDir = new File(home, "packages/ApTest/ns/ap/test");
		IData path = IDataFactory.create(new Object[][] { { "path", "/orders" },
				{ "operations", new IData[] { IDataFactory.create(new Object[][] { { "method", "GET" } }) } } });
		node("ordersApi", new Object[][] { { "node_type", "RestDescriptor" }, { "paths", new IData[] { path } } });
		node("ordersWsd", new Object[][] { { "node_type", "webServiceDescriptor" }, { "wsdl", WSDL } });
		node("brokenWsd", new Object[][] { { "node_type", "webServiceDescriptor" }, { "wsdl", "<definitions xmlns='http://schemas.xmlsoap.org/wsdl/'/>" } });
		node("svc", new Object[][] { { "node_type", "service" } });
		Server.main(new String[] { "-home", home.getPath() });
	}

	@Test
	void portalKeepsOneApiPerDescriptorAcrossPublishes() throws Exception {
		RSDPublisherImpl publisher = new RSDPublisherImpl(conn("localhost:" + portalPort));
		assertTrue(publisher.publish("ap.test:ordersApi", "swagger"));
		String id = identifier("ordersApi/apiportal.cnf", "localhost:" + portalPort);
		assertNotNull(id);
		assertTrue(publisher.publish("ap.test:ordersApi", "swagger"));
		assertEquals(id, identifier("ordersApi/apiportal.cnf", "localhost:" + portalPort));
		String apis = get(portalPort, "");
		assertEquals(1, apis.split("\"id\"").length - 1, apis);
		assertTrue(get(portalPort, "/" + id).contains("\"apiName\":\"ap.test:ordersApi\""));
	}

	@Test
	void gatewayPublishesBothKindsOnceAndAnswersNamesAndVersions() throws Exception {
		APIPublisherImpl publisher = new APIPublisherImpl(conn("localhost:" + gatewayPort));
		assertTrue(publisher.publish(bean("ap.test:ordersApi")));
		assertTrue(publisher.publish(bean("ap.test:ordersWsd")));
		String radId = identifier("ordersApi/apigateway.cnf", "localhost:" + gatewayPort);
		assertTrue(publisher.publish(bean("ap.test:ordersApi")));
		assertEquals(radId, identifier("ordersApi/apigateway.cnf", "localhost:" + gatewayPort));
		assertEquals(2, get(gatewayPort, "").split("\"id\"").length - 1);

		List<APIBean> data = publisher.getApiData(new String[] { "ap.test:ordersApi", "ap.test:ordersWsd", "ap.test:none" });
		assertEquals("ap.test:ordersApi 1.0", data.get(0).getApiName() + " " + data.get(0).getApiVersion());
		assertEquals("Orders", data.get(1).getApiName());
		assertEquals("", data.get(2).getApiName());
		assertThrows(ServiceException.class, () -> publisher.getApiData(new String[] { "ap.test:ordersApi", " " }));
	}

	@Test
	void identifierUnderAnotherGatewayHostIsReusedAndCopied() throws Exception {
		String other = "http://localhost:" + gatewayPort, self = "localhost:" + gatewayPort;
		assertTrue(new APIPublisherImpl(conn(other)).publish(bean("ap.test:ordersWsd")));
		File cnf = new File(nsDir, "ordersWsd/apigateway.cnf");
		IData data = new IDataXMLCoder().readFromFile(cnf);
		String id = IDataUtil.getString(data.getCursor(), self) != null ? IDataUtil.getString(data.getCursor(), self)
				: IDataUtil.getString(data.getCursor(), other);
		IDataUtil.remove(data.getCursor(), self);
		new IDataXMLCoder().writeToFile(cnf, data);

		assertTrue(new APIPublisherImpl(conn(self)).publish(bean("ap.test:ordersWsd")));
		assertEquals(id, identifier("ordersWsd/apigateway.cnf", self));
		assertEquals(id, identifier("ordersWsd/apigateway.cnf", other));
	}

	@Test
	void unpublishableNamesRefusedAndUnreachableHostsGiveFalseAndAreLogged() throws Exception {
		APIPublisherImpl gateway = new APIPublisherImpl(conn("localhost:" + gatewayPort));
		RSDPublisherImpl portal = new RSDPublisherImpl(conn("localhost:" + portalPort));
		assertFalse(gateway.publish(bean("ap.test:ordersAPI")));
		assertFalse(gateway.publish(bean("ap.test:svc")));
		assertFalse(gateway.publish(bean("ap.test:brokenWsd")));
		assertFalse(portal.publish("ap.test:ordersWsd", "swagger"));
		assertFalse(new File(nsDir, "brokenWsd/apigateway.cnf").exists());
		assertFalse(new File(nsDir, "ordersWsd/apiportal.cnf").exists());
		assertFalse(new APIPublisherImpl(new APIConnection("Administrator", "wrong", "localhost:" + gatewayPort))
				.publish(bean("ap.test:ordersWsd")));
		assertFalse(new RSDPublisherImpl(conn("localhost:" + freePort())).publish("ap.test:ordersApi", "swagger"));
		String log = Files.readString(new File(home, "logs/server.log").toPath());
		assertTrue(log.contains("ERROR [APG.0001] ap.test:ordersAPI is not"), log);
		assertTrue(log.contains("defines no service"), log);
		assertTrue(log.contains("[APG.0006] localhost:" + gatewayPort + " answered 401"), log);
		assertTrue(log.contains("[APG.0007] Cannot reach localhost:"), log);
	}

	static APIConnection conn(String host) {
		return new APIConnection("Administrator", "manage", host);
	}

	static APIBean bean(String name) {
		APIBean b = new APIBean();
		b.setDescriptorName(name);
		return b;
	}

	static String identifier(String file, String key) throws Exception {
		File f = new File(nsDir, file);
		return f.exists() ? IDataUtil.getString(new IDataXMLCoder().readFromFile(f).getCursor(), key) : null;
	}

	static String get(int port, String path) throws Exception {
		String base = port == portalPort ? "/portal/apis" : "/gateway/apis";
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + base + path))
				.header("Authorization", "Basic QWRtaW5pc3RyYXRvcjptYW5hZ2U=").build(), HttpResponse.BodyHandlers.ofString()).body();
	}

	static void node(String name, Object[][] data) throws Exception {
		new File(nsDir, name).mkdirs();
		new IDataXMLCoder().writeToFile(new File(nsDir, name + "/node.ndf"), IDataFactory.create(data));
	}

	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}
}
