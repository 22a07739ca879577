/*
 * Starts one server in this JVM with short common-messaging retry and monitor periods, then drives
 * connection aliases through its RuntimeConfiguration. data() builds alias settings that default
 * to package CmTest and client id cmtest-<name>. Some aliases point at a broker on localhost:1883
 * or at a mosquitto process started on a free port. Others use mock-tcp hosts, which the tests
 * expect to reach RUNNING with no broker. All tests share rc and home, and creating a duplicate
 * name is refused, so each test uses its own alias names.
 */
package com.wm.app.b2b.server.cm;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.cm.admin.ConnectionAlias;
import com.wm.app.b2b.server.cm.admin.ConnectionAlias.ConnectionStatus;
import com.wm.app.b2b.server.cm.admin.ConnectionAlias.ConnectionType;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Connection aliases through RuntimeConfiguration on a server started in-process. */
class ConnectionAliasTest {

	static File home;
	static RuntimeConfiguration rc;

	@BeforeAll
	static void startServer() throws Exception {
		home = Files.createTempDirectory("aliashome").toFile();
		new File(home, "config").mkdirs();
		new File(home, "packages/CmTest").mkdirs();
		// The retry and monitor periods are set to 1 so that the 2.5 s sleep and the roughly 15 s
		// waits in the tests are long enough for reconnects and status changes.
		Files.writeString(new File(home, "config/server.cnf").toPath(), "watt.server.port=" + freePort()
				+ "\nwatt.server.commonmessaging.connection.retryPeriod=1"
				+ "\nwatt.server.commonmessaging.connection.monitorPeriod=1\n");
		Server.main(new String[] { "-home", home.getPath() });
		rc = CommonMessagingSubsystem.getInstance().getRuntimeConfiguration();
	}

	@Test
	void aliasOnMosquittoRunsAndIsKeptInItsPackageWithoutPassword() throws Exception {
		// Needs an MQTT broker already listening on localhost:1883. The checks that follow expect
		// the password to be absent from both the package's commonmessaging.cnf and passwords.cnf.
		ConnectionAlias alias = rc.createConnectionAlias(ConnectionType.MQTT3,
				data("Broker1", "tcp://localhost:1883", "user", "u1", "password", "pw-123"));
		waitFor(alias, ConnectionStatus.RUNNING);
		String file = Files.readString(new File(home, "packages/CmTest/config/commonmessaging.cnf").toPath());
		assertTrue(file.contains("Broker1") && file.contains("tcp://localhost:1883"), file);
		assertFalse(file.contains("pw-123"));
		assertFalse(Files.readString(new File(home, "config/passwords.cnf").toPath()).contains("pw-123"));

		// The listing masks the password; the mask sent back keeps the stored one.
		IData listed = alias.getAsData(true);
		assertEquals("*****", IDataUtil.getString(listed.getCursor(), "password"));
		IDataCursor cr = listed.getCursor();
		IDataUtil.put(cr, "keepAlive", "15");
		rc.updateConnectionAlias("Broker1", listed);
		assertEquals("pw-123", OutboundPasswordManager.retrievePassword(
				"wm.is.admin.mqtt.client.CommonMessagingAlias.Broker1").toString());
		assertTrue(Files.readString(new File(home, "packages/CmTest/config/commonmessaging.cnf").toPath())
				.contains("<value name=\"keepAlive\" type=\"Integer\">15</value>"));
	}

