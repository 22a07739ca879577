import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.cm.CommonMessagingSubsystem;
import com.wm.app.b2b.server.cm.RuntimeConfiguration;
import com.wm.app.b2b.server.cm.admin.ConnectionAlias;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.io.File;
import java.nio.file.Files;

/**
 * Connection alias administration: starts the server in-process on a server home, then creates,
 * lists, updates, disables, enables and deletes an MQTT connection alias kept in a package.
 *
 * java -cp "target/classes:target/lib/*" AliasAdminExample -home DIR [-host URL] [-package PKG] [-keep]
 *
 * -host defaults to tcp://localhost:1883 (mock-tcp://localhost runs without a broker); the
 * package (default AliasExample) is created under DIR/packages if missing; -keep leaves the alias
 * in the package so that a restarted server loads it again, and drops it from the runtime only, as
 * an unloaded package would.
 */
public class AliasAdminExample {

	public static void main(String[] args) throws Exception {
		String home = "home", host = "tcp://localhost:1883", pkg = "AliasExample";
		boolean keep = false;
		for (int i = 0; i < args.length; i++) {
			switch (args[i]) {
				case "-home": home = args[++i]; break;
				case "-host": host = args[++i]; break;
				case "-package": pkg = args[++i]; break;
				case "-keep": keep = true; break;
				default: throw new IllegalArgumentException("Unknown argument " + args[i]);
			}
		}
		new File(home, "packages/" + pkg).mkdirs();
		Server.main(new String[] { "-home", home });
		RuntimeConfiguration rc = CommonMessagingSubsystem.getInstance().getRuntimeConfiguration();
		String name = "ExampleAlias";
		if (rc.doesConnectionAliasExist(name)) {
			System.out.println("Alias " + name + " was loaded from package " + pkg + ": " + waitForRunning(rc.getConnectionAlias(name)));
			rc.deleteConnectionAlias(name);
		}

		IData data = IDataFactory.create(new Object[][] {
			{ "aliasName", name }, { "packageName", pkg }, { "host", host },
			{ "clientId", "example-client" }, { "user", "example" }, { "password", "example-secret" },
			{ "timeout", "10" }, { "keepAlive", "60" }, { "cleanSessionEnabled", "true" },
			{ "will_enabled", "true" }, { "will_topic", "aliases/" + name + "/state" },
			{ "will_payload", "lost" }, { "will_onConnectPayload", "online" },
			{ "will_onDisconnectPayload", "offline" } });
		ConnectionAlias alias = rc.createConnectionAlias(ConnectionAlias.ConnectionType.MQTT3, data);
		System.out.println("Created " + name + ": " + waitForRunning(alias));

		System.out.println("List:");
		for (IData a : IDataUtil.getIDataArray(rc.getAsData().getCursor(), "aliasDataList")) {
			print(a);
		}

		// The UI sends back what it listed: the masked password keeps the stored one.
		IData update = alias.getAsData(false);
		IDataCursor cr = update.getCursor();
		IDataUtil.put(cr, "keepAlive", "30");
		cr.destroy();
		rc.updateConnectionAlias(name, update);
		File cnf = new File(home, "packages/" + pkg + "/config/commonmessaging.cnf");
		System.out.println("Updated keepAlive to 30, password kept; package file " + cnf);

		rc.disableAndStopConnectionAlias(name);
		System.out.println("Disabled: " + alias.getStatus() + ", enabled=" + alias.isEnabled());
		rc.enableAndStartConnectionAlias(name);
		System.out.println("Enabled: " + waitForRunning(alias) + ", enabled=" + alias.isEnabled());

		if (!keep) {
			rc.deleteConnectionAlias(name);
			System.out.println("Deleted: exists=" + rc.doesConnectionAliasExist(name));
		} else {
			// The host's part when it unloads the package: its aliases leave the runtime, not the package.
			rc.removePackage(pkg);
			System.out.println("Package " + pkg + " removed from the runtime: exists=" + rc.doesConnectionAliasExist(name)
					+ ", package file holds it=" + new String(Files.readAllBytes(cnf.toPath())).contains(name));
		}
		System.exit(0);
	}

	private static ConnectionAlias.ConnectionStatus waitForRunning(ConnectionAlias alias) throws InterruptedException {
		// A new alias starts at once when it is the only one, else on the next monitor cycle.
		for (int i = 0; i < 600 && alias.getStatus() != ConnectionAlias.ConnectionStatus.RUNNING; i++) {
			Thread.sleep(100);
		}
		return alias.getStatus();
	}

	private static void print(IData data) {
		StringBuilder sb = new StringBuilder(" ");
		IDataCursor cr = data.getCursor();
		for (boolean ok = cr.first(); ok; ok = cr.next()) {
			sb.append(' ').append(cr.getKey()).append('=').append(cr.getValue());
		}
		cr.destroy();
		System.out.println(sb);
	}
}
