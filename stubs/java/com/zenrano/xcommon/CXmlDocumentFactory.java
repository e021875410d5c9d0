// Stand-in for the test agent's XML helper; the JDK's javax.xml does the work.
package com.zenrano.xcommon;

import java.io.File;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CXmlDocumentFactory {

	public static Document createXMLDoc(File file) {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
		} catch (Exception e) {
			throw new IllegalArgumentException("cannot parse " + file + ": " + e.getMessage(), e);
		}
	}

	// ---------------------------------------------------------------------

	// NumberFormatException when the value is empty or no number
	public static int getNodeIntegerValueFromXPath(Node node, String xpath) {
		return Integer.parseInt((String) evaluate(node, xpath, XPathConstants.STRING));
	}

	// ---------------------------------------------------------------------

	public static NodeList getNodeObjListFromXPath(Node node, String xpath) {
		return (NodeList) evaluate(node, xpath, XPathConstants.NODESET);
	}

	// ---------------------------------------------------------------------

	private static Object evaluate(Node node, String xpath, QName type) {
		try {
			return XPathFactory.newInstance().newXPath().evaluate(xpath, node, type);
		} catch (XPathExpressionException e) {
			throw new IllegalArgumentException(xpath, e);
		}
	}
}
