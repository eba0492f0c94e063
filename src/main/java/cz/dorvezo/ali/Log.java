/*
 * Wraps android.util.Log so each message carries, as its tag, the simple name of the class passed
 * in.
 */
package cz.dorvezo.ali;

public class Log
{
	private final String tag;

	public Log(Class<?> c)
	{
		tag = c.getSimpleName();
	}

	public void debug(String message)
	{
		android.util.Log.d(tag, message);
	}

	public void warning(String message)
	{
		android.util.Log.w(tag, message);
	}

	public void error(String message)
	{
		android.util.Log.e(tag, message);
	}
}
