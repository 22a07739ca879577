/*
 * Checks audit record publishing against a temporary server home whose config/audit.cnf defines a
 * file logger, a database logger and a database logger with a failed-records location. setUp
 * writes that configuration, loads it and registers the loggers before any test runs. Each test
 * publishes records through AuditRuntime and reads the results back from the log file, the
 * PostgreSQL table or the failed-records file. Failures are checked by the message key at the
 * start of each exception text.
 */
package com.wm.app.audit.impl;

import static org.junit.jupiter.api.Assertions.*;

import com.webmethods.sc.auditing.api.WmAuditException;
import com.wm.app.audit.AuditException;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.util.BasisRuntimeException;
import com.wm.util.Config;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Records of config/audit.cnf of a temporary home, to a file and to PostgreSQL (localhost, db test). */
class AuditRuntimeTest {

	static final String URL = "jdbc:postgresql://localhost:5432/test";
	/**
	 * A per-run table name, built from the clock, that is dropped in tearDown.
	 */
	static final String TABLE = "AUDIT_T" + (System.nanoTime() % 1000000);
	static Path home;

	@BeforeAll
	static void setUp() throws Exception {
		home = Files.createTempDirectory("audit");
		Files.createDirectories(home.resolve("config"));
		Files.createDirectories(home.resolve("blocked"));
		// Logger X names as its failed file the "blocked" directory created above, rather than a
		// file.
		StringBuilder cnf = new StringBuilder("destination.f.type=file\ndestination.f.location=logs/a.log\n"
				+ "destination.db.type=database\ndestination.db.url=" + URL + "\ndestination.db.user=postgres\ndestination.db.table=" + TABLE + "\n"
				+ "logger.F.destination=f\nlogger.D.destination=db\nlogger.X.destination=db\nlogger.X.failedFile=blocked\n");
		// Record types T, TD and TX go to loggers F, D and X and share four fields: a required ID
		// of at most 36, NAME of at most 20, an integer AMOUNT and a binary DATA.
		for (String[] t : new String[][] {{"T", "F"}, {"TD", "D"}, {"TX", "X"}})
			cnf.append("recordType." + t[0] + ".logger=" + t[1] + "\nrecordType." + t[0] + ".fields=id,name,amount,data\n"
					+ "recordType." + t[0] + ".field.id=ID,VARCHAR,36,required\nrecordType." + t[0] + ".field.name=NAME,VARCHAR,20\n"
					+ "recordType." + t[0] + ".field.amount=AMOUNT,INTEGER\nrecordType." + t[0] + ".field.data=DATA,BLOB\n");
		Files.writeString(home.resolve("config/audit.cnf"), cnf);
		// Config must load from the temporary home before registering, so the loggers come from
		// the file just written.
		Config.load(home.toFile());
		AuditLoggerRegistrar.register();
	}

	@AfterAll
	static void tearDown() throws Exception {
		try (Connection con = DriverManager.getConnection(URL, "postgres", ""); Statement st = con.createStatement()) {
			st.execute("DROP TABLE IF EXISTS " + TABLE);
		}
	}

	/**
	 * Extra arguments are key/value pairs; an odd count runs past the array and throws.
	 */
	static IData rec(String type, String id, Object... more) {
		IData d = IDataFactory.create(new Object[][] {{"AuditRecordType", type}, {"id", id}});
		for (int i = 0; i < more.length; i += 2)
			d.getCursor().insertAfter((String) more[i], more[i + 1]);
		return d;
	}

	static String line(String id) throws Exception {
		List<String> lines = Files.readAllLines(home.resolve("logs/a.log"), StandardCharsets.UTF_8);
		// Matching "\tID=<id>" followed by a tab or the line end keeps r1 from also matching r10.
		return lines.stream().filter(l -> l.contains("\tID=" + id + "\t") || l.endsWith("\tID=" + id)).findFirst().orElse(null);
	}

	static Object[] row(String id) throws Exception {
		try (Connection con = DriverManager.getConnection(URL, "postgres", "");
				PreparedStatement st = con.prepareStatement("SELECT NAME, AMOUNT, DATA, CONTEXT_IDS FROM " + TABLE + " WHERE ID=?")) {
			st.setString(1, id);
			try (ResultSet rs = st.executeQuery()) {
				// Returns NAME, AMOUNT, DATA and CONTEXT_IDS in that order, or null when no row
				// has that ID.
				return rs.next() ? new Object[] {rs.getString(1), rs.getObject(2), rs.getBytes(3), rs.getString(4)} : null;
			}
		}
	}

	@Test
	void publishedRecordArrivesWithItsValuesAndContext() throws Exception {
		String ctx = UUID.randomUUID().toString();
		// Amount is passed as the text "42" and appears in the line as AMOUNT=42, after the type
		// and the context id.
		new AuditRuntime(ctx).publishAudit(rec("T", "r1", "name", "Bob", "amount", "42"));
		String l = line("r1");
		assertTrue(l.contains("\tT\t") && l.contains("\t" + ctx + "\t"), l);
		assertTrue(l.endsWith("\tID=r1\tNAME=Bob\tAMOUNT=42"), l);
	}

	@Test
	void longStringIsCutToTheColumnBytes() throws Exception {
		AuditRuntime rt = new AuditRuntime();
		rt.publishAudit(rec("T", "t1", "name", "\u00e9".repeat(15)));
		rt.publishAudit(rec("T", "t2", "name", "\u00e9".repeat(10)));
		String cut = "\u00e9\u00e9\u00e9...<truncated>";
		assertTrue(line("t1").endsWith("NAME=" + cut), line("t1"));
		assertTrue(line("t2").endsWith("NAME=" + "\u00e9".repeat(10)), "20 bytes fit untouched");
	}

