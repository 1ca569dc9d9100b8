/*
 * Pairs a label with either a ShiftList (kind 1) or a WeeklySummary (kind 0); the other reference
 * stays null.
 */
package com.brasatix.biz.timecard;

public class TimecardEntry {
	ShiftList shift;
	WeeklySummary summary;
	String label;
	int kind;

	public TimecardEntry(ShiftList shift, String label) {
		this.kind = 1;
		this.label = label;
		this.shift = shift;
	}

	public TimecardEntry(WeeklySummary summary, String label) {
		this.kind = 0;
		this.label = label;
		this.summary = summary;
	}

	public ShiftList getShift() {
		return this.shift;
	}
}
