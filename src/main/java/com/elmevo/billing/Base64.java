/*
 * Encodes bytes as single-line URL-safe Base64 with java.util.Base64, dropping the trailing '='
 * padding unless doPadding is true.
 */
package com.elmevo.billing;

/**
 * Web-safe Base64 (RFC 4648 "base64url"), without line breaks.
 */
public class Base64 {
    public static String encodeWebSafe(byte[] source, boolean doPadding) {
        java.util.Base64.Encoder encoder = java.util.Base64.getUrlEncoder();
        return (doPadding ? encoder : encoder.withoutPadding()).encodeToString(source);
    }
}
