package com.wm.app.b2b.server.migrate.cmd;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * The command line of the migration tool: positional source and destination folders, made absolute,
 * and options starting with '-' (matched ignoring case).
 */
public class CmdLineProcessor {
	private final String[] args;
	private final List<String> positional = new ArrayList<>();

	public CmdLineProcessor(String[] args) {
		this.args = args;
		if (args != null) {
			for (String a : args) {
				if (!a.startsWith("-")) {
					positional.add(Paths.get(a).toAbsolutePath().normalize().toString());
				}
			}
		}
	}

	public String[] getArgs() {
		return args;
	}

	public String getSourceDir() {
		return positional.size() > 0 ? positional.get(0) : null;
	}

	public String getDestinationDir() {
		return positional.size() > 1 ? positional.get(1) : null;
	}

	public boolean hasOption(String option) {
		if (args != null) {
			for (String a : args) {
				if (a.equalsIgnoreCase(option)) {
					return true;
				}
			}
		}
		return false;
	}
}
