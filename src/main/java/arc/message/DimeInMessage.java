/*
 * Reads a message encoded as a sequence of DIME records and gives each record to the caller as a
 * Packet whose stream reads that record's payload. next() reads a record, checks that the first
 * one marks the beginning of the message, maps its type format to a packet type, and can wrap the
 * stream in a progress monitor. hasNext() relies on the record last read, so iteration stops after
 * a record flagged as end of message. Metadata supplied beforehand is attached to packets in
 * arrival order, and discard() drains whatever is left of the message.
 */
package arc.message;

import arc.network.ExIO;
import arc.streams.LongInputStream;
import arc.streams.ProgressMonitoredInputStream;
import arc.utils.ProgressMonitor;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Vector;

public class DimeInMessage implements InMessage {

    private DataInputStream _in;

    public DimeInMessage(DataInputStream in) throws Throwable {
        _in = in;
    }

    /**
     * If true another call to next() will return a non-null packet.
     */
    public boolean hasNext() {
        if (_in == null) {
            return false;
        }
        if (_first)
            return true;
        if (_dr == null) {
            return false;
        }
        if (_dr.endOfMessage()) {
            return false;
        }
        return true;
    }

    /**
     * Returns next packet from the input stream if available.
     * Otherwise returns null. One should call next() until it returns null.
     * Otherwise, the connection will be left in an unusable state.
     * 
     * @throws Throwable
     */
    public Packet next() throws Throwable {
        if (!hasNext()) {
            return null;
        }

        // Read the next DIME record.
        try {
            _dr = new DimeRecord(_in);
        } catch (IOException e) {
            // Clearing the flag when the first read fails leaves _dr null, so hasNext() then
            // reports false.
            _first = false;
            throw new ExIO(e.getMessage());
        }
        // Only the first record of a message must carry the beginning-of-message flag, and later
        // records are not checked for it.
        if (_first) {
            if (!_dr.beginningOfMessage()) {
                throw new DimeRecord.ExInvalidDIMEFormat(
                        "Expected beginning of DIME record.");
            }
            _first = false;
        }
        int typet = _dr.typeType();
        String type = _dr.type();
        // Maps the DIME type-name format to a packet type. UNCHANGED and UNKNOWN are rejected, NONE
        // becomes an octet-stream MIME type, and other values pass through unmapped.
        switch (typet) {
        case DimeRecord.TYPE_UNCHANGED:
            throw new DimeRecord.ExInvalidDIMEFormat(
                    "The first chunk of a record cannot be of type UNCHANGED.");
        case DimeRecord.TYPE_MEDIA:
            typet = Packet.TYPE_MIME;
            break;
        case DimeRecord.TYPE_URI:
            typet = Packet.TYPE_URI;
            break;
        case DimeRecord.TYPE_UNKNOWN:
            throw new DimeRecord.ExInvalidDIMEFormat(
                    "Payloads of unknown type not supported.");
        case DimeRecord.TYPE_NONE:
            typet = Packet.TYPE_MIME;
            type = "application/octet-stream";
            break;
        default:
            break;
        }

        LongInputStream is = new Stream(_dr);
        // Each packet stream is wrapped separately, so all packets of the message report to the
        // same monitor.
        if (_pm != null) {
            is = new ProgressMonitoredInputStream(_pm, is, true);
        }
        Packet pp = new Packet(typet, type, is);
        if (_meta != null) {
            // Metadata entries are handed out by position. With two entries and three packets, the
            // first two packets get them and _meta is then dropped, so the third packet gets none
            // and meta(i) returns null from then on.
            pp.setMeta(_meta.get(_metaIdx++));
            if (_metaIdx == _meta.size()) {
                _meta = null;
            }
        }
        // Counts down from the value given to setNbOfPackets(), so 3 becomes 0 after three
        // packets. If it is never set, it starts at -1.
        _nbPackets--;
        return pp;
    }

    public void discard() throws Throwable {
        // The current record is discarded before anything further is read, because hasNext() and
        // next() move on to a new record from the same stream.
        if (_dr != null) {
            _dr.discard();
        }
        // Discard all the packets. this will cause the streams to cleanup.
        while (hasNext()) {
            Packet p = next();
            p.discard();
        }
    }

    /**
     * The collection is copied, so later changes to it do not affect which metadata the packets
     * receive.
     */
    public void associateMetaWithPackets(Collection meta) throws Throwable {
        // Save until the next() call.
        _meta = new Vector(meta);
        _metaIdx = 0;
    }

    public Object meta(int i) throws Throwable {
        if (_meta != null && i < _meta.size()) {
            return _meta.get(i);
        } else {
            return null;
        }
    }

    public void setNbOfPackets(int nb) {
        _nbPackets = nb;
    }

    public int nbOfPackets() {
        return _nbPackets;
    }

    public void setCloseAfterExecute(boolean close) {
        _close = close;
    }

    public boolean closeAfterExecute() {
        return _close;
    }

    public void setIoMonitor(ProgressMonitor pm) {
        _pm = pm;
    }

    /**
     * Adapts a DimeRecord to a LongInputStream. After close() the record reference is dropped, so
     * remaining() and length() report 0 and a second close() does nothing.
     */
    private static class Stream extends LongInputStream {
        private DimeRecord _in;

        public Stream(DimeRecord in) {
            _in = in;
        }

        public long remaining() {
            if (_in == null)
                return 0;

            return _in.remaining();
        }

        public long length() {
            if (_in == null)
                return 0;

            return _in.length();
        }

        public void close() throws IOException {
            try {
                if (_in != null) {
                    _in.discard();
                    _in = null;
                }
            } catch (Throwable e) {
                throw new IOException(e.getMessage());
            }
        }

        public int read() throws IOException {
            return _in.read();
        }

        public int read(byte b[], int off, int len) throws IOException {
            try {
                return _in.read(b, off, len);
            } catch (IOException e) {
                // An IOException from the record is rethrown as ExIO carrying only its message.
                throw new ExIO(e.getMessage());
            }
        }
    }

    private boolean _first = true;
    /**
     * The record last read; hasNext() checks it for the end-of-message flag.
     */
    private DimeRecord _dr = null;
    private Vector _meta = null;
    private int _metaIdx = 0;
    /**
     * Stays -1 until setNbOfPackets() is called; next() decrements it for each packet.
     */
    private int _nbPackets = -1;
    private boolean _close = false;
    private ProgressMonitor _pm = null;
}
