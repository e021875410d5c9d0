// Stand-in for the test agent: what a launcher call returns.
package com.zenrano.xagent.launcher;

import java.util.Vector;

public class CReturnStatus {
	private final short status;
	private final Vector<CExecutionStep> executionSteps;

	// ---------------------------------------------------------------------

	public CReturnStatus(short status, Vector<CExecutionStep> executionSteps) {
		this.status = status;
		this.executionSteps = executionSteps;
	}

	// ---------------------------------------------------------------------

	public short getStatus() {
		return this.status;
	}

	// ---------------------------------------------------------------------

	public Vector<CExecutionStep> getExecutionSteps() {
		return this.executionSteps;
	}
}
