/*
 * Runs Squish GUI tests through the agent's launcher lifecycle. initialize reads the configuration
 * into fields, clears leftover runner and server processes, and builds the runner environment.
 * preRun starts squishserver in the background when no process by that name exists. run starts
 * squishrunner for one testcase with an XML report, attaches the traces and report, kills the
 * configured processes, then turns the report into a status and steps. postRun optionally stops
 * the server and terminate stops both. Every later call reads fields set by initialize, so it must
 * finish without a parsing error first.
 */
package com.zenrano.xlauncher.squish;

import com.zenrano.xagent.launcher.CExecutionStep;
import com.zenrano.xagent.launcher.CLauncher;
import com.zenrano.xagent.launcher.CReturnStatus;
import com.zenrano.xagent.launcher.runner.CRunner;
import com.zenrano.xcommon.CAttribute;
import com.zenrano.xcommon.CXmlDocumentFactory;
import com.zenrano.xcommon.IConstantsResults;
import com.zenrano.xcommon.type.CParam;
import com.zenrano.xcommon.type.CParamParsingException;
import com.zenrano.xcommon.utils.CFileUtils;
import com.zenrano.xcommon.utils.CUtils;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Fills in the launcher callbacks; every status it returns is one of the short codes 0, 1, 2 or 6
 * listed above initialize, and steps are collected in a Vector that each call returns.
 */
public class CLauncherImpl extends CLauncher implements IConstantsResults {
  /**
   * Handed to the CLauncher constructor by the no-argument constructor below.
   */
  final static String TRACE_HEADER = "{squish        }  ";

	// Parameters loaded from configuration parameters

	private String testRootPath;
	private String squishInstallPath;
	private String squishBinPath;
	private String squishLibPath;
	private String squishServerArgs;
	private String squishRunnerArgs;
	/**
	 * Percentage from configuration, turned into fractionSquishSnoozeFactor during initialize.
	 */
	private int squishSnoozeFactor;
	/**
	 * Value actually passed to squishrunner as --snoozeFactor, for example 150 becomes 1.5.
	 */
	private double fractionSquishSnoozeFactor;

	// Config parameters
	private boolean killWebhook;
	private boolean killServer;
	private boolean killRunner;
	private boolean killIExplore;
	private boolean killIEUser;

	// Internally loaded parameters
	private File squishServer;
	/**
	 * Holds only SQUISH_SCRIPT_DIR and is passed to every squishrunner CRunner; it stays null
	 * until initialize gets past parameter parsing.
	 */
	private Hashtable<String, String> environmentHashtable;

	/**
	 * Binary file names joined to squishBinPath to build commands, while the *_PROCESS_NAME
	 * constants are what the process checks and kills look for.
	 */
	private final static String SQUISH_SERVER_EXE = CUtils.getExecutableName("squishserver");
	private final static String SQUISH_RUNNER_EXE = CUtils.getExecutableName("squishrunner");
	private final static String SQUISH_SERVER_PROCESS_NAME = "squishserver";
	private final static String SQUISH_RUNNER_PROCESS_NAME = "squishrunner";
	private final static String SQUISH_WEBHOOK_PROCESS_NAME = "webhook";

	private final static String IEXPLORE_PROCESS_NAME = "iexplore";
	private final static String IEUSER_PROCESS_NAME = "ieuser";

	// ---------------------------------------------------------------------

	public CLauncherImpl() {
		super(TRACE_HEADER);
	}

	// ---------------------------------------------------------------------

