package arc.message;

/**
 * Told when a packet's content has been copied out, or the copy failed.
 */
public interface PacketCopyListener {

    public void copied(Packet p);

    public void failed(Packet p, Throwable t);
}
