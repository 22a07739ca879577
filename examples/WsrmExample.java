/*
 * Loads the configuration of a server home, takes a database connection from a persistent storage
 * manager, creates the invoker table by running a SQL script from the classpath, and then drives
 * one invoker bean manager through insert, retrieve, find, update, findUnique and delete. Each
 * step prints what it returned. The statements that follow depend on that order: the update moves
 * demo-key-2 to sequence seq-B, and the later findUnique queries count on it.
 */
import com.wm.app.b2b.server.wss.rm.storage.db.PersistentBeanMgr;
import com.wm.app.b2b.server.wss.rm.storage.db.PersistentInvokerBeanMgr;
import com.wm.app.b2b.server.wss.rm.storage.db.PersistentStorageManager;
import com.wm.util.Config;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;
import java.util.HashMap;

import javax.xml.namespace.QName;

import org.apache.axis2.AxisFault;
import org.apache.sandesha2.storage.beans.InvokerBean;

/**
 * Stores WS-RM invoker beans in the ISInternal database (config/jdbc.cnf of the server home):
 * inserts three beans, finds them by key, sequence and message number, updates one, finds a unique
 * one, and deletes them. Usage: WsrmExample [serverHome]
 */
public class WsrmExample {

	public static void main(String[] args) throws Exception {
		Config.load(new File(args.length > 0 ? args[0] : "home"));
		PersistentStorageManager storage = new PersistentStorageManager("");
		PersistentInvokerBeanMgr mgr = new PersistentInvokerBeanMgr(storage);
		Connection con = storage.getDbConnection();
		// The script is read in full and run as one statement.
		try (InputStream in = WsrmExample.class.getResourceAsStream("/wsrm/IS_WSRM_INVOKER.sql");
				Statement st = con.createStatement()) {
			st.execute(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}

		HashMap<String, String> props = new HashMap<String, String>();
		props.put("to", "http://localhost:5555/ws/orders");
		AxisFault fault = new AxisFault("Sequence terminated");
		fault.setFaultCode(new QName("http://docs.oasis-open.org/ws-rx/wsrm/200702", "SequenceTerminated"));
		// The three contexts differ: none, a map of strings and an AxisFault carrying a fault
		// code.
		mgr.insert(new InvokerBean("demo-key-1", 1, "urn:uuid:seq-A"));
		mgr.insert(bean("demo-key-2", 2, "urn:uuid:seq-A", props));
		mgr.insert(bean("demo-key-3", 1, "urn:uuid:seq-B", fault));

		InvokerBean b = mgr.retrieve("demo-key-2");
		System.out.println("retrieve demo-key-2: " + b + " context=" + b.getContext());
		System.out.println("retrieve demo-key-3 context: " + mgr.retrieve("demo-key-3").getContext());
		InvokerBean q = new InvokerBean();
		q.setSequenceID("urn:uuid:seq-A");
		// The query bean sets only the sequence id; two of the inserted beans, demo-key-1 and
		// demo-key-2, are on seq-A.
		System.out.println("find sequence seq-A: " + mgr.find(q).size() + " beans");
		q = new InvokerBean();
		q.setMsgNo(1);
		// Message number 1 was given to demo-key-1 and demo-key-3.
		System.out.println("find message number 1: " + mgr.find(q).size() + " beans");

		b.setSequenceID("urn:uuid:seq-B");
		// The same map inserted with demo-key-2 gains a state entry before it is stored again by
		// update.
		props.put("state", "updated");
		b.setContext(props);
		mgr.update(b);
		System.out.println("after update: " + mgr.retrieve("demo-key-2").getContext());

		// After the update, demo-key-2 is the bean on seq-B with message number 2.
		q = new InvokerBean(null, 2, "urn:uuid:seq-B");
		System.out.println("findUnique seq-B, message 2: " + mgr.findUnique(q).getMessageContextRefKey());
		try {
			q = new InvokerBean();
			q.setSequenceID("urn:uuid:seq-B");
			// seq-B alone now matches both demo-key-2 and demo-key-3, so no single bean answers
			// this query.
			mgr.findUnique(q);
		} catch (Exception e) {
			System.out.println("findUnique seq-B alone refused: " + (e.getCause() != null ? e.getCause().getMessage() : e.getMessage()));
		}

		for (String key : new String[] {"demo-key-1", "demo-key-2", "demo-key-3"})
			mgr.delete(key);
		System.out.println("after delete: " + mgr.find(new InvokerBean()).size() + " beans left in the table, retrieve demo-key-1 = "
				+ mgr.retrieve("demo-key-1"));
		// Hands back the connection taken from the storage manager at the start.
		PersistentBeanMgr.removeConnection(null, con);
	}

	private static InvokerBean bean(String key, long msgNo, String seq, java.io.Serializable context) {
		InvokerBean b = new InvokerBean(key, msgNo, seq);
		b.setContext(context);
		return b;
	}
}
