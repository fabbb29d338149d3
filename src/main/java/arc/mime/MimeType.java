package arc.mime;

import arc.dtype.Fuzzy;

import java.util.Collection;
import java.util.List;

/**
 * A mime type named by a slash-separated path, from general to specific. NamedMimeType treats a
 * type as a subtype of each prefix of its name and of itself.
 */
public interface MimeType {

    /**
     * Named like any other type: typeNames splits it into itself and "content", so it is a subtype
     * of "content".
     */
    public static final String CONTENT_UNKNOWN = "content/unknown";

    /**
     * Returns the id of this mime type.
     * 
     * @return The id of this mime type.
     */
    public Long id();

    /**
     * Returns the name of this mime type.
     * 
     * @return The name of this mime type.
     */
    public String name();

    /**
     * Returns the description of this mime type.
     * 
     * @return The description of this mime type.
     */
    public String description();

    /**
     * Returns the default extension for this mime type.
     * 
     * @return The default extension for this mime type.
     */
    public String defaultExtension();

    /**
     * Returns the extensions for this mime type.
     * 
     * @return The extensions for this mime type.
     */
    public List<String> extensions();

    /**
     * Returns if this mime type is a sub type of the given type.
     * 
     * @param type
     *                The given mime type.
     * 
     * @return Returns true if this mime type is a sub type of the given type.
     */
    public boolean isA(MimeType type) throws Throwable;

    /**
     * Returns the super type of the given mime type.
     *  
     * @return The super type of this mime type, null if this mime type has no super mime type.
     * 
     */
    public MimeType superType() throws Throwable;

    /**
     * Returns true if this mime type is a synonym.
     * 
     * @return True if this mime type is a synonym.
     */
    public boolean isSynonym();

    /**
     * Returns the name of the non-synonym of this mime type. Null is
     * returned if this mime type is not a synonym.
     * 
     * @return The name of the non-synonym of this mime type.
     */
    public String synonymOf();

    /**
     * Returns the fuzzy boolean indicating how compressable the payload of 
     * the storedAs type is.
     * 
     * @return fuzzy boolean indicating how compressable the payload of the
     * storedAs type is.
     * 
     * @see arc.mime.NamedMimeType#compressable
     * @see Fuzzy
     */
    public arc.dtype.Fuzzy compressable() throws Throwable;

    /**
     * Returns the non-synonym MimeType matching this instance.  If 
     * this instance is not a synonym, returns this instance.
     * 
     * @return The non-synonym MimeType matching this instance.
     * 
     * @throws Throwable an error was encountered
     */
    public MimeType nonSynonymType() throws Throwable;

    
    /** 
     * List the higher level type names of this type.  Does not include this
     * type.
     * 
     * @return The type names
     */
    public Collection<String> typeOf() throws Throwable;
}
