/*
 * Tests CLauncherImpl by building its configuration from stubs/squish.xml through launcher(), then
 * calling initialize, preRun, run, postRun and terminate in the order the agent uses. In that
 * configuration the test root always points at the temporary folder, and chosen parameters are
 * overridden or blanked. Testcases are shell scripts under the test root that print report lines,
 * so each test fixes the results the launcher must map. steps() turns each returned status into
 * "status text" strings that the assertions compare whole. The only state shared between tests is
 * the squishserver process, which preRun may start and which is killed after each test.
 */
package com.zenrano.xlauncher.squish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenrano.xagent.launcher.CExecutionStep;
import com.zenrano.xagent.launcher.CReturnStatus;
import com.zenrano.xcommon.CAttribute;
import com.zenrano.xcommon.CXmlDocumentFactory;
import com.zenrano.xcommon.type.CParam;
import com.zenrano.xcommon.utils.CUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

// Drives the launcher as the agent does, with the Squish stand-ins of stubs/squish and testcases
// written into a temporary test root.
public class CLauncherImplTest {
	@Rule
	public TemporaryFolder root = new TemporaryFolder();

	/**
	 * Killing squishserver after each test stops the next test from reusing a server left running;
	 * a reused server would leave preRun without its launch step.
	 */
	@After
	public void killSquishserver() {
		CUtils.killIfNeeded("squishserver");
	}

	// ---------------------------------------------------------------------

	@Test
	public void initializeNeedsEveryParameter() {
		// With the unchanged configuration, initialize succeeds with a single step of status 1 and
		// text Initialize.
		CReturnStatus status = launcher().initialize(1, null, null);
		assertEquals(Arrays.asList("1 Initialize"), steps(status));
		// Each launcher spoils one parameter: the first loses its name, so the parameter is
		// missing, and the second gets the snooze factor "fast", which is not a number.
		for (CLauncherImpl launcher : new CLauncherImpl[] { launcher("Force kill ieuser", null), launcher("Snooze factor", "fast") }) {
			status = launcher.initialize(1, null, null);
			assertEquals(2, status.getStatus());
			assertTrue(steps(status).get(0).startsWith("2 Exception during initialize: "));
		}
	}

	// ---------------------------------------------------------------------

	@Test
	public void preRunLaunchesSquishserverOrReusesIt() throws Exception {
		File install = new File(root.getRoot(), "squish home");
		// The link's name holds a space, so the install path given to the launcher holds one too;
		// the relative target resolves against the working directory, so the test must run from
		// the project root.
		Files.createSymbolicLink(install.toPath(), Path.of("stubs/squish").toAbsolutePath());
		CLauncherImpl launcher = launcher("Squish install path", install.getPath());
		launcher.initialize(1, null, null);
		assertEquals(Arrays.asList("1 preRun: squishserver launched!"), steps(preRun(launcher)));
		assertTrue(CUtils.isProcessRunning("squishserver"));
		// A second preRun finds the server already running and reports status 1 with no steps.
		CReturnStatus status = preRun(launcher);
		assertEquals(1, status.getStatus());
		assertEquals(Arrays.asList(), steps(status));
	}

	// ---------------------------------------------------------------------

	@Test
	public void runMapsTheReportToSteps() throws Exception {
		// Each line is TYPE|name|text. As the expected steps show, LOG and WARNING become status 6
		// with name:text, PASS gives 1 and FAIL gives 2 with the text alone, and ERROR and FATAL
		// give 2 with name:text.
		testcase("suite", "all", "LOG|dir|$SQUISH_SCRIPT_DIR", "WARNING|careful|w", "PASS|p|passed", "FAIL|f|failed", "ERROR|e|erred",
				"FATAL|x|fatal");
		CReturnStatus status = run(started("Squish runner opt. arguments", "--debugLog alpw"), "suite", "all");
		// Status 2 comes with the failed, erred and fatal results in the report.
		assertEquals(2, status.getStatus());
		assertEquals(Arrays.asList("1 run: squishRunner execution succeeded!", "1 run: result file found", "6 dir:stubs/suites/shared",
				"6 careful:w", "1 passed", "2 failed", "2 e:erred", "2 x:fatal"), steps(status));
		String traces = Files.readString(Path.of("squish_traces.txt"));
		// Passing the traces as the message shows the whole file when the check fails.
		assertTrue(traces, traces.contains(" --debugLog alpw --testsuite ") && traces.contains(" --snoozeFactor 1.5 "));
	}

	// ---------------------------------------------------------------------

	@Test
	public void runStatusFollowsTheResults() throws Exception {
		// An empty batch puts the testcase straight under the test root, as root/tst_pass.
		testcase("", "pass", "PASS|p|ok", "PASS|p|ok");
		testcase("suite", "fatal", "FATAL|f|x");
		testcase("suite", "error", "ERROR|e|x");
		testcase("suite", "none", "LOG|l|x", "plain output");
		CLauncherImpl launcher = started();
		assertEquals(1, run(launcher, "", "pass").getStatus());
		assertEquals(2, run(launcher, "suite", "fatal").getStatus());
		assertEquals(2, run(launcher, "suite", "error").getStatus());
		// Only LOG lines and plain output, with no result at all, give status 0.
		assertEquals(0, run(launcher, "suite", "none").getStatus());
		// A testcase with no folder makes the runner fail, and that failure is the only step.
		assertEquals(Arrays.asList("2 run: squishRunner execution failed!"), steps(run(launcher, "suite", "missing")));
	}

