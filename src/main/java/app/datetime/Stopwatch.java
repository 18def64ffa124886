/*
 * Start and stop operations; DateUtils.createStopwatch supplies the implementation.
 */
package app.datetime;

public interface Stopwatch {
	public void start();

	public void stop();
}
