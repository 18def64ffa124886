/*
 * Measures wall-clock time from the latest start() to each call of getElapsedMillis or toString.
 * stop() only records a Date and does not freeze the result. Before any start(), startMillis is 0,
 * so the result equals the current epoch milliseconds.
 */
package app.datetime;

import java.util.Date;

class StopwatchImpl implements Stopwatch {
	private Date startDate = null;
	private Date stopDate = null;
	private long startMillis = 0L;

	public long getElapsedMillis() {
		long nowMillis;
		long start;
		try {
			nowMillis = System.currentTimeMillis();
			start = this.startMillis;
		} catch (Exception e) {
			return -1L;
		}
		return nowMillis - start;
	}

	public void start() {
		this.startDate = new Date();
		this.startMillis = System.currentTimeMillis();
	}

	public void stop() {
		this.stopDate = new Date();
	}

	public String toString() {
		return "Elapsed ms: " + getElapsedMillis();
	}
}
