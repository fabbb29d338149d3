package arc.http;

/**
 * Listens on form events when a multipart/form-data stream is being read.
 */
public interface FormVariableListener {
    
    public void encounteredVariable(MultipartFormInputStream in,String name,String value);
}
