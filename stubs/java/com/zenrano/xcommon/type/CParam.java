// Stand-in for the test agent: a test parameter (no member is called).
package com.zenrano.xcommon.type;

public class CParam {
}
