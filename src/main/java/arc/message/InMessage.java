package arc.message;

import arc.utils.ProgressMonitor;

import java.util.Collection;

/**
 * An interface for an incoming dataflow message
 */
public interface InMessage {
	/**
	 * Set the number of packets in the message.
	 * 
	 * @param nb
	 *            Number of packets.
	 */
	public void setNbOfPackets(int nb);

	/**
	 * Returns the number of packets in the message.
	 * 
	 * @return Number of packets.
	 */
	public int nbOfPackets();

	/**
	 * Returns true if a caller can call next().
	 * 
	 * @return Returns true if a caller can call next().
	 */
	public boolean hasNext();

	/**
	 * Returns next packet if available. Otherwise returns null. Note that
	 * after a call to this function, you MUST call next() until hasNext()
	 * returns false or discard(). Otherwise, the connection to the server may
	 * be left in an unusable state. See implementation of discard() for an
	 * example on how to clear all the packets on the stream.
	 * 
	 * @return Packet.
	 */
	public Packet next() throws Throwable;

	/**
	 * Discard the message.
	 */
	public void discard() throws Throwable;

	/**
	 * Associate each meta data with the packet with same position.
	 */
	public void associateMetaWithPackets(Collection meta) throws Throwable;

	/**
	 * Returns the meta data for the i_th packet.
	 * 
	 * @return meta data. Null if no meta data was found.
	 */
	public Object meta(int i) throws Throwable;

	/**
	 * Flag that specifies if the message should be closed after execute.
	 */
	public void setCloseAfterExecute(boolean close);

	/**
	 * True if the connection should be closed once the message has been executed.
	 */
	public boolean closeAfterExecute();

	/**
	 * Sets a monitor for the packet streams returned by next(). Implementations may ignore it.
	 */
	public void setIoMonitor(ProgressMonitor pm);
}
