/*
 * Refers to a dictionary by name, looks it up through DictionaryResolver on the first resolve and
 * caches the result. Equality and hashing use only the name.
 */
package arc.dictionary;

public class DictionaryRef {
    private String _name;
    private Dictionary _dictionary;
    
    public DictionaryRef(String name) {
        _name = name;
        _dictionary = null;
    }
  
    public boolean equals(Object o) {
        if (o instanceof DictionaryRef) {
            DictionaryRef or = (DictionaryRef) o;
            return name().equals(or.name());
        }
        return false;
    }

    public int hashCode() {
        return name().hashCode();
    }
    
    public String name() {
        return _name;
    }
    
    public synchronized boolean resolved() {
        if (_dictionary == null) return false;
        return true;
    }
    
    public synchronized Dictionary resolve() throws Throwable {
        // A null name makes the resolver return the default dictionary. A lookup that throws or
        // returns null leaves the reference unresolved, so the next call tries again.
        if (_dictionary == null)
            _dictionary = DictionaryResolver.dictionary(_name);
        return _dictionary;
    }
    
    public String toString() {
        return name();
    }
}
