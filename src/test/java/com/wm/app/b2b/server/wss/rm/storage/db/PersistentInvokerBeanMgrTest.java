package com.wm.app.b2b.server.wss.rm.storage.db;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.util.Config;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Statement;
import java.util.HashMap;

import javax.xml.namespace.QName;

import org.apache.axis2.AxisFault;
import org.apache.sandesha2.storage.SandeshaStorageException;
import org.apache.sandesha2.storage.beans.InvokerBean;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Invoker beans in PostgreSQL (localhost, db test) through the ISInternal pool of a temporary server home. */
class PersistentInvokerBeanMgrTest {

	static final String SUFFIX = "_T" + (System.nanoTime() % 1000000);
	static PersistentStorageManager storage;
	static PersistentInvokerBeanMgr mgr;

	@BeforeAll
	static void setUp() throws Exception {
		Path home = Files.createTempDirectory("wsrm");
		Files.createDirectories(home.resolve("config"));
		Files.writeString(home.resolve("config/jdbc.cnf"), "pool.p.url=jdbc:postgresql://localhost:5432/test\n"
				+ "pool.p.user=postgres\nfunction.ISInternal=p\n");
		Config.load(home.toFile());
		storage = new PersistentStorageManager(SUFFIX);
		mgr = new PersistentInvokerBeanMgr(storage);
		try (InputStream in = PersistentStorageManager.class.getResourceAsStream("/wsrm/IS_WSRM_INVOKER.sql");
				Statement st = storage.getDbConnection().createStatement()) {
			st.execute(new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("IS_WSRM_INVOKER ", "IS_WSRM_INVOKER" + SUFFIX + " "));
		}
	}

	@AfterAll
	static void tearDown() throws Exception {
		try (Statement st = storage.getDbConnection().createStatement()) {
			st.execute("DROP TABLE IS_WSRM_INVOKER" + SUFFIX);
		}
		PersistentBeanMgr.removeConnection(null, storage.getDbConnection());
	}

	@BeforeEach
	void clear() throws Exception {
		try (Statement st = storage.getDbConnection().createStatement()) {
			st.execute("DELETE FROM IS_WSRM_INVOKER" + SUFFIX);
		}
		mgr.insert(new InvokerBean("k1", 1, "seqA"));
		mgr.insert(new InvokerBean("k2", 2, "seqA"));
		mgr.insert(new InvokerBean("k3", 1, "seqB"));
	}

	static InvokerBean query(String key, String seq, Long msgNo) {
		InvokerBean b = new InvokerBean();
		b.setMessageContextRefKey(key);
		b.setSequenceID(seq);
		if (msgNo != null)
			b.setMsgNo(msgNo);
		return b;
	}

	@Test
	void insertedBeanIsRetrievedWithItsContext() throws Exception {
		HashMap<String, String> ctx = new HashMap<String, String>();
		ctx.put("to", "http://localhost/ws");
		InvokerBean b = new InvokerBean("k9", 7, "seqC");
		b.setContext(ctx);
		mgr.insert(b);
		InvokerBean r = mgr.retrieve("k9");
		assertEquals("seqC", r.getSequenceID());
		assertEquals(7, r.getMsgNo());
		assertEquals(ctx, r.getContext());
		assertNull(mgr.retrieve("k1").getContext());
	}

	@Test
	void findByEachCriterionAndTheMessageNumberFlag() throws Exception {
		assertEquals(1, mgr.find(query("k2", null, null)).size());
		assertEquals(2, mgr.find(query(null, "seqA", null)).size());
		assertEquals(2, mgr.find(query(null, null, 1L)).size());
		assertEquals("k2", mgr.find(query(null, "seqA", 2L)).get(0).getMessageContextRefKey());
		InvokerBean noFlag = query(null, "seqA", 2L);
		noFlag.setFlags(0);
		assertEquals(2, mgr.find(noFlag).size(), "without flag bit 1 the message number does not filter");
		assertEquals(3, mgr.find(new InvokerBean()).size());
		assertEquals(3, mgr.find(null).size());
	}

	@Test
	void findUniqueFailsOnTwoMatches() throws Exception {
		assertEquals("k2", mgr.findUnique(query(null, "seqA", 2L)).getMessageContextRefKey());
		assertNull(mgr.findUnique(query("none", null, null)));
		SandeshaStorageException e = assertThrows(SandeshaStorageException.class, () -> mgr.findUnique(query(null, "seqA", null)));
		assertTrue(e.getCause().getMessage().contains("several matches"), e.getCause().getMessage());
	}

	@Test
	void updateKeepsTheKey() throws Exception {
		InvokerBean b = mgr.retrieve("k1");
		b.setSequenceID("seqZ");
		b.setContext("new");
		assertTrue(mgr.update(b));
		InvokerBean r = mgr.retrieve("k1");
		assertEquals("seqZ", r.getSequenceID());
		assertEquals("new", r.getContext());
		assertTrue(mgr.update(new InvokerBean("unknown", 5, "seqZ")));
		assertEquals(1, mgr.find(query(null, "seqZ", null)).size(), "an update of a missing key adds no row");
	}

	@Test
	void axisFaultContextIsStoredAsTheTrimmedFault() throws Exception {
		AxisFault fault = new AxisFault("terminated", new IllegalStateException("inner"));
		QName code = new QName("urn:rm", "SequenceTerminated");
		fault.setFaultCode(code);
		fault.setFaultAction("urn:rm:fault");
		InvokerBean b = new InvokerBean("kf", 1, "seqF");
		b.setContext(fault);
		mgr.insert(b);
		AxisFault r = (AxisFault) mgr.retrieve("kf").getContext();
		assertEquals("terminated", r.getMessage());
		assertEquals(code, r.getFaultCode());
		assertEquals("urn:rm:fault", r.getFaultAction());
		assertNull(r.getCause(), "the cause of the original fault is not kept");
	}

	@Test
	void deleteOfAMissingKey() throws Exception {
		assertTrue(mgr.delete("missing"));
		assertEquals(3, mgr.find(null).size());
		assertTrue(mgr.delete("k1"));
		assertNull(mgr.retrieve("k1"));
	}
}
