import com.wm.app.audit.impl.AuditLoggerRegistrar;
import com.wm.app.audit.impl.AuditRuntime;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.util.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;

/**
 * Publishes audit records of the types in config/audit.cnf of the server home: a single record,
 * a batch, a header with a body to the file destination (logs/audit.log) and to the database
 * destination (table AUDIT_ORDERS), then a record of an unknown type; prints the context stack,
 * the new lines of the file and the new rows of the table. Usage: AuditExample [serverHome]
 */
public class AuditExample {

	public static void main(String[] args) throws Exception {
		File home = new File(args.length > 0 ? args[0] : "home");
		Config.load(home);
		AuditLoggerRegistrar.register();
		File log = new File(home, "logs/audit.log");
		int linesBefore = log.isFile() ? Files.readAllLines(log.toPath()).size() : 0;

		AuditRuntime audit = new AuditRuntime();
		// a 32-character id is taken in dashed form
		audit.pushContext(java.util.UUID.randomUUID().toString().replace("-", ""));
		audit.publishAudit(order("OrderEvent", "A-100", "9.50", "A note far longer than the forty bytes of its column"));
		audit.publishAudit(new IData[] {order("OrderEvent", "A-101", "12", "first of a batch"),
				order("OrderEvent", "A-102", "7.25", "second of a batch")});
		IData header = IDataFactory.create(new Object[][] {{"AuditRecordType", "OrderAudit"}, {"customer", "Header Customer"}});
		audit.publishAudit(header, new IData[] {
				IDataFactory.create(new Object[][] {{"orderId", "B-200"}, {"amount", "100"}, {"attachment", "PDF bytes".getBytes()}}),
				IDataFactory.create(new Object[][] {{"orderId", "B-201"}, {"note", "Ünïcödé nötes cöunt twö bytes pér accented letter"}})});
		try {
			audit.publishAudit(order("NoSuchType", "X-1", "1", null));
		} catch (RuntimeException e) {
			System.out.println("Unknown record type refused: " + e.getMessage());
		}
		System.out.println("Context stack: " + Arrays.toString(audit.getContextStack()));

		List<String> lines = Files.readAllLines(log.toPath(), StandardCharsets.UTF_8);
		System.out.println("New lines of " + log + ":");
		for (String l : lines.subList(linesBefore, lines.size()))
			System.out.println("  " + l);
		System.out.println("Rows of AUDIT_ORDERS with this context:");
		try (Connection con = DriverManager.getConnection("jdbc:postgresql://localhost:5432/test", "postgres", "");
				PreparedStatement ps = con.prepareStatement("SELECT ORDER_ID, CUSTOMER, AMOUNT, NOTE, ATTACHMENT, CONTEXT_IDS"
						+ " FROM AUDIT_ORDERS WHERE CONTEXT_IDS = ? ORDER BY ORDER_ID")) {
			ps.setString(1, audit.getContextStack()[0]);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next())
					System.out.println("  " + rs.getString(1) + " | " + rs.getString(2) + " | " + rs.getBigDecimal(3) + " | " + rs.getString(4)
							+ " | " + (rs.getBytes(5) == null ? null : new String(rs.getBytes(5))) + " | " + rs.getString(6));
			}
		}
	}

	private static IData order(String type, String id, String amount, String note) {
		return IDataFactory.create(new Object[][] {{"AuditRecordType", type}, {"orderId", id}, {"customer", "ACME Corp"},
				{"amount", amount}, {"note", note}, {"attachment", new byte[] {1, 2, 3}}});
	}
}
