package arc.network.protocol;

import arc.io.NetworkDataBuffer;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Interface for any class wanting to handle network protocol messages
 * that are received through a ProtocolDemuxer.
 *  
 * ProtocolHandler instances are held in a ProtocolRegistry, where they
 * are retrieved by protocol id
 */
public interface ProtocolHandler
{
	/**
	 * Called by the ProtocolDemuxer for each message of a protocol the
	 * ProtocolHandler has been registered with
	 * 
	 * @param is The input stream
	 * @param os The output stream
	 * @param db network data buffer for the handler
	 * @return whether a message was read
	 */
	public boolean readNextMessage(InputStream is, OutputStream os, NetworkDataBuffer db) throws Throwable;
}
