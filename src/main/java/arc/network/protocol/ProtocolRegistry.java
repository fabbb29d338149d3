/*
 * Maps protocol ids to handlers. Each id may be registered once, and looking up an unknown id
 * returns null.
 */
package arc.network.protocol;

import java.util.HashMap;
import java.util.Map;

/**
 * Registry for mapping protocol ID to ProtocolHandlers
 */
public class ProtocolRegistry
{
	private Map<Integer, ProtocolHandler> _phs = new HashMap<Integer, ProtocolHandler>();
	
	public void addProtocol(int protocol, ProtocolHandler ph)
	{
		// A second registration for the same id throws rather than replacing the first handler.
		if (_phs.containsKey(protocol))
			throw new AssertionError("Protocol (" + protocol +
				") has already been added to protocol registry");

		_phs.put(protocol, ph);
	}
	
	public ProtocolHandler protocol(int protocol)
	{
		return _phs.get(protocol);
	}
}
