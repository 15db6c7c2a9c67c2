package com.obdelio.util;

/**
 * Base64 encoding (RFC 4648) of bytes.
 */
public final class Base64 {
    private Base64() {}

    public static final String encode(byte[] bytes) {
        return java.util.Base64.getEncoder().encodeToString(bytes);
    }

    /**
     * @return the decoded bytes, or null if {@code s} is not Base64.
     */
    public static final byte[] decode(String s) {
        try {
            return java.util.Base64.getDecoder().decode(s);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
