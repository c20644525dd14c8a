/*
 * Reads a WebSync reply document into plain fields once, in the constructor: the error and result
 * codes, the error message, and the result element with its leaf values.
 */
package com.fenbetec.websync;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One answer of the WebSync service:
 * &lt;response&gt;&lt;errorCode/&gt;&lt;errorMessage/&gt;&lt;resultCode/&gt;&lt;result&gt;...&lt;/result&gt;&lt;/response&gt;.
 * responseElement is the result element (the root when there is none); simpleResultValues holds
 * the text of its leaf children by name.
 */
class WebSyncResponse {
	int errorCode;
	String errorMessage;
	int resultCode;
	Map<String, String> simpleResultValues = new HashMap<String, String>();
	Element responseElement;

	WebSyncResponse(Document doc) {
		Element root = doc.getDocumentElement();
		// Each code defaults to 0 when its tag is missing or blank; text that is not a whole
		// number makes Integer.parseInt throw NumberFormatException.
		errorCode = intValue(root, "errorCode");
		resultCode = intValue(root, "resultCode");
		errorMessage = text(root, "errorMessage");
		if (errorMessage != null && errorMessage.trim().length() == 0) {
			errorMessage = null;
		}
		// getElementsByTagName searches all descendants, so the first result element in document
		// order is taken.
		NodeList nl = root.getElementsByTagName("result");
		responseElement = nl.getLength() > 0 ? (Element) nl.item(0) : root;
		for (Node n = responseElement.getFirstChild(); n != null; n = n.getNextSibling()) {
			// Only elements with no child elements are counted; when a name repeats, the later
			// value overwrites the earlier one.
			if (n instanceof Element && ((Element) n).getElementsByTagName("*").getLength() == 0) {
				simpleResultValues.put(n.getNodeName(), n.getTextContent());
			}
		}
	}

	private static String text(Element root, String tag) {
		NodeList nl = root.getElementsByTagName(tag);
		return nl.getLength() == 0 ? null : nl.item(0).getTextContent();
	}

	private static int intValue(Element root, String tag) {
		String value = text(root, tag);
		return value == null || value.trim().length() == 0 ? 0 : Integer.parseInt(value.trim());
	}
}
