package com.itextpdf.licensekey.kinesis;

import java.nio.ByteBuffer;

/**
 * This class is the shared buffer to create Kinesis Records.
 * In order to create a record, a host must wrap the data
 * using {@code KinesisRecordDataBuffer#wrap}
 * and provide a {@code PutRecordRequest#Data}
 * using {@code KinesisRecordDataBuffer#toRecordData} method.
 *
 * Not synchronized itself; callers sharing an instance must synchronize on it.
 *
 * Used to save memory and avoid creations of too many byte arrays.
 */
public class KinesisRecordDataBuffer {
    private final ByteBuffer buffer; // must be the one and only

    /**
     * Creates the {@code KinesisRecordDataBuffer} instance.
     * Defines the byteBuffer capacity, which is the limit
     * for the size of data to be sent in one chunk.
     */
    public KinesisRecordDataBuffer(int capacity) {
        this.buffer = ByteBuffer.allocate(capacity);
    }

    /**
     * Wraps bytes in to the inner implementation
     * that can be used as a record's data.
     *
     * Makes data accessible by the {@code KinesisRecordDataBuffer#toRecordData} method.
     * @param data the data to wrap
     * @return the buffer to continue working with
     */
    public KinesisRecordDataBuffer wrap(byte[] data) {
        // clear gives position 0 and limit capacity; mark saves 0; put advances position by
        // data.length.
        buffer.clear();
        buffer.mark();
        buffer.put(data);
        // Back to position 0, with the limit at the data end: e.g. capacity 1024 and 10 bytes
        // leave exactly bytes 0–9 readable.
        buffer.reset();
        buffer.limit(data.length);
        return this;
    }

    /**
     * Returns the underlying buffer holding the last wrapped data.
     * @return the inner {@link ByteBuffer}
     */
    public ByteBuffer toRecordData() {
        // Returns the live buffer, not a copy; it must be consumed before the next wrap.
        return buffer;
    }
}
