/*
 * Stand-in for the author's helper library cat.lib (not served anywhere): the listener of TimerEx.
 */
package cat.lib.timers;

public interface Timezable {
	void onTimer(TimerEx sender);
}
