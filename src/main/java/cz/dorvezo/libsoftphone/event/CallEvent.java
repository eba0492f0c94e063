/*
 * Holds a call's changeable conference name and its ended flag, shared through Instance.Calls.
 */
package cz.dorvezo.libsoftphone.event;

public class CallEvent
{
	public String conference;
	/** Set once the call has ended. */
	public boolean terminal;

	public CallEvent(String conference)
	{
		this.conference = conference;
	}
}
