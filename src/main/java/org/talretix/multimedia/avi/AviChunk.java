package org.talretix.multimedia.avi;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A chunk of AVI data. This might be the RIFF data from the file, for instance.
 * In AVI files, everything is a chunk, including the majority of the main RIFF
 * section and the file itself.
 *
 * <p>A chunk consists of a four-character code representing the chunk type (or
 * RIFF if the top-level chunk is being requested) and an uint32-sized little
 * endian field specifying the size of this chunk. The headers of a chunk is 8
 * bytes in size.</p>
 *
 * <p>Each chunk opens its own input stream on the file and keeps it open until
 * {@link #close()} is called.</p>
 */
public class AviChunk implements Cloneable {
		
	// number of streams currently open
	private static int counter = 0;
	
	/**
	 * The list of valid chunk types which have at least one child entry.
	 */
	public static final String COMPOSITE_CHUNKS[] = {
		"RIFF",
		"AVI ",
		"LIST"
	};
	
	private URL url;
	
	// stream for the AVI file
	private InputStream aviStream;
	
	/**
	 * File position of this chunk's header; a clone reopens its stream here.
	 */
	private long offset;
	
	// how many bytes were read since the stream was fully opened
	private long bytesRead;
	
	// chunk type
	private String key;
	
	// amount of bytes in this chunk (excluding the initial 8-byte header)
	private int size;

	// the chunk sub-type, if the current chunk (myself) is of a type that has
	// other child chunks
	private String title;

	// is the current chunk of a type that has other child chunks?
	private boolean isComposite;

	// next entry of this list (null if none)
	protected AviChunkInfo nextEntry;

	// how many bytes of the next entry have we consumed?
	private int nextEntryConsumed;
	
	/**
	 * Constructor This initialises all fields and opens the stream for use.
	 *
	 * @param url The location of the AVI file
	 * @param offset The position of this chunk in the file
	 * @throws IOException thrown by the underlying stream
	 */
	protected AviChunk(URL url, long offset) throws IOException {
		load(url, offset);
	}
	
	/**
	 * Opens a fresh stream, skips to offset and reads the 8-byte header. For RIFF, "AVI " and LIST
	 * it also reads the 4-byte sub-type. bytesRead counts from the start of the file, so a LIST
	 * loaded at offset 12 leaves it at 24.
	 */
	private void load(URL url, long offset) throws IOException {
		this.offset = offset;
		this.url = url;
		
		bytesRead = 0;

		aviStream = url.openStream();
		
		counter++;
		
		long skipped = 0; 
		// skip may return less than requested, so it repeats until offset is reached or nothing
		// more is skipped.
		while(offset > skipped) {
			final long n = aviStream.skip(offset - skipped);
			if(n <= 0) break; // end of file
			skipped += n;
		}
		
		bytesRead += offset;
		
		final byte[] data = new byte[4];
		bytesRead += aviStream.read(data);
		key = new String(data);
		
		// read and convert to a four-byte, little-endian integer, the size
		// of this chunk
		bytesRead += aviStream.read(data);
		final ByteBuffer bb = ByteBuffer.wrap(data);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		// Example: bytes 10 00 00 00 give 16.
		size = bb.getInt();
		
		final int len = COMPOSITE_CHUNKS.length;
		for(int i = 0; i < len; i++) {
			if(key.equals(COMPOSITE_CHUNKS[i])) {
				isComposite = true;
			}
		}
		
		// Find the chunk type if this chunk contains child chunks
		if(isComposite) {
			bytesRead += aviStream.read(data);
			title = new String(data);
		}
	}

	/**
	 * The size of this section, as declared by the chunk header.
	 *
	 * @return The size of this chunk in bytes
	 */
	public int getSize() {
		return size;
	}

	/**
	 * The type of this chunk. If this is a top-level chunk, then this value
	 * will always return "RIFF".
	 *
	 * @return The key for this chunk.
	 */
	public String getKey() {
		return key;
	}

	/**
	 * The title of this chunk, if it is one of the types of chunks that
	 * contain a sub-type (hence "RIFF", "AVI " and "LIST" chunks only).
	 * Returns NULL if this chunk does not have a sub-type.
	 *
	 * @return The chunk's sub-type, if applicable
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * The next AVI entry for this chunk, skipping whatever is left of the
	 * previous entry. Returns null if no further entry could be read.
	 *
	 * @return The next AVI entry for this chunk.
	 */
	public AviChunkInfo getNextEntry() {
		final byte[] key = new byte[4];
		final byte[] title = new byte[4];
		final byte[] length = new byte[4];
		
		try {
			if(nextEntry != null) {
				// an odd-sized entry is followed by a pad byte
				final long mustSkip = (nextEntry.size + (nextEntry.size & 1) - nextEntryConsumed);
				// Example: size 13 with the 4 title bytes already read skips 13 + 1 - 4 = 10
				// bytes.
				long skipped = 0;
				while(mustSkip > skipped) {
					final long n = aviStream.skip(mustSkip - skipped);
					if(n <= 0) break; // end of file
					skipped += n;
				}
				// Advances by the full padded size whatever was consumed, so bytesRead stays on an
				// entry boundary.
				bytesRead += nextEntry.size + (nextEntry.size & 1);
			}
			
			// bytesRead counts from the start of the file, so this is the file position of the new
			// entry's header.
			final long preBytesRead = bytesRead;
			
			nextEntryConsumed = 0;

			final long count = aviStream.read(key);
			// An empty read or -1 at end of stream ends the listing with null; an IOException also
			// gives null.
			if(count > 0) {
				bytesRead += count;
								
				final String nextEntryKey = new String(key);
				
				bytesRead += aviStream.read(length);

				final ByteBuffer bb = ByteBuffer.wrap(length);
				bb.order(ByteOrder.LITTLE_ENDIAN);
				final long nextEntrySize = bb.getInt();
				boolean isNextEntryComposite = false;
				
				// Check if the entry is of a title-bearing type
				final int len = COMPOSITE_CHUNKS.length;
				for(int i = 0; i < len; i++) {
					if(nextEntryKey.equals(COMPOSITE_CHUNKS[i])) {
						isNextEntryComposite = true;
					}
				}

				String nextEntryTitle = null;
				if(isNextEntryComposite) {
					// The title bytes lie inside the entry's size, so they count as consumed
					// rather than toward bytesRead.
					nextEntryConsumed += aviStream.read(title);
					nextEntryTitle = new String(title);
				}

				nextEntry = new AviChunkInfo(this, url, preBytesRead, nextEntryKey, nextEntrySize, nextEntryTitle);
				return nextEntry;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return null;
	}

	/**
	 * Reads the rest of the current entry; if the stream ends early the tail of the array stays
	 * zero. Counting what was read lets the next getNextEntry skip only the remainder.
	 */
	protected byte[] getEntryData() throws IOException {

		// the title of a list entry has already been consumed
		final byte[] data = new byte[(int) (nextEntry.size - nextEntryConsumed)];
		// the stream may return fewer bytes than requested, so keep reading
		int total = 0;
		while(total < data.length) {
			final int count = aviStream.read(data, total, data.length - total);
			if(count < 0) break;
			total += count;
		}
		nextEntryConsumed += total;
		return data;
	}
	
	/**
	 * The copy gets its own stream at the same position: load replaces the stream shared by
	 * super.clone, then the copy skips forward. Example: RIFF at 0 loads to 12, and with bytesRead
	 * 100 and 4 consumed it skips 92 to reach 104.
	 */
	public Object clone() throws CloneNotSupportedException {
		final AviChunk copy = (AviChunk) super.clone();
		try {
			copy.load(url, offset);
			final long mustSkip = (bytesRead + nextEntryConsumed - copy.bytesRead);
			long skipped = 0;
			while(mustSkip > skipped) {
				final long n = copy.aviStream.skip(mustSkip - skipped);
				if(n <= 0) break; // end of file
				skipped += n;
			}
			copy.bytesRead = bytesRead;
		} catch(IOException e) {
			e.printStackTrace();
			throw new CloneNotSupportedException("Failed to open a copy of the stream.");
		}
		if(nextEntry == null) copy.nextEntry = null;
		else {
			copy.nextEntry = (AviChunkInfo) nextEntry.clone();
			// Points the copied entry at the copy so its data comes from the copy's stream.
			copy.nextEntry.parent = copy;
		}
		copy.nextEntryConsumed = nextEntryConsumed;
		return copy;
	}
	
	public void close() throws IOException {
		aviStream.close(); 
		counter--;
	}
	
}
