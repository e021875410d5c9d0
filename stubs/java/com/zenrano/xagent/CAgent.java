// Stand-in for the test agent, the start: it loads the launcher named by a stored configuration as
// the agent loads a plug-in, and drives it through initialize, preRun, run, postRun and terminate.
// Usage: CAgent CONFIGURATION.xml BATCHPATH:TESTNAME...
package com.zenrano.xagent;

import com.zenrano.xagent.launcher.CExecutionStep;
import com.zenrano.xagent.launcher.CLauncher;
import com.zenrano.xagent.launcher.CReturnStatus;
import com.zenrano.xcommon.CAttribute;
import com.zenrano.xcommon.CXmlDocumentFactory;
import com.zenrano.xcommon.type.CParam;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import org.w3c.dom.Element;

public class CAgent {

	public static void main(String[] args) throws Exception {
		Element configuration = CXmlDocumentFactory.createXMLDoc(new File(args[0])).getDocumentElement();
		CLauncher launcher = (CLauncher) Class.forName(configuration.getAttribute("launcher")).getDeclaredConstructor().newInstance();
		launcher.setConfiguration(configuration);
		if (print("initialize", "", launcher.initialize(1, null, null)) != 1) {
			System.exit(1);
		}
		for (int testId = 1; testId < args.length; testId++) {
			int colon = args[testId].lastIndexOf(':');
			String batchPath = args[testId].substring(0, colon);
			String testName = args[testId].substring(colon + 1);
			String test = " [" + testId + "] " + args[testId];
			print("preRun", test, launcher.preRun(testId, batchPath, testName, new Vector<CAttribute>(), ""));
			print("run", test, launcher.run(testId, batchPath, testName, 0, 1, "", new Vector<CParam>(), ""));
			for (File attachment : launcher.getAttachments()) {
				System.out.println("  attachment " + attachment + ":\n" + Files.readString(attachment.toPath()));
			}
			print("postRun", test, launcher.postRun(testId, batchPath, testName));
		}
		print("terminate", "", launcher.terminate());
	}

	// ---------------------------------------------------------------------

	private static short print(String call, String test, CReturnStatus returnStatus) {
		System.out.println(call + test + ": status " + returnStatus.getStatus());
		for (CExecutionStep step : returnStatus.getExecutionSteps()) {
			System.out.println("  " + step);
		}
		return returnStatus.getStatus();
	}
}
