package arc.mf.client.resource;

/**
 * Something a reply refers to rather than carries, such as data held on a cluster node.
 */
public interface Resource {
}
