/*
 * Signals that a protocol id read from the stream has no registered handler.
 */
package arc.network.protocol;

public class ExUnknownProtocol
extends Throwable
{
	public ExUnknownProtocol(int proto)
	{
		super("The protocol (" + proto + ") has not been declared / registered");
	}
}
