// Stand-in for the test agent's helpers: executable names, its message box, pauses and processes.
package com.zenrano.xcommon.utils;

import java.awt.Component;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

public class CUtils {

	public static String getExecutableName(String name) {
		return System.getProperty("os.name").startsWith("Windows") ? name + ".exe" : name;
	}

	// ---------------------------------------------------------------------

	// The agent's message box, on stderr
	public static void showErrorMessage(Component parent, String title, String message, String hint, int messageType) {
		System.err.println(title + "\n" + message + "\n" + hint);
	}

	// ---------------------------------------------------------------------

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	// ---------------------------------------------------------------------

	public static boolean isProcessRunning(String name) {
		return processes(name).findAny().isPresent();
	}

	// ---------------------------------------------------------------------

	public static void killIfNeeded(String name) {
		processes(name).forEach(ProcessHandle::destroyForcibly);
	}

	// ---------------------------------------------------------------------

	// Processes by their name as /proc/<pid>/comm gives it (a script's own name)
	private static Stream<ProcessHandle> processes(String name) {
		return ProcessHandle.allProcesses().filter(process -> {
			try {
				return Files.readString(Path.of("/proc/" + process.pid() + "/comm")).trim().equals(name);
			} catch (IOException e) {
				return false;
			}
		});
	}
}
