// Stand-in for the test agent: one step of a launcher call's result.
package com.zenrano.xagent.launcher;

public class CExecutionStep {
	private final String time;
	private final short status;
	private final String text;

	// ---------------------------------------------------------------------

	public CExecutionStep(short status, String text) {
		this(null, status, text);
	}

	// ---------------------------------------------------------------------

	public CExecutionStep(String time, short status, String text) {
		this.time = time;
		this.status = status;
		this.text = text;
	}

	// ---------------------------------------------------------------------

	public short getStatus() {
		return this.status;
	}

	// ---------------------------------------------------------------------

	public String getText() {
		return this.text;
	}

	// ---------------------------------------------------------------------

	// The time where set, the status, the text
	public String toString() {
		return (this.time != null ? this.time + " " : "") + this.status + " " + this.text;
	}
}
