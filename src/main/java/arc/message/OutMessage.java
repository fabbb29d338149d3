package arc.message;

import arc.utils.CollectionUtil;
import arc.utils.ListUtil;
import arc.utils.ProgressMonitor;
import arc.xml.XmlDoc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * A class which supports a pipe line of packets. That is, it is possible to
 * submit multiple packets in one go.
 */
public class OutMessage implements InMessage {

    /**
     * Expects no outputs, and discarding is enabled.
     */
    public OutMessage() {
        this(0, 0);
    }

    /**
     * Indicates that the minimum and maximum number of outputs the caller
     * expects to receive from the execution of the message.
     * 
     * @param min
     *            Minimum number of outputs
     * @param max
     *            Maximum number of outputs.
     */
    public OutMessage(int min, int max) {
        _minNbOutputs = min;
        _maxNbOutputs = max;
        _discard = 0;
    }

    public void setExpectedNbOfOutputs(int min, int max) {
        _minNbOutputs = min;
        _maxNbOutputs = max;
    }

    public int minNbOfOutputs() {
        return _minNbOutputs;
    }

    public int maxNbOfOutputs() {
        return _maxNbOutputs;
    }

    /**
     * Returns a collection of protocols that are acceptable formats for
     * the InMessage.
     * 
     * @return collection of protocols.
     */
    public Collection<String> supportedProtocols() {
        return _supportedProtocols;
    }

    /**
     * Returns true if the protocol is supported.
     * 
     * @param protocol
     *            protocol
     * @return true if the protocol is supported.
     */
    public boolean supportsProtocol(String protocol) {
        return CollectionUtil.contains(_supportedProtocols, protocol);
    }

    /**
     * Set the collection of supported protocols.
     * 
     * @param protocols
     *            collection of supported protocols.
     */
    public void setSupportedProtocols(Collection<String> protocols) {
        _supportedProtocols = protocols;
    }

    /**
     * Inserts this packet as the first to process.
     * 
     * @param packet
     *            Packet to add.
     */
    public void addToFront(Packet packet) {
        // The read pointer is not adjusted. With one packet already read, inserting at the front
        // makes next() return that packet again.
        _packets.add(0, packet);
    }

    /**
     * Adds a packet to the end of the list.
     * 
     * @param packet
     *            Packet to add.
     */
    public void add(Packet packet) {
        _packets.add(packet);
    }

    /**
     * Returns the total length of the packet's content in bytes.
     * 
     * @return The total length of the packet.
     */
    public long length() {
        long length = 0;
        for (int i = 0; i < _packets.size(); i++) {
            Packet packet = _packets.get(i);
            length += packet.length();
        }
        return length;
    }

    /**
     * Get the i_th packet.
     * 
     * @param i
     *            Index.
     * @return Packet.
     */
    public Packet packet(int i) {
        return _packets.get(i);
    }

    public Iterator<Packet> packets() {
        return _packets.iterator();
    }

    /**
     * Returns the total length of the packets.
     * 
     * @return Total length.
     */
    public long totalLength() {
        long s = 0;
        for (Packet p : _packets) {
            s += p.length();
        }
        return s;
    }

    /**
     * Returns the number of packets.
     * 
     * @return Number of packets.
     */
    public int numberOfPackets() {
        return _packets.size();
    }

    /**
     * Reset the read pointer to point to the first packet. After a call to this
     * function, next() will return the first packet.
     */
    public void reset() {
        _packetIdx = 0;
    }

    /**
     * Returns true if more packets to return.
     */
    public boolean hasNext() {
        // Only packets from the read pointer onward are returned; reset() rewinds it.
        return _packetIdx < numberOfPackets();
    }

    /**
     * Returns the next packet. If no packet left then return null.
     */
    public Packet next() {
        if (!hasNext()) {
            return null;
        }
        return _packets.get(_packetIdx++);
    }

