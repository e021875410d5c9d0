// Stand-in for the test agent: a configuration parameter that is missing or malformed.
package com.zenrano.xcommon.type;

public class CParamParsingException extends Exception {

	public CParamParsingException(String message) {
		super(message);
	}
}
