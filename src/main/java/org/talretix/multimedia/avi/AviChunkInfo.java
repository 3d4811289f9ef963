/*
 * Describes one child entry returned by AviChunk.getNextEntry: its key, declared size, optional
 * list title and the file offset of its header. getData reads the payload through the parent's
 * shared stream, while getChunk opens a fresh AviChunk at the stored offset.
 */
package org.talretix.multimedia.avi;

import java.io.IOException;
import java.net.URL;

/**
 * Summary information for AVI chunks. See the documentation for
 * {@link AviChunk} for more information.
 */
public class AviChunkInfo implements Cloneable {
	protected AviChunk parent;
	private URL url;
	private long offset;
	private String key;
	protected long size;
	private String title;
	
	protected AviChunkInfo(AviChunk parent, URL url, long offset, final String key, final long size, final String title) {
		this.parent = parent;
		this.url = url;
		this.offset = offset;
		this.key = key;
		this.size = size;
		this.title = title;
	}
	public byte[] getData() throws IOException {
		// Once the parent advances, its stream has moved past this payload, so only the current
		// entry may read data.
		if(parent.nextEntry == this) {
			return parent.getEntryData();
		}
		throw new IllegalStateException("getData() can only be called on the currently viewed AVI entry.");
	}
	public AviChunk getChunk() throws IOException {
		return new AviChunk(url, offset);
	}
	public long getSize() {
		return size;
	}
	public String getKey() {
		return key;
	}
	public String getTitle() {
		return title;
	}
	/**
	 * Shallow copy; AviChunk.clone then points parent at the new chunk.
	 */
	protected Object clone() throws CloneNotSupportedException {
		final AviChunkInfo copy = (AviChunkInfo) super.clone();
		copy.key = key;
		copy.offset = offset;
		copy.parent = parent;
		copy.size = size;
		copy.title = title;
		copy.url = url;
		return copy;
	}
}
