/*
 * Starts the server in this JVM on a temporary home whose TrigPkg package lists three MQTT3
 * aliases in commonmessaging.cnf and declares five MQTT trigger nodes that all call one compiled
 * record service. Tests publish either to a real broker on localhost:1883 through Paho or to
 * MockMQTTProvider for the mock-tcp host. The service appends one line per message to
 * received.txt, and tests filter those lines by a payload tag and poll with await. Every test
 * shares the one server and file, so each uses its own trigger, topic and tag.
 */
package com.wm.app.b2b.server.cm.consumer.mqtt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.tools.ToolProvider;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.cm.CommonMessagingSubsystem;
import com.wm.app.b2b.server.cm.RuntimeConfiguration;
import com.wm.app.b2b.server.cm.admin.mqtt.MQTTConnectionAlias;
import com.wm.app.b2b.server.cm.consumer.Trigger;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.util.coder.IDataXMLCoder;

/**
 * Starts the server on a temporary home whose package holds an alias on Mosquitto, two mock-host
 * aliases, MQTT trigger nodes and a compiled Java service that appends what it gets to a file.
 */
class MQTTTriggerTest {
    static final String MOCK = "mock-tcp://localhost";
    /**
     * A base-36 nanoTime makes the real broker's topic and client ids unique to this run, so other
     * clients of the shared broker do not collide with them.
     */
    static final String RUN = Long.toString(System.nanoTime(), 36);
    static final String TOPIC = "triggertest/" + RUN + "/orders";
    static File home;

