// Stand-in for the test agent's file helper.
package com.zenrano.xcommon.utils;

public class CFileUtils {

	public static String quoteFilePath(String path) {
		return "\"" + path + "\"";
	}
}
