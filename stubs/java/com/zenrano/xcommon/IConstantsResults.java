// Stand-in for the test agent: its result constants (none is used).
package com.zenrano.xcommon;

public interface IConstantsResults {
}
