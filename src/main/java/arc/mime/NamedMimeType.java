package arc.mime;

import arc.dtype.Fuzzy;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *  Represent a MIME type and support the hierarchy.  For example,
 *  text/plain/ascii is inherited from both text/plain and text.
 */
public class NamedMimeType implements MimeType, Comparable<MimeType> {

    /**
     *  Construct a mime type from its full name
     *
     *  @param type the full type
     */
    public NamedMimeType(String type) {
        super();
        // name() and hashCode() read _names[0], so an empty or null name must never reach
        // typeNames.
        if (type == null || type.length() == 0) {
            throw new AssertionError("MIME type cannot be null or empty");
        }
        // The array comes from the shared cache and may be held by other instances, so it must
        // never be modified.
        _names = typeNames(type);
    }


    /**
     * Hashes the full name, the same value equals() compares, so equal types land in the same
     * bucket.
     */
    public int hashCode() {
        return _names[0].hashCode();
    }


    public boolean equals(Object k) {
        if (k instanceof MimeType) {
            MimeType omt = (MimeType)k;
            return name().equals(omt.name());
        } else {
            // A non-MimeType argument is compared by its toString(), so a String holding the full
            // name also matches.
            return name().equals(k.toString());
        }
    }


    public int compareTo(MimeType omt) {
        return name().compareTo(omt.name());
    }


    public String defaultExtension() {
        return null;
    }


    public List<String> extensions() {
        return null;
    }


    public String description() {
        return null;
    }


    public Long id() {
        return null;
    }


    /**
     *  Is it a subtype of the given type (i.e. type is one of entries in
     *  the array)
     *
     *
     *  @param type type to check against
     *  @return true if this is a subtype of type
     */
    public boolean isA(MimeType type) {
        // _names[0] is the full name, so a type is a subtype of itself. "text/plain/ascii" matches
        // "text" but not "text/pl".
        String tn = type.name();
        for (int i = 0; i < _names.length; i++) {
            if (_names[i].equals(tn))
                return true;
        }
        return false;
    }


    /**
     *  Test if MIME type is a synonym
     *
     *  @return true if type is synonym
     */
    public boolean isSynonym() {
        return false;
    }


    public String name() {
        return _names[0];
    }

    public MimeType nonSynonymType() throws Throwable {
        return null;
    }

    /**
     *  Return the super-type
     *
     *  @return the super-type
     */
    public MimeType superType() {
        if (_names.length == 1)
            return null;
        // The entry after the full name is the longest prefix, so "text/plain/ascii" yields
        // "text/plain".
        return new NamedMimeType(_names[1]);
    }


    /**
     *  If MIME type is a synonym, return original name
     *
     *  @return original name, if type is a synonym
     */
    public String synonymOf() {
        return null;
    }


    /**
     * Returns the fuzzy boolean indicating how compressable the payload of
     * the storedAs type is.
     *
     * @return fuzzy boolean indicating how compressable the payload of the
     * storedAs type is.
     *
     * @see Fuzzy
     */
    public Fuzzy compressable() {
        return CompressableTypesRegistry.compressable(this);
    }


    /**
     *  Represent as string
     *
     *  @return mime type
     */
    public String toString() {
        return name();
    }


    /**
     * Returns the full name followed by its prefixes, longest first. "text/plain/ascii" gives
     * ["text/plain/ascii", "text/plain", "text"]. A trailing slash still counts, so "text/" gives
     * ["text/", "text"].
     */
    public static String[] typeNames(String name) {
        if (name == null) {
            return null;
        }
        // The lock covers only the lookup and the insert. Two threads may build the same entry at
        // once; the later insert wins, and both arrays hold the same names.
        synchronized (_types) {
            String ns[] = _types.get(name);
            if (ns != null) {
                return ns;
            }
        }
        int nb = 1;
        int idx = name.indexOf('/', 0);
        while (idx != -1) {
            nb++;
            idx = name.indexOf('/', idx + 1);
        }
        String typeNames[] = new String[nb];
        int i = nb - 1;
        idx = name.indexOf('/', 0);
        while (idx != -1) {
            typeNames[i--] = name.substring(0, idx);
            idx = name.indexOf('/', idx + 1);
        }
        typeNames[0] = name;
        synchronized (_types) {
            _types.put(name, typeNames);
        }
        return typeNames;
    }

    public List<String> typeOf() throws Throwable {
        return null;
    }


    /*
     *  ATTRIBUTES
     */

    private String[]                         _names;


    private static Map<String, String[]> _types = new HashMap<String, String[]>();

}
