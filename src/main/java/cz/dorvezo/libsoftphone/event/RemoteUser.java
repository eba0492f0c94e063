/*
 * Holds a remote party's transport URI, fixed at construction and returned unchanged.
 */
package cz.dorvezo.libsoftphone.event;

public class RemoteUser
{
	private final String originalTransportUri;

	public RemoteUser(String originalTransportUri)
	{
		this.originalTransportUri = originalTransportUri;
	}

	public String getOriginalTransportUri()
	{
		return originalTransportUri;
	}
}