    @BeforeAll
    static void start() throws Exception {
        home = Files.createTempDirectory("triggerhome").toFile();
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        write("config/server.cnf", "watt.server.port=" + port + "\nwatt.server.commonmessaging.connection.monitorPeriod=1\n"
                + "watt.server.commonmessaging.connection.retryPeriod=1\n");
        write("config/users.cnf", "Administrator.password=manage\nAdministrator.groups=Administrators\n");
        File pkg = new File(home, "packages/TrigPkg");
        write("packages/TrigPkg/manifest.cnf", "");
        // The aliases are stored as aliasDataList in the package's config, each with clean session
        // on and no client auth. mq is the only one on a real broker; mock and mock2 share the
        // mock host.
        new IDataXMLCoder().writeToFile(new File(pkg, "config/commonmessaging.cnf"), IDataFactory.create(new Object[][] { { "aliasDataList",
                new IData[] { alias("mq", "tcp://localhost:1883", "trigger" + RUN), alias("mock", MOCK, "m1"), alias("mock2", MOCK, "m2") } } }));
        // The arguments are name, alias, topic, qos and redelivery failure action. strict and
        // lenient differ only in QoS. follow alone uses mock2, so stopping mock2 affects only that
        // trigger.
        trigger("orders", "mq", TOPIC, "AT_LEAST_ONCE", "0");
        trigger("ordered", "mock", "mock/ordered", "AT_LEAST_ONCE", "0");
        trigger("strict", "mock", "mock/strict", "AT_LEAST_ONCE", "1");
        trigger("lenient", "mock", "mock/lenient", "AT_MOST_ONCE", "1");
        trigger("follow", "mock2", "mock/follow", "AT_MOST_ONCE", "0");
        File src = new File(pkg, "src/trig/svc.java");
        // The method is synchronized so that lines from concurrent calls never interleave. The 0
        // to 7 ms sleep from payload.hashCode() & 7 varies the processing time, so
        // handsMessagesOnInOrder would see any reordering. Each line is payload, user name and
        // whether a session exists, for example "ordered m3 Default true".
        write("packages/TrigPkg/src/trig/svc.java", "package trig;\nimport com.wm.data.*;\nimport com.wm.app.b2b.server.InvokeState;\n"
                + "import java.nio.file.*;\npublic class svc {\n public static synchronized void record(IData p) throws Exception {\n"
                + "  Object payload = IDataUtil.get(p.getCursor(), \"payload\");\n  Thread.sleep(payload.hashCode() & 7);\n"
                + "  Files.writeString(Paths.get(System.getProperty(\"watt.server.home\"), \"received.txt\"), payload + \" \""
                + " + InvokeState.getCurrentUser().getName() + \" \" + (InvokeState.getCurrentSession() != null) + \"\\n\", StandardOpenOption.CREATE, StandardOpenOption.APPEND);\n }\n}\n");
        File classes = new File(pkg, "code/classes");
        classes.mkdirs();
        // Compiled against the test JVM's own class path, which includes the server classes the
        // source imports.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.getPath(), "-cp",
                System.getProperty("java.class.path"), src.getPath()));
        Server.main(new String[] { "-home", home.getPath() });
    }

    static IData alias(String name, String host, String clientId) {
        return IDataFactory.create(new Object[][] { { "aliasName", name }, { "type", "MQTT3" }, { "host", host },
                { "clientId", clientId }, { "cleanSessionEnabled", "true" }, { "clientAuthType", "NONE" } });
    }

    static void trigger(String name, String alias, String topic, String qos, String action) throws Exception {
        // A trigger named orders lands at ns/trig/t/orders, which is node trig.t:orders, the name
        // trigger(String) looks up. Only "ordered" gets AFTER_PROCESSING; the rest acknowledge
        // AUTO. executeUser Default is the user seen in the expected lines.
        File ndf = new File(home, "packages/TrigPkg/ns/trig/t/" + name + "/node.ndf");
        ndf.getParentFile().mkdirs();
        new IDataXMLCoder().writeToFile(ndf, IDataFactory.create(new Object[][] { { "node_type", "MQTTTrigger" },
                { "aliasName", alias }, { "topic", topic }, { "serviceName", "trig.svc:record" }, { "qos", qos },
                { "ackMode", "ordered".equals(name) ? "AFTER_PROCESSING" : "AUTO" }, { "redeliveryFailureAction", action },
                { "executeUser", "Default" } }));
    }

    static void write(String path, String text) throws Exception {
        File f = new File(home, path);
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), text);
    }

    static Trigger trigger(String name) {
        return CommonMessagingSubsystem.getInstance().getTriggerConfiguration().getTrigger("trig.t:" + name);
    }

    /** What the service received in payloads starting with the tag (each test's own), in order. */
    static List<String> received(String tag) throws Exception {
        List<String> out = new ArrayList<>();
        File f = new File(home, "received.txt");
        // A missing file gives an empty list. The trailing space in the prefix keeps tags apart:
        // "ordered m0" does not start with "orders ".
        for (String line : f.exists() ? Files.readAllLines(f.toPath()) : List.<String>of()) {
            if (line.startsWith(tag + " ")) {
                out.add(line);
            }
        }
        return out;
    }

    static void await(String what, BooleanSupplier condition) throws Exception {
        // Checks the condition before each 50 ms sleep and fails with the message once 15 s have
        // passed.
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); Thread.sleep(50)) {
            assertTrue(System.currentTimeMillis() < end, "timed out waiting: " + what);
        }
    }

    /**
     * The tests expect 1 back while the topic's trigger runs and 0 when it is stopped.
     */
    static int publishMock(String topic, byte[] payload) {
        MqttMessage m = new MqttMessage(payload);
        m.setQos(1);
        return MockMQTTProvider.publish(MOCK, topic, m);
    }

    /**
     * Wraps the checked exception from received so the check fits in a BooleanSupplier lambda.
     */
    static boolean has(String tag, String line) {
        try {
            return received(tag).contains(line);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    void runsServiceForMessagePublishedToMosquitto() throws Exception {
        // Waits for both isRunning and a RUNNING status before publishing, so the message is not
        // sent before the subscription exists.
        await("trigger running", () -> trigger("orders").isRunning() && trigger("orders").getStatus().name().equals("RUNNING"));
        try (MqttClient pub = new MqttClient("tcp://localhost:1883", "triggerpub" + RUN, new MemoryPersistence())) {
            pub.connect();
            pub.publish(TOPIC, "orders hello".getBytes(StandardCharsets.UTF_8), 1, false);
            pub.disconnect();
        }
        await("message processed", () -> has("orders", "orders hello Default true"));
    }

    @Test
    void clientIdIsAliasClientIdAndTriggerNameAndFailedTriggerIsRestarted() throws Exception {
        await("trigger running", () -> trigger("orders").getStatus().name().equals("RUNNING"));
        // A second client with the same id takes the session over, so the broker drops the trigger.
        try (MqttClient twin = new MqttClient("tcp://localhost:1883", "trigger" + RUN + "_trig_t__orders", new MemoryPersistence())) {
            twin.connect();
            await("trigger dropped", () -> !trigger("orders").isRunning());
            twin.disconnect();
        }
        // The alias's monitor restarts the failed trigger.
        await("trigger restarted", () -> trigger("orders").getStatus().name().equals("RUNNING"));
    }

    @Test
    void handsMessagesOnInOrder() throws Exception {
        await("trigger running", () -> trigger("ordered").getStatus().name().equals("RUNNING"));
        List<String> expected = new ArrayList<>();
        // Forty messages are published one after another. Exact list equality with the service's
        // varying sleep shows they were handed on in publish order.
        for (int i = 0; i < 40; i++) {
            assertEquals(1, publishMock("mock/ordered", ("ordered m" + i).getBytes(StandardCharsets.UTF_8)));
            expected.add("ordered m" + i + " Default true");
        }
        await("all processed", () -> has("ordered", "ordered m39 Default true"));
        assertEquals(expected, received("ordered"));
    }

    @Test
    void decodingFailureStopsTriggerWithActionOneUnlessQoSZero() throws Exception {
        await("triggers running", () -> trigger("strict").getStatus().name().equals("RUNNING") && trigger("lenient").getStatus().name().equals("RUNNING"));
        // strict (QoS 1, action 1) must stop on the payload it cannot decode, and a later publish
        // must reach no one. lenient (QoS 0) must keep running and record only its valid message.
        byte[] badUtf8 = { (byte) 0xC3, (byte) 0x28 };
        publishMock("mock/strict", badUtf8);
        publishMock("mock/lenient", badUtf8);
        await("strict trigger stopped", () -> trigger("strict").getStatus().name().equals("STOPPED"));
        assertEquals(0, publishMock("mock/strict", "strict ok".getBytes(StandardCharsets.UTF_8)));
        assertTrue(trigger("lenient").isRunning());
        assertEquals(1, publishMock("mock/lenient", "lenient ok".getBytes(StandardCharsets.UTF_8)));
        await("lenient processed", () -> has("lenient", "lenient ok Default true"));
        assertEquals(List.of("lenient ok Default true"), received("lenient"));
        assertTrue(received("strict").isEmpty());
    }

    @Test
    void stoppingAliasStopsItsTriggersAndStartingRestartsThem() throws Exception {
        await("trigger running", () -> trigger("follow").getStatus().name().equals("RUNNING"));
        RuntimeConfiguration rc = CommonMessagingSubsystem.getInstance().getRuntimeConfiguration();
        // No await follows, so disabling the alias must stop follow before the call returns.
        // "follow lost", published while stopped, reaches 0 receivers and must never be recorded.
        rc.disableAndStopConnectionAlias("mock2");
        assertFalse(trigger("follow").isRunning());
        assertEquals(0, publishMock("mock/follow", "follow lost".getBytes(StandardCharsets.UTF_8)));
        rc.enableAndStartConnectionAlias("mock2");
        await("trigger restarted", () -> trigger("follow").getStatus().name().equals("RUNNING"));
        assertEquals(1, publishMock("mock/follow", "follow back".getBytes(StandardCharsets.UTF_8)));
        await("processed after restart", () -> has("follow", "follow back Default true"));
        assertEquals(List.of("follow back Default true"), received("follow"));
    }

    @Test
    void listenerStoppedBeforeItRunsDoesNotStart() throws Exception {
        RuntimeConfiguration rc = CommonMessagingSubsystem.getInstance().getRuntimeConfiguration();
        // stop is called before the runner thread starts. run must then return within 3 s and
        // report stopped. The second stop in finally ends the listener if it started anyway.
        MQTTListener listener = new MQTTListener((MQTTConnectionAlias) rc.getConnectionAlias("mock"), (MQTTTrigger) trigger("ordered"), null);
        listener.stop(0, false);
        Thread runner = new Thread(listener);
        runner.start();
        runner.join(3000);
        try {
            assertFalse(runner.isAlive());
            assertTrue(listener.isStopped());
        } finally {
            listener.stop(0, false);
        }
    }
}
