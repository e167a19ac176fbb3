package se.velrivio.core.communication;

import android.content.Context;
import android.net.http.AndroidHttpClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpPost;

import se.velrivio.core.log.LogBase;

/**
 * Helper class that compresses/decompresses an Http Body using gzip.
 */
class HttpCompressor {
	
	/**
	 * Decompresses a gzip entity and returns the result as a String.
	 * @param entity
	 * @param log
	 * @return String.
	 */
    static String readGzipResponse(HttpEntity entity, LogBase log) throws IOException {

		StringBuilder entityContents = new StringBuilder();
		
		// Do not process empty content
		if (entity.getContentLength() == 0) {
			return entityContents.toString();
		}
		
		InputStream instream = null;
		BufferedReader reader = null;
		String line = "";

		try {
			// Decompress GZIP response to stream
			instream = AndroidHttpClient.getUngzippedContent(entity);
			// InputStreamReader uses the platform default charset here.
			reader =  new BufferedReader(new InputStreamReader(instream));
			// readLine drops line terminators, so multi-line content comes back joined without
			// newlines.
			while ((line = reader.readLine()) != null) {
				entityContents.append(line);
			}
			reader.close();

		} catch (IOException e) {
			// A read error is passed on, so partial content is not taken as complete.
			log.d(getLogTag(), "PF_COMP", "Error while decompressing data.", e);
			throw e;
				
		} finally {
			if (instream != null) {
				try {
					instream.close();
				} catch (IOException e) {
					log.d(getLogTag(), "PF_COMP", "Error while closing the input stream.", e);
				}
			}
		}
		return entityContents.toString();
	}
    
    /**
     * Compresses the request body and sets the necessary headers.
     * 
     * @param context
     * @param content
     * @param httpPost
     * @param log
     */
    static void compressRequestBody(Context context, String content, HttpPost httpPost, LogBase log) {
    	try {
    		byte[] bytes = content.getBytes("UTF-8");
			// Check if content length exceeds limit and make sure transfer encoding is compressed        	
			
			if (content.length() > AndroidHttpClient.getMinGzipSize(context.getContentResolver())) {
				httpPost.setHeader(HttpHeaders.CONTENT_ENCODING_HEADER, "gzip");
			}

			httpPost.setEntity(AndroidHttpClient.getCompressedEntity(bytes, context.getContentResolver()));
		} catch (UnsupportedEncodingException e) {
			log.d(getLogTag(), "PF_COMP", "Error while compressing data.", e);
			
		} catch (IOException e) {
			log.d(getLogTag(), "PF_COMP", "Error while compressing data.", e);
		}
    }
    
    private static String getLogTag() {
		return "Compressor";
	}
}
