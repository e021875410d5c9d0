// Stand-in for the test agent: a test attribute (no member is called).
package com.zenrano.xcommon;

public class CAttribute {
}
