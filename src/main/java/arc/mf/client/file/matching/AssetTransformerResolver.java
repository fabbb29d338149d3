package arc.mf.client.file.matching;

import arc.file.matching.metadata.interfaces.TransformerResolver;
import arc.mf.client.ServerClient;
import arc.streams.LongInputStream;
import arc.xml.XmlDoc;
import arc.xml.XmlStringWriter;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;

import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

/**
 * Default implementation of transformer resolver.
 * Get the xslt out of the PSS Asset by the document type as input.
 */
public class AssetTransformerResolver implements TransformerResolver {

	/*-----------------------------------------------------------------
	 *  Static attributes
	 *-----------------------------------------------------------------*/
	
	// Mime type of Arc Fcp Xslt.
	private static final String MIME_FCP_XSLT = "application/arc-fcp-xslt"; 
	
	// Asset Query service
	private static final String SERVICE_ASSET_QUERY = "asset.query";
	
	// Asset Content Get service
	private static final String SERVICE_ASSET_CONTENT_GET = "asset.content.get";
		
	/*-----------------------------------------------------------------
	 *  Attributes
	 *-----------------------------------------------------------------*/
	private ServerClient.Connection _connection;
	
	/*-----------------------------------------------------------------
	 *  Methods
	 *-----------------------------------------------------------------*/                                                                                                                         
	
	/**
	 * Constructor
	 * 
	 * @param connection - Connection to MF server.
	 */
	public AssetTransformerResolver(ServerClient.Connection connection) {
		super();
		
		_connection = connection;
	}

	/**
	 * Resolver implementation.
	 * 
	 * @param doctype  - doctype to find asset with specific name 
	 *                   (the same as doctype).
	 */
	public Transformer resolve(String doctype) throws Throwable {
		
		// Result
		Transformer transformer = null;
		String xslt = null;
				
		// Get xslt asset id by doctype
		Long assetId = getXsltAssetId(doctype);
		
		// Resolve returns null when no asset matches or no content came back.
		if (assetId != null) {
			// Then load the XSL from the asset
			xslt = getXsltFromAsset(assetId);
			// Transform
			if(xslt != null){
				// 1. Instantiate a TransformerFactory.
				TransformerFactory tFactory = TransformerFactory.newInstance();

				// 2. Use the TransformerFactory to process the stylesheet 
				//    source and generate a Transformer.
				Templates templates = tFactory.newTemplates(new StreamSource(new StringReader(xslt)));
				// The stylesheet is compiled again on every call and the Templates is not kept. A
				// Transformer must not be shared across threads, so each caller gets its own.
				transformer = templates.newTransformer();
			}
		}
		
		// Return transformer
		return transformer;		
	}

	/**
	 * Return the asset id , or null if not found.
	 * 
	 * @param doctype - doctype
	 * @return assetId - asset id
	 * 
	 * @throws Throwable
	 */
	private Long getXsltAssetId(String doctype) throws Throwable{
		// Result
		Long assetId = null;
		
		// A name holding the literal delimiter cannot be matched by the query.
		if (doctype != null && doctype.indexOf('\'') >= 0) {
			// Returns null, the same as "not found", so resolve yields no transformer instead of
			// raising an error.
			return assetId;
		}
		
		XmlStringWriter w = new XmlStringWriter();
		// The query matches on both the XSLT MIME type and the exact asset name, so the stylesheet
		// asset must be named exactly like the doctype. The name sits inside single quotes here,
		// which is why names holding a quote are turned away above.
		w.add("where", "type=" + AssetTransformerResolver.MIME_FCP_XSLT + " and name='" + doctype + "'");
		
		// Execute
		XmlDoc.Element out =  _connection.execute(SERVICE_ASSET_QUERY, w.document(), null, null);
		
		// Process the result
		XmlDoc.Element element = out.element("id");
		
		if (element != null) {
			// Long.parseLong throws NumberFormatException if the id text is not a plain decimal
			// number.
			assetId =  Long.parseLong(element.value());
		}	
			
		// Null when the query returned no id element, meaning no matching asset.
		return assetId;
	}
	
	/**
	 * Get the xslt from asset.
	 * 
	 * @param assetId - asset id.
	 * 
	 * @return String xslt
	 * 
	 * @throws Throwable
	 */
	private String getXsltFromAsset(Long assetId) throws Throwable{
		// Result
		String xslt = null;
		
		XmlStringWriter w = new XmlStringWriter();
		w.add("id", assetId);
		
		// Stream Outputs is necessary here:
		ServerClient.StreamsOutput streamOut = new ServerClient.StreamsOutput();
		// A single in-memory stream receives the content, so the whole stylesheet is held in
		// memory before decoding.
		streamOut.add(new ByteArrayOutputStream());
		streamOut.setNbOutputs(1);
		
		// Execute		
		_connection.execute(SERVICE_ASSET_CONTENT_GET, w.document(), null, streamOut);

		if (streamOut.max() >= 1) {
			
			ByteArrayOutputStream bas = (ByteArrayOutputStream)streamOut.output(0);
		
			if(bas!=null){
				// Bytes are decoded as UTF-8 ("UTF8" is the Java alias for it).
				xslt = new String(bas.toByteArray(),"UTF8");
			}
		}
		
		return xslt;
	}
	
	
	/**
	 * Get a String from LongInputStream.
	 * 
	 * @param inputStream - LongInputStream
	 * 
	 * @return String
	 */
	public String convertStreamToString(LongInputStream inputStream) throws IOException {
		 
		// A null stream yields null, not an empty string.
		if (inputStream != null) {
			
			Writer writer = new StringWriter();
			
			char[] buffer = new char[1024];
			try {
				Reader reader = new BufferedReader(
						new InputStreamReader(inputStream, "UTF-8"));
				int n;
				while ((n = reader.read(buffer)) != -1) {
					writer.write(buffer, 0, n);
				}
			} finally {
				// The stream is closed even when reading or decoding fails.
				inputStream.close();
			}
			return writer.toString();
		} 
		
		return null;
	}
}
