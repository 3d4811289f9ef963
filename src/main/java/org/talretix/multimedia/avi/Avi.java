/*
 * Opens an AVI resource from a URL, checks that its top-level chunk is a RIFF chunk with sub-type
 * "AVI ", and picks an Encoding for it on first request. getEncoding reads the first stream header
 * ("strh") found under LIST/hdrl and then LIST/strl. It joins the header's two lowercased
 * four-character codes and looks them up in a static class map. A match is built reflectively
 * through a constructor taking Avi; otherwise UnknownEncoding is used. Every nested chunk opens
 * its own stream, so each one is closed in a finally block, and close must be called to release
 * the RIFF chunk's stream.
 */
package org.talretix.multimedia.avi;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.HashMap;

/**
 * An AVI file.
 */
public class Avi {
	
	/**
	 * Keyed by main code plus secondary code, e.g. "iavs" + "dvsd" gives "iavsdvsd"; filled on the
	 * first construction and shared by all instances.
	 */
	private static HashMap<String, Class> encoders = null;
	
    private InputStream aviStream;
    private int contentLength;
    private int bytesRead;
    private URL url;
    private AviChunk riffChunk;
    /**
     * Null until the header has been read, so getEncoding also uses it as its "already looked up"
     * flag.
     */
    private String encodingTypeMain;
    private String encodingTypeSpec;
    private Encoding encoding;
    
    //URL-based
	//assumes incoming url is an AVI file
    public Avi(final URL url) throws CorruptAviException, IOException {
    	this.url = url;
    	if(encoders == null) {
    		encoders = new HashMap<String, Class>();
    		encoders.put(MjpegEncoding.TYPE_MAIN + MjpegEncoding.TYPE_SEC, MjpegEncoding.class);
    		encoders.put(Dv1Encoding.TYPE_MAIN + Dv1Encoding.TYPE_SEC, Dv1Encoding.class);
    		encoders.put(Dv2Encoding.TYPE_MAIN + Dv2Encoding.TYPE_SEC, Dv2Encoding.class);
    	}

    	// Opening the chunk reads its key, size and, for RIFF, its sub-type from offset 0.
    	riffChunk = new AviChunk(url, 0);
    	if(!riffChunk.getKey().equals("RIFF")) {
    		// The stream is closed before throwing because the caller never receives an object it
    		// could close.
    		riffChunk.close();
    		throw new CorruptAviException("RIFF key not found.");
    	}
    	if(!riffChunk.getTitle().equals("AVI ")) {
    		riffChunk.close();
    		throw new CorruptAviException("AVI key not found.");
    	}  	
    }

    /**
     * Gets the AVI chunk of this file.
     *
     * @return AVI chunk from the RIFF section of the file.
     */
    public AviChunk getChunk() {
    	return riffChunk;
    }
    
    /**
     * Closes any streams associated with this class. Fortunately that means we
     * only have to delegate to the chunk.
     */
    public void close() throws IOException {
    	riffChunk.close();
    }
    
    public Encoding getEncoding() throws CorruptAviException, IOException {
    	// If readEncodingType throws, this field stays null and the next call retries the lookup.
    	if(encodingTypeMain == null) {
    		readEncodingType();
    		Class encoderClass = encoders.get(encodingTypeMain + encodingTypeSpec);
    		if(encoderClass != null) {
    			try {
    				// The encoding class must have a public constructor taking Avi; each
    				// reflective failure is wrapped in CorruptAviException.
    				Constructor constructor = encoderClass.getConstructor(Avi.class);
					encoding = (Encoding)constructor.newInstance(this);
				} catch (SecurityException e) {
					e.printStackTrace();
					throw new CorruptAviException(e);
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
					throw new CorruptAviException(e);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					throw new CorruptAviException(e);
				} catch (InstantiationException e) {
					e.printStackTrace();
					throw new CorruptAviException(e);
				} catch (IllegalAccessException e) {
					e.printStackTrace();
					throw new CorruptAviException(e);
				} catch (InvocationTargetException e) {
					e.printStackTrace();
					throw new CorruptAviException(e);
				}
    		} else {
    			// Any pair of codes without a registered class falls back to this encoding.
    			encoding = new UnknownEncoding(this);
    		}
    	}
    	return encoding;
    }
    
    private void readEncodingType() throws CorruptAviException, IOException {
    	try {
    		// Walks a clone, which reopens the stream at the same position, so the chunk returned
    		// by getChunk is not advanced.
    		final AviChunk riffCh = (AviChunk) getChunk().clone();
    		try {
    			boolean ok = false;
		    	for(AviChunkInfo riffSub = riffCh.getNextEntry(); riffSub != null; riffSub = riffCh.getNextEntry()) {
		    		
		    		// look for the LIST/hdrl chunk
		    		if(riffSub.getKey().equals("LIST") && riffSub.getTitle().equals("hdrl")) {
		    			final AviChunk hdrChunk = riffSub.getChunk();
		    			try {
		    				for(AviChunkInfo hdrSub = hdrChunk.getNextEntry(); hdrSub != null; hdrSub = hdrChunk.getNextEntry()) {
		    					if(hdrSub.getKey().equals("LIST") && hdrSub.getTitle().equals("strl")) {
		    						// read from the LIST/strl chunk
		    						final AviChunk strChunk = hdrSub.getChunk();
		    						try {
		    							for(AviChunkInfo strSub = strChunk.getNextEntry(); strSub != null; strSub = strChunk.getNextEntry()) {
		    								if(strSub.getKey().equals("strh")) {
		    									// read the "strh" header
		    									final byte[] data = strSub.getData();
		    									// The strh payload starts with the stream type (e.g.
		    									// "vids") and then the handler code (e.g. "dvsd");
		    									// lowercasing lets "DVSD" match the map keys.
		    									encodingTypeMain = new String(data, 0, 4).toLowerCase();
		    									encodingTypeSpec = new String(data, 4, 4).toLowerCase();
		    									ok = true;
		    								}
		    								// The ok flag breaks out of all three loops, so only
		    								// the first stream header found counts.
		    								if(ok) break;
		    							}
		    						} finally {
		    							strChunk.close();
		    						}
		    					}
		    					if(ok) break;
		    				}
		    			} finally {
		    				hdrChunk.close();
		    			}
		    		}
		    		if(ok) break;
		    	}
		    	
		    	// Reached when no hdrl/strl/strh path exists in the file.
		    	if(ok == false) throw new CorruptAviException("AVI does not appear contain encoding details.");
    		} finally {
    			riffCh.close();
    		}
    	} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			throw new IOException(e.getMessage());
		}

    }
}
