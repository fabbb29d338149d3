/*
 * Declares a named term dictionary that can test membership, translate terms between language
 * variants, and walk its terms through a Visitor filtered by a TermSelect. Listeners registered on
 * a dictionary receive a destroy callback carrying that dictionary.
 */
package arc.dictionary;

import java.io.Reader;

public interface Dictionary {
    public static final int MAX_NAME_LENGTH = 256;
    public static class TermSelect {
        public int minLength = 1;
        public int maxLength = Integer.MAX_VALUE;
        public String startsWith = null;
        public String endsWith = null;
        public boolean caseSensitive = true;

        /**
         * Length bounds are checked first, then the optional prefix and suffix tests, and a null
         * prefix or suffix skips that test. For example, minLength 2 and startsWith "ab" with
         * caseSensitive false accepts "ABc" (length 3, lowercased "abc") but rejects "a" (length
         * 1).
         */
        public boolean matches(String term) {
            if (term.length() < minLength) return false;
            if (term.length() > maxLength) return false;
            if (startsWith != null) {
                if (caseSensitive) {
                    if (!term.startsWith(startsWith)) return false;
                } else {
                    // Both sides are lowercased with the default locale, so case folding follows
                    // that locale's rules.
                    if (!term.toLowerCase().startsWith(startsWith.toLowerCase()))
                        return false;
                }
            }
            if (endsWith != null) {
                if (caseSensitive) {
                    if (!term.endsWith(endsWith)) return false;
                } else {
                    if (!term.toLowerCase().endsWith(endsWith.toLowerCase()))
                        return false;
                }
            }
            return true;
        }
    }
    
    public interface Visitor {
        public boolean visit(Dictionary d, String term) throws Throwable;
    }
    
    public String name();
    
    public boolean contains(String term) throws Throwable;
    
    public String translate(String term, String fromVariant, String variant) throws Throwable;
        
    public boolean supportsLanguageVariant(String variant) throws Throwable;
      
    public boolean containsAll(Reader r) throws Throwable;
        
    public void visit(TermSelect selection, Visitor v) throws Throwable;
  
    public void addListener(Listener child);
     
    public void removeListener(Listener child);
      
    public Integer maxTermLength() throws Throwable;
    
    public static interface Listener {
        public void destroy(Dictionary d) throws Throwable;
    }
}