	@Test
	void rulesOnCreate() throws Exception {
		// Only MQTT3 is accepted here; MQTT5 must fail with exactly this message.
		Exception ex = assertThrows(Exception.class,
				() -> rc.createConnectionAlias(ConnectionType.MQTT5, data("Other", "tcp://localhost:1883")));
		assertEquals("Unsupported ConnectionAlias.type: MQTT5", ex.getMessage());

		// The second create with the same name must be refused.
		rc.createConnectionAlias(ConnectionType.MQTT3, data("Mock1", "mock-tcp://localhost"));
		ex = assertThrows(CommonMessagingException.class,
				() -> rc.createConnectionAlias(ConnectionType.MQTT3, data("Mock1", "mock-tcp://localhost")));
		assertEquals("Connection alias name Mock1 already exists.", ex.getMessage());

		// BASIC auth with a user but no password must be refused, and the refused alias must not
		// be left behind.
		ex = assertThrows(CommonMessagingException.class, () -> rc.createConnectionAlias(ConnectionType.MQTT3,
				data("NoPw", "mock-tcp://localhost", "user", "u2", "clientAuthType", "BASIC")));
		assertEquals("Username and password cannot be blank when \"Username/Password\" is selected as the client authentication type.",
				ex.getMessage());
		assertFalse(rc.doesConnectionAliasExist("NoPw"));
	}

	@Test
	void failedStartIsRetriedAndReconnectsWhenTheBrokerAnswers() throws Exception {
		// Nothing listens on the new free port, so the 2.5 s sleep lets start attempts fail and
		// leave a lastError. Then a broker appears, is killed and is restarted on the same port,
		// and the alias must follow RUNNING, STOPPED, RUNNING.
		int port = freePort();
		ConnectionAlias alias = rc.createConnectionAlias(ConnectionType.MQTT3, data("Late", "tcp://localhost:" + port));
		Thread.sleep(2500);
		assertNotEquals(ConnectionStatus.RUNNING, alias.getStatus());
		assertNotNull(IDataUtil.getString(alias.getAsData(true).getCursor(), "lastError"));

		Process broker = startMosquitto(port);
		try {
			waitFor(alias, ConnectionStatus.RUNNING);
			broker.destroy();
			broker.waitFor();
			waitFor(alias, ConnectionStatus.STOPPED);
			// broker is reassigned here so the finally block destroys the second process; the
			// first was already destroyed and waited for.
			broker = startMosquitto(port);
			waitFor(alias, ConnectionStatus.RUNNING);
		} finally {
			broker.destroy();
		}
	}

	@Test
	void sslNeedsAKeystoreForAKeyAliasAndAKeyAliasOfTheKeystore() throws Exception {
		// Written while the server runs. The test expects keystore ks1 with key alias key1 to be
		// known when the key-alias checks run below. A truststore alone is accepted.
		Files.writeString(new File(home, "config/keystores.cnf").toPath(), "ks1.location=ks1.jks\nks1.keyAliases=key1\n");
		rc.createConnectionAlias(ConnectionType.MQTT3, data("TrustOnly", "mock-tcp://localhost", "clientAuthType", "SSL",
				"truststoreAlias", "ts1"));
		Exception ex = assertThrows(CommonMessagingException.class, () -> rc.createConnectionAlias(ConnectionType.MQTT3,
				data("KeyNoKs", "mock-tcp://localhost", "clientAuthType", "SSL", "truststoreAlias", "ts1", "keystoreKeyAlias", "key1")));
		assertEquals("Keystore Alias must be specified if Key Alias is specified.", ex.getMessage());
		ex = assertThrows(CommonMessagingException.class, () -> rc.createConnectionAlias(ConnectionType.MQTT3,
				data("WrongKey", "mock-tcp://localhost", "clientAuthType", "SSL", "keystoreAlias", "ks1", "keystoreKeyAlias", "key2")));
		assertEquals("Key Alias \"key2\" not found in the specified Keystore Alias \"ks1\".", ex.getMessage());
	}

	@Test
	void removingAPackageStopsItsAliases() throws Exception {
		// The alias is placed in its own package so removing CmGone must both delete it from the
		// configuration and stop it.
		new File(home, "packages/CmGone").mkdirs();
		ConnectionAlias alias = rc.createConnectionAlias(ConnectionType.MQTT3, data("Gone", "mock-tcp://localhost", "packageName", "CmGone"));
		waitFor(alias, ConnectionStatus.RUNNING);
		rc.removePackage("CmGone");
		assertFalse(rc.doesConnectionAliasExist("Gone"));
		assertEquals(ConnectionStatus.STOPPED, alias.getStatus());
	}