	// Status codes: 1 = passed, 2 = failed, 0 = did not run, 6 = info
	// Trace levels: 1 = error, 2 = normal, 3 = verbose
	@Override
	public CReturnStatus initialize(int agentId, String invitePrefix, String inviteToken) {

		printConfiguration();
		Vector<CExecutionStep> executionSteps = new Vector<CExecutionStep>();

		// Stays 2 (failed) if any parameter cannot be parsed.
		short status = 2;
		try {
			this.testRootPath = getStringParamValue("General", "Test root path");
			this.squishInstallPath = getStringParamValue("Squish", "Squish install path");
			this.squishLibPath = getStringParamValue("Squish", "Squish libraries path");

			this.squishSnoozeFactor = getIntegerParamValue("Advanced", "Snooze factor");
			this.squishServerArgs = getStringParamValue("Advanced", "Squish server opt. arguments");
			this.squishRunnerArgs = getStringParamValue("Advanced", "Squish runner opt. arguments");

			this.killRunner = getBooleanParamValue("Advanced", "Force kill squish squishrunner/_squishrunner processes after each testcase");
      this.killServer = getBooleanParamValue("Advanced", "Force kill squish squishserver/_squishserver processes after each test");
      this.killWebhook = getBooleanParamValue("Advanced", "Force kill squish webhook/_webhook processes after each testcase (Squish for web)");
      this.killIExplore = getBooleanParamValue("Advanced", "Force kill iexplore process after each testcase (Squish for web)");
      this.killIEUser = getBooleanParamValue("Advanced", "Force kill ieuser process after each testcase (Squish for web)");

			// Binaries are expected directly under the install path, so "/opt/squish" gives
			// "/opt/squish/bin".
			this.squishBinPath = this.squishInstallPath + "/bin";
			// Dividing by 100.0 keeps the fraction; integer division would turn 150 into 1 instead
			// of 1.5.
			this.fractionSquishSnoozeFactor = this.squishSnoozeFactor / 100.0;

		} catch (CParamParsingException ex) {
			traceln((short) 1, "parsing error during initialization");	
			// Returns before the process kills and before environmentHashtable is created, so the
			// launcher is left unusable for run.
			executionSteps.add(new CExecutionStep((short) 2, "Exception during initialize: " + ex.getMessage()));
			CUtils.showErrorMessage(
					null,
					"Error: Outdated configuration",
					"At least one launcher is requiring some missing configuration parameters.<br/>"
							+ "This may happen when a launcher is updated and needs new or modified parameters.",
					"Please go to the <b>Configuration</b> tab and create a new configuration for the indicated category<br/>"
							+ "(and of course select this new configuration)", 0);
			return new CReturnStatus(status, executionSteps);
		}

		// Clears any runner or server left from an earlier session so preRun starts a fresh
		// server; both plain and underscore-prefixed names are killed, and the one-second sleep
		// gives the kills time to take effect.
		killSquishRunner("initialize()");
		killSquishServer("initialize()");
		CUtils.sleep(1000);

		// Squish environment: only SQUISH_SCRIPT_DIR
		this.environmentHashtable = new Hashtable<String, String>();
		environmentHashtable.put("SQUISH_SCRIPT_DIR", squishLibPath);
		status = 1;
		executionSteps.add(new CExecutionStep((short) 1, "Initialize"));

		return new CReturnStatus(status, executionSteps);
	}

	// ---------------------------------------------------------------------

	@Override
	public CReturnStatus preRun(int testId, String batchPath, String testName, Vector<CAttribute> attributes, String extra) {
		traceln((short) 3, "preRun testId=" + testId + " testPath=" + batchPath + ":" + testName + "...");
		Vector<CExecutionStep> executionSteps = new Vector<CExecutionStep>();
		// Launch squishServer if necessary
		if (!CUtils.isProcessRunning(SQUISH_SERVER_PROCESS_NAME)) {
			traceln((short) 2, "running squishserver...");
			// Prepare squishServer command
			this.squishServer = new File(this.squishBinPath + "/" + SQUISH_SERVER_EXE);
			// The server is started on its own thread so preRun does not wait on the runner call;
			// the 500 ms sleep is its only head start, and status 1 is returned without checking
			// that it came up.
			new Thread() {
				public void run() {
					CRunner runner = new CRunner("Prerun", CFileUtils.quoteFilePath(squishServer.getPath())
							+ (squishServerArgs.length() > 0 ? " " + squishServerArgs : ""));
					runner.requestAction((short) 0, (short) -2);
				}
			}.start();
			CUtils.sleep(500);
			executionSteps.add(new CExecutionStep((short) 1, "preRun: squishserver launched!"));
			traceln((short) 3, "squishserver launched successfully");
			return new CReturnStatus((short) 1, executionSteps);
		}
		else {
			traceln((short) 2, "squish server already running");
			return new CReturnStatus((short) 1, executionSteps);
		}
	}

	// ---------------------------------------------------------------------

