/*
 * Reads UTF-8 comma-separated records from a stream and returns one list of field strings for each
 * call to nextLine. A single BufferedReader serves skipLines, countLines and nextLine, and each of
 * them advances it. Quoted fields may hold commas, doubled quotes and line breaks; for these,
 * tokenize keeps reading lines until the quote closes. Empty fields come back as null, and when
 * trimming is enabled it is applied before that empty check.
 */
package arc.streams;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of an simple CSV file reader.
 * 
 */
public class CSVInputStream {
  
  private BufferedReader      _br;
  private boolean             _trimWhiteSpace = false;
  
  
  
  public CSVInputStream(InputStream is) throws Throwable {
    _br = new BufferedReader(new InputStreamReader(is,"UTF-8"));
  }

  public void setTrimWhiteSpace(boolean trim) {
    _trimWhiteSpace = trim;
  }
  
  /**
   * Each skipped line is one physical line, so a quoted record that spans lines counts as several.
   */
  public void skipLines(int nb) throws Throwable {
    for(int i=0;i < nb;i++) { _br.readLine(); }
  }
  
  /**
   * Consumes the rest of the stream, so nextLine returns null afterwards.
   */
  public long countLines() throws Throwable {
    long nb = 0;
    while(true) {
      String line = _br.readLine();
      if (line == null) { break; }
      nb++;
    }
    return(nb);
  }
  
  
  public List<String> nextLine() throws Throwable {
    return(tokenize(_br));
  }
  
 
  /**
   * Example: the line a,"b,c",,d gives [a, "b,c", null, d]. The comma after the closing quote is
   * consumed through skipNextComma, and the empty field between the next two commas becomes null.
   * A trailing comma adds no final null, and an empty line gives an empty list. Returns null when
   * the stream ends, including while a quoted field is still open.
   */
  private List<String> tokenize(BufferedReader r) throws Throwable {
    List<String>  tokens  = new ArrayList<String>();
    StringBuffer  tok     = new StringBuffer();
    boolean       inQuotes = false;
    boolean       skipNextComma = false;
    boolean       reading = true;
    
    while(reading) {
      String line = r.readLine();
      if (line == null) { return(null); }
      
      for(int i=0;i < line.length();i++) {
        char ch = line.charAt(i);
        
        if (ch == ',') {
          if (inQuotes) {
            tok.append(ch);
          }
          else {
            if (skipNextComma) {
              skipNextComma = false;
            }
            else {
              if (tok.length() == 0) {
                tokens.add(null);
              }
              else {
                tokens.add(trimmedToken(tok.toString()));
                tok.setLength(0);
              }
            }
          }
        }
        else if (ch == '"') {
          if (inQuotes) {
            Character next = charIfExists(line,i+1);
            // A closing quote at the end of the line emits the field at once, so the
            // dangling-token check below finds tok empty.
            if (next == null) {
              inQuotes = false;
              tokens.add(trimmedToken(tok.toString()));
              tok.setLength(0);
            }
            else {
              // Inside quotes, a doubled quote becomes one literal quote, and a closing quote must
              // be followed by a comma or the end of the line; anything else rejects the record.
              if (next == '"') {
                i++;  // Skip over next character (as consumed)
                tok.append('"');
              }
              else if (next == ',') {
                // Move on to reading next token
                inQuotes = false;
                if (tok.length() == 0) {
                  tokens.add(null);
                }
                else {
                  tokens.add(trimmedToken(tok.toString()));
                  tok.setLength(0);
                }
                skipNextComma = true;
              }
              else {
                throw new Exception("Illegal character sequence: \"" + next);
              }
            }
          }
          else {
            inQuotes = true;
          }
        }
        else {
          tok.append(ch);
        }
        
      }
      
      // While a quoted field is still open, the next line is read into the same token; the line
      // break itself is not appended.
      if (inQuotes) { continue; }
      
      break;
    }
        
    // If we have token dangling awaiting closure (which has no comma delimiter) add now...
    if (tok.length() > 0) {
      tokens.add(trimmedToken(tok.toString()));
    }

    return(tokens);
  }
  
  /**
   * Returns null for empty text, so with trimming on a field holding only whitespace also becomes
   * null.
   */
  private String trimmedToken(String tok) {
    if (_trimWhiteSpace) { tok = tok.trim(); }
    if (tok.length() == 0) return(null);
    return(tok);
  }
  
  
  private Character charIfExists(String s,int idx) {
    if (idx >= s.length()) return(null);
    return(Character.valueOf(s.charAt(idx)));
  }
  
  
  
  public void close() throws IOException {
    if (_br != null) {
      _br.close();
      _br = null;
    }
  }
}