	@Test
	void anAliasWithoutPackageIsSavedInThePackageItIsGiven() throws Exception {
		// Created with an empty packageName. The update passes data()'s default CmTest, and the
		// alias is then expected in CmTest's file.
		rc.createConnectionAlias(ConnectionType.MQTT3, data("Loose", "mock-tcp://localhost", "packageName", ""));
		rc.updateConnectionAlias("Loose", data("Loose", "mock-tcp://localhost"));
		assertTrue(Files.readString(new File(home, "packages/CmTest/config/commonmessaging.cnf").toPath()).contains("Loose"));
	}

	@Test
	void unloadingAPackageWhileAliasesAreCreatedKeepsTheCacheWhole() throws Exception {
		// One thread keeps removing an unrelated package while 30 aliases are created. Any
		// Throwable it hits is recorded and ends the thread. CopyOnWriteArrayList makes those
		// records visible to this thread. done is set in finally so the remover stops even if a
		// create throws, and join makes sure it has finished before the assertion.
		new File(home, "packages/CmRace").mkdirs();
		List<Throwable> failures = new CopyOnWriteArrayList<>();
		AtomicBoolean done = new AtomicBoolean();
		Thread remover = new Thread(() -> {
			while (!done.get()) {
				try {
					rc.removePackage("CmNone");
				} catch (Throwable t) {
					failures.add(t);
					return;
				}
			}
		});
		remover.start();
		try {
			for (int i = 0; i < 30; i++) {
				rc.createConnectionAlias(ConnectionType.MQTT3, data("Race" + i, "mock-tcp://localhost", "packageName", "CmRace"));
			}
		} finally {
			done.set(true);
			remover.join();
		}
		assertEquals(List.of(), failures);
	}

	/**
	 * more holds key/value pairs in turn, and put replaces a default of the same key, such as
	 * packageName. An odd count throws ArrayIndexOutOfBoundsException.
	 */
	static IData data(String name, String host, String... more) {
		IData d = IDataFactory.create(new Object[][] { { "aliasName", name }, { "packageName", "CmTest" },
				{ "host", host }, { "clientId", "cmtest-" + name } });
		IDataCursor cr = d.getCursor();
		for (int i = 0; i < more.length; i += 2) {
			IDataUtil.put(cr, more[i], more[i + 1]);
		}
		return d;
	}

	static void waitFor(ConnectionAlias alias, ConnectionStatus status) throws InterruptedException {
		// Polls every 100 ms, at most 150 times (about 15 s), then asserts, so a timeout fails
		// with the alias name as the message.
		for (int i = 0; i < 150 && alias.getStatus() != status; i++) {
			Thread.sleep(100);
		}
		assertEquals(status, alias.getStatus(), alias.getName());
	}

	/**
	 * Needs a mosquitto executable on the PATH; its output goes to logs/mosquitto-<port>.log under
	 * home. It is treated as started once a TCP connect succeeds. After 50 tries 100 ms apart the
	 * process is destroyed and setup fails.
	 */
	static Process startMosquitto(int port) throws Exception {
		Process p = new ProcessBuilder("mosquitto", "-p", String.valueOf(port)).redirectErrorStream(true)
				.redirectOutput(new File(home, "logs/mosquitto-" + port + ".log")).start();
		for (int i = 0; i < 50; i++) {
			try (Socket s = new Socket("localhost", port)) {
				return p;
			} catch (Exception notYet) {
				Thread.sleep(100);
			}
		}
		p.destroy();
		throw new IllegalStateException("mosquitto did not start on port " + port);
	}

	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}
}
