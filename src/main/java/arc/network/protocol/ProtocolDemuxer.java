/*
 * Reads a two-byte unsigned protocol id from the input stream and looks up its handler in the
 * registry. It then passes both streams and one reused buffer to that handler to read the rest of
 * the message. Any exception, including an unknown id, makes readNextMessage return false.
 */
package arc.network.protocol;

import arc.io.NetworkDataBuffer;
import arc.streams.StreamUtil;

import java.io.InputStream;
import java.io.OutputStream;

public class ProtocolDemuxer
{	
	private InputStream		_is;
	private OutputStream	_os;
	private NetworkDataBuffer	_db = new NetworkDataBuffer(128);
	private ProtocolRegistry _pr;
	
	public ProtocolDemuxer(InputStream is, OutputStream os, ProtocolRegistry pr)
	{
		_is = is;
		_os = os;
		_pr = pr;
	}

	public boolean readNextMessage()
	throws Throwable
	{
		try
		{
			_db.setPosition(0);
			StreamUtil.readFully(_is, _db.data(), 0, 2);
			
			int proto = _db.getUnsignedShort();
			
			// Rewinds so the handler starts at position zero, with the id bytes still at the front
			// of the buffer.
			_db.setPosition(0);

			ProtocolHandler ph = _pr.protocol(proto);
			if (ph == null)
				throw new ExUnknownProtocol(proto);

			return ph.readNextMessage(_is, _os, _db);
		}
		catch (Throwable t)
		{
			// Any failure, including an unknown protocol, ends reading
			return false;
		}
	}
}