	// ---------------------------------------------------------------------

	@Test
	public void runKillsWebhookOnlyWithItsFlag() throws Exception {
		testcase("suite", "pass", "PASS|p|ok");
		File webhook = new File(root.getRoot(), "webhook");
		// COPY_ATTRIBUTES keeps the script executable, and the copy runs under the name webhook
		// rather than squishserver.
		Files.copy(Path.of("stubs/squish/bin/squishserver"), webhook.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
		Process process = new ProcessBuilder(webhook.getPath()).start();
		try {
			run(started(), "suite", "pass");
			// Without the flag, the launcher leaves the webhook process alive.
			assertTrue(process.isAlive());
			run(started("Force kill squish webhook", "true"), "suite", "pass");
			assertTrue(process.waitFor(5, TimeUnit.SECONDS));
		} finally {
			// destroyForcibly in finally ends the process whether or not the assertions held.
			process.destroyForcibly();
		}
	}

	// ---------------------------------------------------------------------

	@Test
	public void postRunKillsSquishserverOnlyWithItsFlagTerminateAlways() {
		CLauncherImpl keeping = started();
		// Without the kill flag, postRun leaves the server running.
		keeping.postRun(1, "suite", "a");
		assertTrue(CUtils.isProcessRunning("squishserver"));
		started("Force kill squish squishserver", "true").postRun(1, "suite", "a");
		assertFalse(CUtils.isProcessRunning("squishserver"));
		// preRun relaunches the server so that terminate has one to kill, even though keeping has
		// no kill flag.
		preRun(keeping);
		keeping.terminate();
		assertFalse(CUtils.isProcessRunning("squishserver"));
	}

	// ---------------------------------------------------------------------

	// stubs/squish.xml with the test root here, and each parameter named by the start of its name
	// set to a value, or removed with null
	private CLauncherImpl launcher(String... nameValues) {
		Element configuration = CXmlDocumentFactory.createXMLDoc(new File("stubs/squish.xml")).getDocumentElement();
		NodeList params = CXmlDocumentFactory.getNodeObjListFromXPath(configuration, "category/param");
		for (int i = 0; i < params.getLength(); i++) {
			Element param = (Element) params.item(i);
			// The test root always points at the temporary folder, whatever the overrides.
			if (param.getAttribute("name").equals("Test root path")) {
				param.setAttribute("value", root.getRoot().getPath());
			}
			// nameValues holds pairs of a name prefix and a value, so its length must be even;
			// every parameter whose name starts with a prefix is changed.
			for (int j = 0; j < nameValues.length; j += 2) {
				if (param.getAttribute("name").startsWith(nameValues[j])) {
					// A null value empties the parameter's name instead of setting its value, so
					// no lookup by its full name finds it.
					param.setAttribute(nameValues[j + 1] == null ? "name" : "value", nameValues[j + 1] == null ? "" : nameValues[j + 1]);
				}
			}
		}
		CLauncherImpl launcher = new CLauncherImpl();
		launcher.setConfiguration(configuration);
		return launcher;
	}

	// ---------------------------------------------------------------------

	private CLauncherImpl started(String... nameValues) {
		CLauncherImpl launcher = launcher(nameValues);
		// The results of initialize and preRun are not checked here.
		launcher.initialize(1, null, null);
		preRun(launcher);
		return launcher;
	}

	// ---------------------------------------------------------------------

	private void testcase(String batch, String name, String... lines) throws Exception {
		// For example, testcase("suite", "all", ...) writes root/suite/tst_all/test.sh.
		File folder = new File(root.getRoot(), batch + "/tst_" + name);
		folder.mkdirs();
		// The script prints the lines through a here-document whose EOF delimiter is unquoted, so
		// the shell expands $ variables in them; this is how $SQUISH_SCRIPT_DIR becomes
		// stubs/suites/shared.
		Files.writeString(new File(folder, "test.sh").toPath(), "cat <<EOF\n" + String.join("\n", lines) + "\nEOF\n");
	}

	// ---------------------------------------------------------------------

	private CReturnStatus preRun(CLauncherImpl launcher) {
		return launcher.preRun(1, "suite", "a", new Vector<CAttribute>(), "");
	}

	// ---------------------------------------------------------------------

	private CReturnStatus run(CLauncherImpl launcher, String batch, String name) {
		return launcher.run(1, batch, name, 0, 1, "", new Vector<CParam>(), "");
	}

	// ---------------------------------------------------------------------

	private static Vector<String> steps(CReturnStatus status) {
		Vector<String> steps = new Vector<String>();
		for (CExecutionStep step : status.getExecutionSteps()) {
			// A step with status 6 and text careful:w becomes "6 careful:w".
			steps.add(step.getStatus() + " " + step.getText());
		}
		return steps;
	}
}