    /**
     * Move out put packets to the destination. Note, this will remove the
     * packets from this message.
     * 
     * @param om
     *            Destination.
     */
    public void moveTo(OutMessage om) {
        // Only packets from the read pointer onward are moved. clear() then drops every packet,
        // including those already read, and the read pointer goes back to the start.
        for (Packet p = next(); p != null; p = next()) {
            om.add(p);
        }
        // Remove all the packets.
        _packets.clear();
        _packetIdx = 0;
    }

    /**
     * Make a shallow copy of the output packets to the destination.
     * 
     * @param om
     *            Destination.
     */
    public void copyTo(OutMessage om) {
        // The destination shares the same packet objects. This message's read pointer ends past
        // the last packet.
        for (Packet p = next(); p != null; p = next()) {
            om.add(p);
        }
    }

    /**
     * Release the packets.
     */
    public void clear() {
        _packets.clear();
    }

    public void discard() {
        // While disableDiscard() calls outnumber enableDiscard() calls, discard() does nothing and
        // listeners are not told.
        if (_discard > 0) {
            return;
        }
        Iterator it = _packets.iterator();
        while (it.hasNext()) {
            Packet p = (Packet) it.next();
            // Errors are ignored so that the remaining packets are still discarded and the
            // listeners still notified.
            try {
                p.discard();
            } catch (Throwable e) {
            }
        }
        // Discarded packets remain in the list.
        discarded();
    }

    /**
     * Enable the discarding of the message.
     */
    public void enableDiscard() {
        // Calls are counted, so two disables need two enables before discard() acts again.
        _discard--;
    }

    /**
     * Disable the discarding of the message.
     */
    public void disableDiscard() {
        _discard++;
    }

    /**
     * Associate each meta data with the packet with same position. Note that
     * meta can be null, in which case nothing is associated.
     */
    public void associateMetaWithPackets(Collection meta) throws Throwable {
        if (meta == null || meta.size() == 0) {
            return;
        }
        // Once every packet has been read, there is nothing left to associate.
        if (_packets == null || _packetIdx >= _packets.size()) {
            return;
        }
        Iterator mit = meta.iterator();
        // Meta is matched from the read pointer, not from the first packet. Every element must be
        // an XmlDoc.Element, and meta needs at least as many elements as packets remain, or the
        // iterator throws NoSuchElementException.
        for (int i = _packetIdx; i < _packets.size(); i++) {
            Packet p = _packets.get(i);
            p.setMeta((XmlDoc.Element) mit.next());
        }
    }

    /**
     * Returns the meta data for the i_th packet.
     */
    public Object meta(int i) throws Throwable {
        // Indexes all packets, including those already read. An out-of-range i throws instead of
        // returning null.
        Packet p = _packets.get(i);
        return p.meta();
    }

    /**
     * Returns the number of packets remaining to process.
     */
    public int nbOfPackets() {
        // Counts only the packets that next() has not yet returned.
        return _packets.size() - _packetIdx;
    }

    public void setNbOfPackets(int nb) {
        // This has no meaning for OutMessage objects.
    }

    public void setCloseAfterExecute(boolean close) {
    }

    public boolean closeAfterExecute() {
        return false;
    }

    public void setIoMonitor(ProgressMonitor pm) {
        // This has no meaning for OutMessage objects.
    }

    /**
     * Reports the minimum only.
     */
    public int expectedNbOfOutputs() {
        return _minNbOutputs;
    }

    public void addDiscardListener(OutputDiscardListener cl) {
        _dls = ListUtil.addTo(_dls, cl);
    }

    public void removeDiscardListener(OutputDiscardListener cl) {
        ListUtil.remove(_dls, cl);
    }

    public void removeAllDiscardListeners() {
        _dls = null;
    }

    private void discarded() {
        if (_dls != null) {
            for (OutputDiscardListener cl : _dls) {
                cl.discarded();
            }
        }
    }

    private List<Packet> _packets = new ArrayList<Packet>(2);
    private int _packetIdx;
    /* Expected minimum number of outputs */
    private int _minNbOutputs;
    private int _maxNbOutputs;
    /**
     * Count of outstanding disableDiscard() calls; discard() acts only while it is zero or below.
     */
    private int _discard;
    private Collection<String> _supportedProtocols;
    private List<OutputDiscardListener> _dls;
}
