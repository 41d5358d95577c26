package com.ellefen.cassandrautil;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Byte cache in blocks of a fixed size, filled from a stream at an offset and read back from
 * any offset below what was loaded.
 */
public class StreamCache {

    /**
     * Blocks are only added, never removed, until clear(true).
     */
    private final ArrayList<byte[]> blocks;
    private final int blockSize;
    /**
     * Highest offset loaded so far. Reads stop here.
     */
    private long size;

    public StreamCache(int blockCount, int blockSize) {
        // blockCount only sizes the list; blocks are allocated on demand.
        this.blocks = new ArrayList<byte[]>(blockCount);
        this.blockSize = blockSize;
    }

    /**
     * Reads exactly len bytes from in into the cache at offset; returns len.
     */
    public int load(long offset, InputStream in, int len) throws IOException {
        long pos = offset;
        long end = offset + len;
        // A read may return fewer bytes than asked, so this loops. With blockSize 4096, offset
        // 4000 and len 200, the first step fills 96 bytes of block 0 and the next fills 104 bytes
        // at the start of block 1.
        while (pos < end) {
            int block = (int) (pos / blockSize);
            // Loading past the current end adds zero-filled blocks, and any gap below the offset
            // reads back as zeros.
            while (blocks.size() <= block) {
                blocks.add(new byte[blockSize]);
            }
            int at = (int) (pos % blockSize);
            int n = in.read(blocks.get(block), at, (int) Math.min(blockSize - at, end - pos));
            if (n < 0) {
                throw new EOFException("Connection reset");
            }
            pos += n;
        }
        // Loading below the end never shrinks the cache.
        size = Math.max(size, end);
        return len;
    }

    /**
     * Copies up to len cached bytes from offset; returns the count, or -1 past the end.
     */
    public int read(long offset, byte[] buf, int off, int len) throws UtilException {
        // Offsets at or past the loaded size give -1, like end of stream.
        if (offset >= size) {
            return -1;
        }
        // May return fewer than len bytes near the end.
        int count = (int) Math.min(len, size - offset);
        for (int done = 0; done < count; ) {
            long pos = offset + done;
            int at = (int) (pos % blockSize);
            int n = Math.min(count - done, blockSize - at);
            System.arraycopy(blocks.get((int) (pos / blockSize)), at, buf, off + done, n);
            done += n;
        }
        return count;
    }

    /**
     * Empties the cache; release also gives the blocks back.
     */
    public void clear(boolean release) throws UtilException {
        // Without release the blocks are kept for reuse; their old bytes stay but lie beyond size.
        size = 0;
        if (release) {
            blocks.clear();
        }
    }
}
