// Stand-in for the test agent: runs a command line with sh -c and waits for it to end.
package com.zenrano.xagent.launcher.runner;

import java.io.File;
import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.util.Hashtable;

public class CRunner {
	private final String commandLine;
	private final Hashtable<String, String> environment;
	private final File workingDirectory;

	// ---------------------------------------------------------------------

	public CRunner(String name, String commandLine) {
		this(name, commandLine, null, null);
	}

	// ---------------------------------------------------------------------

	// The environment is added to the inherited one; a null working directory keeps the current one.
	public CRunner(String name, String commandLine, Hashtable<String, String> environment, File workingDirectory) {
		this.commandLine = commandLine;
		this.environment = environment;
		this.workingDirectory = workingDirectory;
	}

	// ---------------------------------------------------------------------

	public short requestAction(short action, short timeout) {
		return requestAction(action, timeout, null);
	}

	// ---------------------------------------------------------------------

	// Only action 0 with timeout -2 is asked for: run and wait, no time limit. Returns 1 when the
	// command exits with 0, else 2; stdout and stderr go to the output file when given.
	public short requestAction(short action, short timeout, File output) {
		ProcessBuilder builder = new ProcessBuilder("sh", "-c", this.commandLine).directory(this.workingDirectory).redirectErrorStream(true);
		builder.redirectOutput(output != null ? Redirect.to(output) : Redirect.DISCARD);
		if (this.environment != null) {
			builder.environment().putAll(this.environment);
		}
		try {
			return builder.start().waitFor() == 0 ? (short) 1 : (short) 2;
		} catch (IOException | InterruptedException e) {
			return 2;
		}
	}
}
