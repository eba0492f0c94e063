/*
 * Keeps process-wide state in static fields: the preferences object set at app start, and one
 * shared list of call events. Calls adds and counts live calls, while Conferences groups calls by
 * conference string and reassigns a live, known call. Nothing is ever removed, so ended calls stay
 * and are skipped by the count and move checks.
 */
package cz.dorvezo.libsoftphone;

import cz.dorvezo.libsoftphone.event.CallEvent;

import java.util.ArrayList;
import java.util.List;

public class Instance
{
	/** Set by the app's start to a {@link Preferences}. */
	public static Object preferences;

	/**
	 * The app's calls, in the order they were added; an ended call stays with terminal set.
	 */
	public static class Calls
	{
		private static final List<CallEvent> calls = new ArrayList<>();

		public static void add(CallEvent call)
		{
			calls.add(call);
		}

		public static int getNonTerminalCount()
		{
			int count = 0;
			for (CallEvent call : calls) {
				if (!call.terminal) {
					count++;
				}
			}
			return count;
		}

		public static class Conferences
		{
			public static CallEvent[] getCalls(String conference)
			{
				List<CallEvent> result = new ArrayList<>();
				for (CallEvent call : calls) {
					// A null conference argument throws here, while calls whose conference is null
					// never match.
					if (conference.equals(call.conference)) {
						result.add(call);
					}
				}
				return result.toArray(new CallEvent[0]);
			}

			/**
			 * Returns false, changing nothing, for a call that has ended or was never added.
			 */
			public static boolean move(CallEvent call, String conference)
			{
				if (call.terminal || !calls.contains(call)) {
					return false;
				}
				call.conference = conference;
				return true;
			}
		}
	}
}
