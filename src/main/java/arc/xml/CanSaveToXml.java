package arc.xml;

/**
 * Something that can write itself into an XmlWriter.
 */
public interface CanSaveToXml {

    void save(XmlWriter w) throws Throwable;
}
