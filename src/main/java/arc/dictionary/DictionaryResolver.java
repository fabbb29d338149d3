/*
 * Static entry point that forwards dictionary lookups to a single Resolver held in a static field.
 * setResolver must be called first, or every lookup and default-dictionary call throws. Null names
 * and the id -1 both map to the resolver's default dictionary.
 */
package arc.dictionary;

public class DictionaryResolver {
    public interface Resolver {
        public Dictionary dictionary(String name) throws Throwable;
        
        public Dictionary dictionary(int id) throws Throwable;
        
        public Dictionary defaultDictionary() throws Throwable;
        
        public void setDefaultDictionary(Dictionary d) throws Throwable;  
    }
    private static Resolver _resolver = null;
    
    public static synchronized Dictionary defaultDictionary() throws Throwable {
        if (_resolver == null) throw new Exception("Dictionary resolver has not been registered.");
        return _resolver.defaultDictionary();
    }
    
    public static void setDefaultDictionary(Dictionary d) throws Throwable {
        if (_resolver == null) throw new Exception("Dictionary resolver has not been registered.");
        _resolver.setDefaultDictionary(d);
    }
    
    public static Dictionary dictionary(String name) throws Throwable {
        if (_resolver == null) throw new Exception("Dictionary resolver has not been registered.");
        if (name == null) return defaultDictionary();
        return _resolver.dictionary(name);      
    }
    
    public static Dictionary dictionary(int id) throws Throwable {
        if (_resolver == null) throw new Exception("Dictionary resolver has not been registered.");
        // Because -1 is the sentinel for the default dictionary, it never reaches the resolver's
        // id lookup.
        if (id == -1) return defaultDictionary();
        return _resolver.dictionary(id); 
    }
    
    /**
     * This replaces any previously registered resolver without synchronization, and passing null
     * makes later calls throw again.
     */
    public static void setResolver(Resolver r) {
        _resolver = r;
    }
}
