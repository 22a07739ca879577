package com.wm.app.b2b.server.migrate;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.b2b.server.migrate.cmd.IntegrationServerCmdLineToolMigrationDriver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The migration tool on installations laid out in temporary folders. */
class MigrationToolTest {
	@TempDir
	File tmp;
	File src, dest, prod;
	String out;

	@BeforeEach
	void layout() throws Exception {
		src = installation("src", "LNXAMD64", "WmA", "WmRoot");
		new File(src, "IntegrationServer/instances/default/packages/WmA").mkdirs();
		new File(src, "IntegrationServer/instances/default/packages/WmB").mkdirs();
		new File(src, "IntegrationServer/instances/default/packages/WmRoot").mkdirs();
		new File(src, "IntegrationServer/instances/default/packages/WmPublic").mkdirs();
		new File(src, "IntegrationServer/instances/default/packages/Orders").mkdirs();
		dest = installation("dest", "LNXAMD64", "WmA", "WmB", "WmRoot", "WmPublic", "WmC", "Orders");
		Files.writeString(new File(dest, "IntegrationServer/packages/WmA/manifest.v3").toPath(), "a");
		new File(dest, "IntegrationServer/instances/default/config").mkdirs();
		Files.writeString(new File(dest, "IntegrationServer/instances/default/config/licenseKey.xml").toPath(), "key");
		prod = new File(dest, "IntegrationServer/instances/prod");
	}

	@Test
	void migratingToAnInstanceCreatesItAndInstallsMissingWmPackages() throws Exception {
		new File(prod, "packages/WmB").mkdirs(); // only the instance folder: warned about, then created
		assertEquals(0, run(srcInstance(), prod.getPath()), out);
		assertTrue(out.contains("WARNING: Only one of instance prod"), out);
		assertTrue(new File(dest, "profiles/IS_prod").isDirectory());
		assertEquals("key", Files.readString(new File(prod, "config/licenseKey.xml").toPath()));
		assertEquals("a", Files.readString(new File(prod, "packages/WmA/manifest.v3").toPath()));
		// WmB is installed already; core and non-Wm packages are never copied.
		assertArrayEquals(new String[] { "WmA", "WmB" }, sorted(new File(prod, "packages").list()));
		assertTrue(out.contains("Migration completed successfully."), out);

		assertEquals(0, run(srcInstance(), prod.getPath()), out);
		assertTrue(out.contains("Instance prod and its profile already exist"), out);
		assertFalse(out.contains("Creating instance"), out);
	}

	@Test
	void platformPairs() throws Exception {
		String[][] passing = { { "LNXAMD64", "LNXAMD64" }, { "W32", "WNT" }, { "LNXAMD64", "AIXPPC64" }, { "W32", "WNTAMD64" } };
		for (String[] pair : passing) {
			platforms(pair[0], pair[1]);
			assertEquals(0, run(srcInstance(), prod.getPath()), pair[0] + "/" + pair[1] + ": " + out);
		}
		platforms("LNXAMD64", "WNTAMD64");
		assertEquals(1, run(srcInstance(), prod.getPath()));
		assertTrue(out.contains("[OGIMIGE0107]") && out.contains("(Linux x86-64)") && out.contains("(Windows x86-64)"), out);
		assertEquals(0, run(srcInstance(), prod.getPath(), "-SKIPPlatformCompatCheck"), out);
		// With the option no platform is read at all.
		new File(dest, "install/platform.cnf").delete();
		assertEquals(0, run(srcInstance(), prod.getPath(), "-skipPlatformCompatCheck"), out);
		assertEquals(1, run(srcInstance(), prod.getPath()), out);
	}

	@Test
	void profileFoldersForSingleAndMultiInstance() throws Exception {
		IntegrationServerCmdLineToolMigrationDriver driver = new IntegrationServerCmdLineToolMigrationDriver(new String[] { src.getPath(), prod.getPath() }, System.out);
		MigrationApp.start(driver);
		InstallationData copy = new InstallationData(driver.getInstallationData());
		InstallationMigrator m = new InstallationMigrator(copy);
		m.migrate(null);
		assertEquals(new File(src, "profiles/IS").getAbsolutePath(), m.srcProfileDir);
		assertEquals(new File(dest, "profiles/IS_prod").getAbsolutePath(), m.destProfileDir);
		assertEquals(dest.getAbsolutePath(), copy.getDestDir());
		assertEquals(prod.getPath(), driver.getInstallationData().getDestDir());
		assertFalse(IntegrationServerCmdLineToolMigrationDriver.isMultiInstanceLayout(dest.getPath()));

		// A single-instance destination has no instance to create.
		assertEquals(0, run(srcInstance(), dest.getPath()), out);
		assertFalse(new File(dest, "IntegrationServer/instances/dest").exists());
		assertEquals(2, run(srcInstance()), out);
	}

	@Test
	void instancesInALongerNameTheInstancesFolderAndNoInstallation() throws Exception {
		assertEquals(0, run(installation("oldinstances", "LNXAMD64", "WmA").getPath(), prod.getPath()), out);
		assertEquals(1, run(new File(src, "IntegrationServer/instances").getPath(), prod.getPath()), out);
		assertTrue(out.contains("instances folder, not an instance"), out);
		MigrationException e = assertThrows(MigrationException.class,
				() -> new InstallationMigrator(new InstallationData(tmp.getPath(), prod.getPath())).migrate(null));
		assertTrue(e.getMessage().contains("is not in an installation"), e.getMessage());
	}

	String srcInstance() {
		return new File(src, "IntegrationServer/instances/default").getPath();
	}

	int run(String... args) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int code = new IntegrationServerCmdLineToolMigrationDriver(args, new PrintStream(bytes, true)).run();
		out = bytes.toString();
		return code;
	}

	void platforms(String s, String d) throws Exception {
		Files.writeString(new File(src, "install/platform.cnf").toPath(), "platform=" + s);
		Files.writeString(new File(dest, "install/platform.cnf").toPath(), "platform=" + d);
	}

	File installation(String name, String platform, String... repository) throws Exception {
		File root = new File(tmp, name);
		for (String p : repository) {
			new File(root, "IntegrationServer/packages/" + p).mkdirs();
		}
		new File(root, "install").mkdirs();
		new File(root, "profiles").mkdirs();
		Files.writeString(new File(root, "install/platform.cnf").toPath(), "platform=" + platform);
		return root;
	}

	static String[] sorted(String[] a) {
		java.util.Arrays.sort(a);
		return a;
	}
}
