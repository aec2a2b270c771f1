package com.raltatra.protocol;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * The one shared Jackson mapper for every JSON message, config file and HTTP body.
 */
public final class JsonCodec {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private JsonCodec() {}

    /** The shared ObjectMapper. */
    public static ObjectMapper mapper() {
        return MAPPER;
    }

    /** JSON bytes of the given value. */
    public static byte[] toBytes(Object value) throws IOException {
        return MAPPER.writeValueAsBytes(value);
    }

    /** Reads a value of the given type from {@code len} bytes of {@code data} starting at {@code off}. */
    public static <T> T fromBytes(byte[] data, int off, int len, Class<T> type) throws IOException {
        return MAPPER.readValue(data, off, len, type);
    }
}
