package com.melnera.sketcher.client;

import java.io.DataOutput;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream for PackBits compressed data. This class will compress data
 * using the PackBits algorithm.
 */
public final class PackBitsOutputStream extends OutputStream {

    private DataOutput out;
    /**
     * Ring buffer of 2048 entries. The indices only grow and are masked with 2047, so writeIndex -
     * readIndex is the fill level.
     */
    private int[] buffer;
    private int writeIndex;
    private int readIndex;
    private int markIndex;
    /**
     * Holds one encode pass. Each group emitted takes at most twice the input bytes it consumes,
     * so 4096 covers a full buffer of 2048.
     */
    private byte[] encoded;
    private int encodedLength;

    /**
     * Creates a new compressed output stream that writes the compressed data
     * to the specified output stream.
     *
     * @param out the output stream to write compressed data to
     */
    public PackBitsOutputStream(DataOutput out) {
        this.out = out;

        // Input buffer for uncompressed bytes, and an output buffer of twice
        // its size for encoded bytes.
        buffer = new int[2048];
        writeIndex = 0;
        readIndex = 0;
        markIndex = 0;
        encoded = new byte[4096];
        encodedLength = 0;
    }

    /**
     * Compresses all the bytes previously written to this stream.
     *
     * @throws IOException  if an I/O error occurs
     */
    @Override
    public final void flush() throws IOException {
        encode();
    }

    /**
     * Compresses any data still in the buffer. The underlying output is not
     * closed.
     *
     * @throws IOException  if an I/O error occurs
     */
    @Override
    public final void close() throws IOException {
        encode();
    }

    /**
     * Writes one byte to the compressed output stream. The byte to be written
     * is contained in the 8 low bits of the integer b.
     *
     * @param b the byte to be written
     *
     * @throws IOException  if an I/O error occurs
     */
    @Override
    public final void write(int b) throws IOException {
        // Stored as given, without masking. encode compares entries as ints, and only emit reduces
        // them to a byte.
        buffer[writeIndex++ & 2047] = b;
        // Encoding as soon as the buffer is full keeps the next write from overwriting unread
        // entries.
        if (writeIndex - readIndex == buffer.length) {
            encode();
        }
    }

    /**
     * Writes bytes to the output stream. The number of bytes written is
     * given by the length of the <b>bytes</b> array.
     *
     * @param bytes the bytes to be written
     *
     * @throws IOException  if an I/O error occurs
     */
    @Override
    public final void write(byte[] bytes) throws IOException {
        for (int i=0; i < bytes.length; i++) {
            // Bytes are stored sign-extended, for example 0xC8 as -56.
            buffer[writeIndex++ & 2047] = bytes[i];
            if (writeIndex - readIndex == buffer.length) {
                encode();
            }
        }
    }

    /**
     * Writes the specified number of bytes starting from the specified
     * starting point to the output stream.
     *
     * @param bytes the bytes to be written
     * @param off   the starting point
     * @param len   the number of bytes to write
     *
     * @throws IOException  if an I/O error occurs
     */
    @Override
    public final void write(byte[] bytes, int off, int len) throws IOException {
        for (int i=off; i < off + len; i++) {
            buffer[writeIndex++ & 2047] = bytes[i];
            if (writeIndex - readIndex == buffer.length) {
                encode();
            }
        }
    }

    /**
     * Appends the specified byte to the encoded output buffer.
     */
    private void emit(int b) {
        encoded[encodedLength++] = (byte) b;
    }

    /**
     * Compresses the bytes stored in the buffer. Repeated runs of three or
     * more are written as two bytes; the number to repeat (two's complement
     * value), followed by the value to repeat. For other data, the number of
     * bytes in the run minus one is written, followed by the data.
     */
    private void encode() throws IOException {
        // Each pass drains the whole buffer and writes the result with a single out.write. An
        // empty buffer writes zero bytes.
        encodedLength = 0;

        while (available() > 0) {
            final int b1 = next();

            // Count number of consecutive matching bytes.
            int matchCount = 1;
            // At most 128 repeats per group, the largest count a repeat header can express.
            while (available() > 0 && peek() == b1 && matchCount < 128) {
                matchCount++;
                readIndex++;
            }

            // matchCount includes b1 itself. One byte starts a literal run, two become a two-byte
            // literal, and three or more become a repeat with header 1 - matchCount. Example: 5
            // equal bytes give header -4 followed by the byte.
            if (matchCount == 1) {
                // No consecutive matches; start a literal data run.
                markIndex = readIndex;
                int count = 0;
                int n1 = next();
                // Count bytes that differ from the byte following them.
                while (available() > 0 && peek() != n1 && count < 127) {
                    n1 = next();
                    count++;
                }
                // Include the last byte of the buffer in the literal run.
                if (available() == 0 && count < 127) {
                    count++;
                }
                if (count == 0) {
                    // Single byte; encode as a one-byte literal run.
                    rewind();
                    // Header 0 means exactly one literal byte follows.
                    emit(0);
                    emit(b1);
                } else {
                    // Encode literal run.
                    rewind();
                    // A literal header of count means count + 1 bytes follow (b1 plus count more),
                    // so the 127 limit caps a run at 128 bytes.
                    emit(count);
                    emit(b1);
                    for (int i=0; i<count; i++) {
                        emit(next());
                    }
                }
            } else if (matchCount == 2) {
                // Double repeat.
                emit(1);
                emit(b1);
                emit(b1);
            } else {
                // Repeat of 3 or more bytes.
                emit(1 - matchCount);
                emit(b1);
            }
        }

        // Write compressed bytes to underlying stream.
        out.write(encoded, 0, encodedLength);
    }

    /**
     * Returns number of bytes available for compression.
     */
    private int available() {
        return writeIndex - readIndex;
    }

    /**
     * Returns the next byte in the buffer but does not modify the read index.
     */
    private int peek() {
        return buffer[readIndex & 2047];
    }

    /**
     * Returns the next byte in the buffer and updates the read index.
     */
    private int next() {
        return buffer[readIndex++ & 2047];
    }

    /**
     * Restores read index to the last mark.
     */
    private void rewind() {
        readIndex = markIndex;
    }
}
