package arc.streams;

/**
 * A stream that knows the read size suiting it best.
 */
public interface HasPreferredIoMultiple {

    public int preferredIoMultiple();
}