	public CReturnStatus run(int testId, String batchPath, String testName, int extraInt, int testcaseIndex, String extra, Vector<CParam> params, String data) {
		traceln((short) 3, "run testId=" + testId + " testPath=" + this.testRootPath + batchPath + "/" + "tst_" + testName + " testcaseIndex="
				+ testcaseIndex + "...");
		Vector<CExecutionStep> executionSteps = new Vector<CExecutionStep>();
		short status = 2;

		// Lives in the working directory and is deleted and recreated for each testcase, so the
		// attachment holds only this run's runner output; a failed create is logged but the run
		// goes on.
		File tracesFile = new File("squish_traces.txt");
		if (tracesFile.exists()) {
			tracesFile.delete();
		}
		try {
			tracesFile.createNewFile();
		} catch (IOException e1) {
			traceln((short) 1, "Could not create file \"squish_traces.txt\"...");
		}

		// With testRootPath "/t", batchPath "suite_a", testName "login" and factor 1.5 this yields
		// squishrunner [args] --testsuite "/t/suite_a" --testcase tst_login --snoozeFactor 1.5
		// --reportgen xml,_tmp.xml; an empty batchPath uses testRootPath itself as the suite.
		CRunner runner =
				new CRunner("[" + testId + "] " + batchPath + ":" + testName + "." + testcaseIndex,
						CFileUtils.quoteFilePath(this.squishBinPath + "/" + SQUISH_RUNNER_EXE) + " "
								+ (this.squishRunnerArgs.length() > 0 ? this.squishRunnerArgs + " " : "") + "--testsuite "
								+ CFileUtils.quoteFilePath(this.testRootPath + (batchPath.length() > 0 ? "/" + batchPath : "")) + " " + "--testcase tst_" + testName + " "
								+ "--snoozeFactor " + this.fractionSquishSnoozeFactor + " " + "--reportgen xml,_tmp.xml", this.environmentHashtable, null);
		short result =
				runner.requestAction((short) 0, (short) -2, tracesFile);
		// Attached before the result is checked, so traces are kept even when the runner fails.
		this.addAttachment(tracesFile);

		status = 2;
		// Only a result of 1 counts as a successful runner execution.
		if (result != 1) {
			traceln((short) 1, "SquishRunner execution failed!");
			status = 2;
			executionSteps.add(new CExecutionStep((short) 2, "run: squishRunner execution failed!"));
			// Cleanup runs on every exit path of run, so the configured kills happen whether or
			// not the test produced a report.
			cleanupAfterTest();
			return new CReturnStatus(status, executionSteps);
		}
		executionSteps.add(new CExecutionStep((short) 1, "run: squishRunner execution succeeded!"));

		// Check that the result XML file exists
		File resultFile =
				new File(this.testRootPath + (batchPath.length() > 0 ? "/" + batchPath : "") + "/" + "_tmp.xml");
		if (!resultFile.exists()) {
			traceln((short) 1, "Result file not found!");
			status = 2;
			executionSteps.add(new CExecutionStep((short) 2, "run: result file not found!"));
			cleanupAfterTest();
			return new CReturnStatus(status, executionSteps);
		}
		executionSteps.add(new CExecutionStep((short) 1, "run: result file found"));
		this.addAttachment(resultFile);
		// Cleanup comes before parsing because the report is read from disk and needs no running
		// process.
		cleanupAfterTest();

		// Parse result XML file
		return parseResultXml(resultFile, executionSteps);
	}

	// ---------------------------------------------------------------------

	public CReturnStatus postRun(int testId, String batchPath, String testName) {
		traceln((short) 3, "postRun testId=" + testId + " testPath=" + batchPath + ":" + testName + "...");
		short status;
		// Unless configured, the server stays alive between tests so the next preRun reuses it.
		if (this.killServer) {
			killSquishServer("postRun()");
		}
		status = 1;
		Vector<CExecutionStep> executionSteps = new Vector<CExecutionStep>();
		executionSteps.add(new CExecutionStep((short) 1, "postRun: succeeded"));
		return new CReturnStatus(status, executionSteps);
	}

	// ---------------------------------------------------------------------

	public CReturnStatus terminate() {
		// Unconditional, unlike postRun and cleanupAfterTest, so no runner or server outlives the
		// session.
		killSquishRunner("terminate()");
		killSquishServer("terminate()");
		short status = 1;
		Vector<CExecutionStep> executionSteps = new Vector<CExecutionStep>();
		executionSteps.add(new CExecutionStep((short) 1, "Terminate"));
		return new CReturnStatus(status, executionSteps);
	}

	// #####################################################################
	// PRIVATE METHODS
	// #####################################################################

