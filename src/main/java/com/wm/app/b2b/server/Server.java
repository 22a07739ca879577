package com.wm.app.b2b.server;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.CountDownLatch;

import com.wm.app.b2b.server.cm.CommonMessagingSubsystem;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

/**
 * The server: java com.wm.app.b2b.server.Server [-home DIR]. Reads config/server.cnf and the users
 * of the home folder, takes the HTTP port watt.server.port (5555), starts common messaging, loads the
 * enabled packages, then answers HTTP. main returns once HTTP listens; a JVM shutdown stops what
 * started, and a start that fails stops it too and ends the process with exit code 1.
 */
public class Server {
	private static volatile boolean starting;
	private static volatile boolean running;
	private static volatile boolean shuttingDown;
	private static final CountDownLatch startup = new CountDownLatch(1);
	private static HTTPDispatcher http;

	public static void main(String[] args) throws Exception {
		File home = new File(".");
		for (int i = 0; i < args.length; i++) {
			if ("-home".equals(args[i]) && i + 1 < args.length) {
				home = new File(args[++i]);
			}
		}
		synchronized (Server.class) {
			if (starting) {
				throw new IllegalStateException("The server is already started");
			}
			starting = true;
		}
		try {
			home = home.getAbsoluteFile();
			Config.load(home);
			JournalLogger.logInfo(0, 0, "Server starting, home " + home.getPath());
			UserManager.load(new File(home, "config/users.cnf"));
			// the port is taken before the MQTT aliases connect, so a start on a taken port touches no broker
			int port = Integer.parseInt(Config.getProperty("5555", "watt.server.port").trim());
			http = new HTTPDispatcher(port);
			try {
				CommonMessagingSubsystem.getInstance();
			} catch (Exception e) {
				logError(e);
			}
			PackageManager.loadPackages(new File(home, "packages"));
			http.start();
			Runtime.getRuntime().addShutdownHook(new Thread(Server::shutdown, "server shutdown"));
			running = true;
			JournalLogger.logInfo(0, 0, "Server started, listening for HTTP on port " + http.getPort());
		} catch (Exception e) {
			logError(e);
			shutdown();
			System.exit(1);
		} finally {
			startup.countDown();
		}
	}

	private static void shutdown() {
		shuttingDown = true;
		running = false;
		JournalLogger.logInfo(0, 0, "Server shutting down");
		if (http != null) {
			http.stop();
		}
		try {
			CommonMessagingSubsystem.getInstance().shutdown();
		} catch (Exception e) {
			logError(e);
		}
		JournalLogger.logInfo(0, 0, "Server stopped");
	}

	/** True once the server has started and until it shuts down. */
	public static boolean isRunning() {
		return running;
	}

	public static boolean isShuttingDown() {
		return shuttingDown;
	}

	/** Waits while the server is starting; returns at once when no start is under way. */
	public static void waitForStartup() throws InterruptedException {
		if (starting) {
			startup.await();
		}
	}

	public static String getErrorText(Throwable t) {
		return t == null ? "" : t.toString();
	}

	public static void logError(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		JournalLogger.logError(0, 0, sw.toString().trim());
	}

	public static void logError(String errorText, String message) {
		JournalLogger.logError(0, 0, new String[] { message, errorText });
	}
}
