package arc.network.secure;

/**
 * A trusted certificate kept under an alias. Ordered by alias.
 */
public interface TrustedEntity extends Comparable<TrustedEntity>
{
    String id();
}
