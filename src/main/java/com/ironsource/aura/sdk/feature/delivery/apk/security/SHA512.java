/*
 * Computes a SHA-512 digest of a file, a byte array, or chunks fed in through add, and returns the
 * hash when generateHash is called.
 */
package com.ironsource.aura.sdk.feature.delivery.apk.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SHA512 {

    /**
     * Accumulates every added chunk until generateHash, which also resets it for reuse.
     */
    MessageDigest digest;

    public SHA512() {
        try {
            this.digest = MessageDigest.getInstance("SHA-512");
        } catch (NoSuchAlgorithmException e) {
            // The checked exception is wrapped as unchecked, so the constructors need not declare
            // it.
            throw new RuntimeException(e);
        }
    }

    public SHA512(String file) throws IOException {
        this();
        updateFromFile(new File(file));
    }

    public SHA512(File file) throws IOException {
        this();
        updateFromFile(file);
    }

    public SHA512(byte[] bytes) {
        this();
        add(bytes, bytes.length);
    }

    public SHA512 add(final byte[] bytes, final int numOfBytes) {
        digest.update(bytes, 0, numOfBytes);
        return this;
    }

    public byte[] generateHash() {
        return digest.digest();
    }

    private void updateFromFile(File file) throws IOException {
        try (FileInputStream fis = new FileInputStream(file)) {
            byte[] buffer = new byte[32768];
            int bytesRead;
            while ((bytesRead = fis.read(buffer)) != -1) {
                // Only bytesRead bytes are hashed, so a short final read does not include stale
                // buffer bytes.
                add(buffer, bytesRead);
            }
        }
    }

}
