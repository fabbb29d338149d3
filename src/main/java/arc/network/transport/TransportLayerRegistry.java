package arc.network.transport;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Process-wide map from transport type to its single TransportLayer. All access is synchronized on
 * the class.
 */
public class TransportLayerRegistry {

	public static class ExExists extends Throwable {
		
		/**
		 * Constructs a new <code>ExExists</code> with this
		 * string as its detail message.
		 * 
		 * @param type Name (or identifier) of the transport layer that
		 *        has already been registered.
		 */
		public ExExists(String type) {
		    super(
		    	"The transport layer '" + type + "' has already been registered."
		    );
		}
	}
	
	public static class ExNotFound extends Throwable {
		
		/**
		 * Constructs a new <code>ExNotFound</code> with this
		 * string as its detail message.
		 * 
		 * @param type Name (or identifier) of the transport layer that
		 *        could not be found.
		 */
		public ExNotFound(String type) {
		    super(
		    	"The transport layer '" + type + "' is unknown."
		    );
		}
	}
	
	private static Map<String, TransportLayer> _layers = new HashMap<String, TransportLayer>();
	
	public static synchronized void add(TransportLayer tl) throws Throwable {
		// A second layer with an already registered type is rejected, not replaced.
		if (_layers.containsKey(tl.transportType()))
			throw new ExExists(tl.transportType());
		_layers.put(tl.transportType(), tl);
	}
	
	/**
	 * Never returns null: an unknown type throws ExNotFound.
	 */
	public static synchronized TransportLayer transport(String type) throws Throwable {
		TransportLayer tl = _layers.get(type);
		if (tl == null)
			throw new ExNotFound(type);
		return tl;
	}
	
	public static synchronized Collection types() throws Throwable {
		// Returns a copy, so callers can iterate it without holding the lock.
		return new Vector(_layers.keySet());
	}
	
}