	@Test
	void binaryFieldIsDroppedForAFileAndKeptForADatabase() throws Exception {
		AuditRuntime rt = new AuditRuntime();
		byte[] data = {1, 2, 3};
		rt.publishAudit(rec("T", "b1", "data", data));
		rt.publishAudit(rec("TD", "b2", "data", data, "amount", "5"));
		// The file line leaves the binary field out, while the database row below keeps the bytes
		// and stores the text "5" as the integer 5.
		assertFalse(line("b1").contains("DATA="), line("b1"));
		Object[] r = row("b2");
		assertArrayEquals(data, (byte[]) r[2]);
		assertEquals(5, r[1]);
		// The row's context column holds the runtime's first context id, so publishing gives a
		// fresh runtime a context.
		assertEquals(rt.getContextStack()[0], r[3]);
	}

	@Test
	void refusedRecordsAndEmptyBatch() throws Exception {
		AuditRuntime rt = new AuditRuntime();
		// An unknown record type fails as a runtime exception, while a record with no type fails
		// as an AuditException.
		BasisRuntimeException b = assertThrows(BasisRuntimeException.class, () -> rt.publishAudit(rec("Nope", "u1")));
		assertEquals("[BAA.0000.0062] Nope", b.getMessage());
		AuditException e = assertThrows(AuditException.class,
				() -> rt.publishAudit(IDataFactory.create(new Object[][] {{"id", "u2"}})));
		assertTrue(e.getMessage().startsWith("[BAA.0000.0053]"), e.getMessage());
		// With the second argument true, the non-numeric amount "x1" is refused with the field
		// named in the message.
		e = assertThrows(AuditException.class, () -> rt.publishAudit(rec("T", "u3", "amount", "x1"), true));
		assertTrue(e.getMessage().startsWith("[BAA.0000.0060]") && e.getMessage().contains("amount"), e.getMessage());
		// A null entry rejects the whole batch; line("u4") below checks that not even the valid
		// record before it was written.
		e = assertThrows(AuditException.class, () -> rt.publishAudit(new IData[] {rec("T", "u4"), null}));
		assertTrue(e.getMessage().startsWith("[BAA.0000.0040]"), e.getMessage());
		// An empty batch is accepted and leaves the context stack empty.
		rt.publishAudit(new IData[0]);
		assertEquals(0, rt.getContextStack().length, "an empty batch creates no context");
		assertNull(line("u4"));
	}

	@Test
	void batchFailingPartWay() throws Exception {
		AuditRuntime rt = new AuditRuntime();
		AuditException e = assertThrows(AuditException.class,
				() -> rt.publishAudit(new IData[] {rec("TD", "p1"), rec("TD", "p2", "amount", "abc"), rec("TD", "p3")}));
		assertTrue(e.getMessage().startsWith("[BAA.0000.0055]") && e.getMessage().contains("1 audit records were logged"), e.getMessage());
		assertEquals(1, ((WmAuditException) e.getCause()).getNumRecordsProcessed());
		assertNotNull(row("p1"));
		assertNull(row("p3"));
		// The failed-records file for logger D gets two lines: one beginning "FAILED" and then the
		// unprocessed p3.
		List<String> failed = Files.readAllLines(home.resolve("logs/D-failed.log"));
		assertTrue(failed.size() == 2 && failed.get(0).startsWith("FAILED\t") && failed.get(1).contains("ID=p3"), failed.toString());
		// For logger X the same failure is expected with a different key for a batch and for a
		// single record.
		e = assertThrows(AuditException.class, () -> rt.publishAudit(new IData[] {rec("TX", "p4", "amount", "abc")}));
		assertTrue(e.getMessage().startsWith("[BAA.0000.0056]"), e.getMessage());
		e = assertThrows(AuditException.class, () -> rt.publishAudit(rec("TX", "p5", "amount", "abc")));
		assertTrue(e.getMessage().startsWith("[BAA.0000.0058]"), e.getMessage());
	}

	@Test
	void contextIdsAreConvertedAndChecked() {
		String dashed = UUID.randomUUID().toString();
		// The UUID without dashes is the plain form; the runtime is expected to store it with
		// dashes (36 characters).
		String plain = dashed.replace("-", "");
		AuditRuntime rt = new AuditRuntime(plain);
		assertArrayEquals(new String[] {dashed}, rt.getContextStack());
		rt.setContextStack(new String[] {plain, UUID.randomUUID().toString().replace("-", "")});
		assertEquals(dashed, rt.getContextStack()[0]);
		assertEquals(36, rt.getContextStack()[1].length());
		// A context id already on the stack is refused, whether given dashed or plain.
		BasisRuntimeException e = assertThrows(BasisRuntimeException.class, () -> rt.pushContext(dashed));
		assertTrue(e.getMessage().startsWith("[BAA.0000.0061]"), e.getMessage());
		assertThrows(BasisRuntimeException.class, () -> rt.pushContext(plain), "a converted duplicate is refused too");
		// Text that is not an id fails with a different key from a duplicate.
		assertTrue(assertThrows(BasisRuntimeException.class, () -> rt.pushContext("not-an-id")).getMessage().startsWith("[BAA.0000.0037]"));
		// pushAuditedContext accepts the dashed id once. A second push is refused as a duplicate,
		// and the plain form is refused with the key used for invalid ids.
		rt.pushAuditedContext(dashed);
		assertTrue(assertThrows(BasisRuntimeException.class, () -> rt.pushAuditedContext(dashed)).getMessage().startsWith("[BAA.0000.0061]"));
		assertTrue(assertThrows(BasisRuntimeException.class, () -> rt.pushAuditedContext(plain)).getMessage().startsWith("[BAA.0000.0037]"));
	}
}