	private CReturnStatus parseResultXml(File resultFile, Vector<CExecutionStep> executionSteps) {
		// Parse the result file for status
		Node doc = CXmlDocumentFactory.createXMLDoc(resultFile).getFirstChild();
		int errors, fails, passes;
		try {
			errors = CXmlDocumentFactory.getNodeIntegerValueFromXPath(doc, "summary/@errors");
			fails = CXmlDocumentFactory.getNodeIntegerValueFromXPath(doc, "summary/@fails");
			// Fatal results are counted as failures.
			fails += CXmlDocumentFactory.getNodeIntegerValueFromXPath(doc, "summary/@fatals");
			passes = CXmlDocumentFactory.getNodeIntegerValueFromXPath(doc, "summary/@passes");
		} catch (NumberFormatException e) {
			traceln((short) 1, "result file parsing failed !");
			// The steps gathered by run so far are kept, but no per-entry steps are added.
			return new CReturnStatus((short) 2, executionSteps);
		}

		short status = 2;
		// errors 0, fails 0, passes 3 gives 1; all three zero gives 0 (did not run); any error or
		// failure gives 2 whatever the pass count.
		if (fails == 0 && errors == 0 && passes > 0) {
			status = 1;
		}
		else if (fails == 0 && errors == 0 && passes == 0) {
			status = 0;
		}

		// Parse the result file for steps log
		NodeList nl = CXmlDocumentFactory.getNodeObjListFromXPath(doc, "testresult");
		for (int i = 0; i < nl.getLength(); i++) {
			Node e = nl.item(i);
			// Each entry must carry message, result and time attributes, since getNamedItem
			// returns null for a missing one.
			String tmpMessage = e.getAttributes().getNamedItem("message").getNodeValue();
			String tmpResult = e.getAttributes().getNamedItem("result").getNodeValue();
			String tmpTime = e.getAttributes().getNamedItem("time").getNodeValue();
			String tmpText = e.getTextContent();

			// LOG and any unrecognised result become info steps, PASS and FAIL keep only the text,
			// and ERROR or FATAL become failed steps prefixed with the message.
			if (tmpResult.equalsIgnoreCase("LOG")) {
				executionSteps.add(new CExecutionStep(tmpTime, (short) 6, tmpMessage + ":" + tmpText));
			}
			else if (tmpResult.equalsIgnoreCase("PASS")) {
				executionSteps.add(new CExecutionStep(tmpTime, (short) 1, tmpText));
			}
			else if (tmpResult.equalsIgnoreCase("FAIL")) {
				executionSteps.add(new CExecutionStep(tmpTime, (short) 2, tmpText));
			}
			else if (tmpResult.equalsIgnoreCase("ERROR") || tmpResult.equalsIgnoreCase("FATAL")) {
				executionSteps.add(new CExecutionStep(tmpTime, (short) 2, tmpMessage + ":" + tmpText));
			}
			else {
				executionSteps.add(new CExecutionStep(tmpTime, (short) 6, tmpMessage + ":" + tmpText));
			}
		}

		return new CReturnStatus(status, executionSteps);
	}

	// ---------------------------------------------------------------------



	private void cleanupAfterTest() {
		// Give processes time to cleanup their stuff...
		CUtils.sleep(3000);
		// Each switch is read from configuration in initialize; the webhook and runner kills also
		// target the underscore-prefixed process name, while the browser kills use the plain name
		// only.
		if (killIExplore) {
			CUtils.killIfNeeded(IEXPLORE_PROCESS_NAME);
		}
		if (killIEUser) {
			CUtils.killIfNeeded(IEUSER_PROCESS_NAME);
		}
		if (killWebhook) {
			CUtils.killIfNeeded(SQUISH_WEBHOOK_PROCESS_NAME);
			CUtils.killIfNeeded("_" + SQUISH_WEBHOOK_PROCESS_NAME);
		}
		if (killRunner) {
		  CUtils.killIfNeeded(SQUISH_RUNNER_PROCESS_NAME);
			CUtils.killIfNeeded("_" + SQUISH_RUNNER_PROCESS_NAME);
		}
	}

	// ---------------------------------------------------------------------

	private void killSquishRunner(String info) {
		// Kills both the plain and the underscore-prefixed runner process; the info argument is
		// not used by the kill calls.
		CUtils.killIfNeeded(SQUISH_RUNNER_PROCESS_NAME);
		CUtils.killIfNeeded("_" + SQUISH_RUNNER_PROCESS_NAME);
	}

	// ---------------------------------------------------------------------

	private void killSquishServer(String info) {
		// Same pair of kills as killSquishRunner, applied to the server process names.
		CUtils.killIfNeeded(SQUISH_SERVER_PROCESS_NAME);
		CUtils.killIfNeeded("_" + SQUISH_SERVER_PROCESS_NAME);
	}

}
