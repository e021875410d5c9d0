// Stand-in for the test agent: the base class of its launchers, with the configuration, traces and
// attachments that the agent gives them.
package com.zenrano.xagent.launcher;

import com.zenrano.xcommon.CAttribute;
import com.zenrano.xcommon.CXmlDocumentFactory;
import com.zenrano.xcommon.type.CParam;
import com.zenrano.xcommon.type.CParamParsingException;

import java.io.File;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class CLauncher {
	private final String traceHeader;
	private Node configuration;
	private Vector<File> attachments = new Vector<File>();

	// ---------------------------------------------------------------------

	public CLauncher(String traceHeader) {
		this.traceHeader = traceHeader;
	}

	// ---------------------------------------------------------------------

	public abstract CReturnStatus initialize(int agentId, String invitePrefix, String inviteToken);

	public abstract CReturnStatus preRun(int testId, String batchPath, String testName, Vector<CAttribute> attributes, String extra);

	public abstract CReturnStatus run(int testId, String batchPath, String testName, int extraInt, int testcaseIndex, String extra, Vector<CParam> params, String data);

	public abstract CReturnStatus postRun(int testId, String batchPath, String testName);

	public abstract CReturnStatus terminate();

	// ---------------------------------------------------------------------

	// Agent's side: the <configuration> element of the launcher's stored configuration
	public void setConfiguration(Node configuration) {
		this.configuration = configuration;
	}

	// ---------------------------------------------------------------------

	// Agent's side: the files attached since the last call
	public Vector<File> getAttachments() {
		Vector<File> result = this.attachments;
		this.attachments = new Vector<File>();
		return result;
	}

	// ---------------------------------------------------------------------

	protected void printConfiguration() {
		NodeList params = CXmlDocumentFactory.getNodeObjListFromXPath(this.configuration, "category/param");
		for (int i = 0; i < params.getLength(); i++) {
			Element param = (Element) params.item(i);
			traceln((short) 3, ((Element) param.getParentNode()).getAttribute("name") + " / " + param.getAttribute("name") + " = "
					+ param.getAttribute("value"));
		}
	}

	// ---------------------------------------------------------------------

	protected String getStringParamValue(String category, String name) throws CParamParsingException {
		NodeList values =
				CXmlDocumentFactory.getNodeObjListFromXPath(this.configuration, "category[@name='" + category + "']/param[@name='" + name + "']/@value");
		if (values.getLength() == 0) {
			throw new CParamParsingException("missing parameter \"" + name + "\" in category \"" + category + "\"");
		}
		return values.item(0).getNodeValue();
	}

	// ---------------------------------------------------------------------

	protected int getIntegerParamValue(String category, String name) throws CParamParsingException {
		String value = getStringParamValue(category, name);
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			throw new CParamParsingException("parameter \"" + name + "\" is no integer: \"" + value + "\"");
		}
	}

	// ---------------------------------------------------------------------

	protected boolean getBooleanParamValue(String category, String name) throws CParamParsingException {
		String value = getStringParamValue(category, name);
		if (!value.equals("true") && !value.equals("false")) {
			throw new CParamParsingException("parameter \"" + name + "\" is no boolean: \"" + value + "\"");
		}
		return value.equals("true");
	}

	// ---------------------------------------------------------------------

	protected void traceln(short level, String text) {
		System.out.println(this.traceHeader + text);
	}

	// ---------------------------------------------------------------------

	protected void addAttachment(File file) {
		this.attachments.add(file);
	}
}
