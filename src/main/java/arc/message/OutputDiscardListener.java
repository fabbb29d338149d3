package arc.message;

/**
 * Told when an OutMessage has been discarded.
 */
public interface OutputDiscardListener {

    public void discarded();
}
