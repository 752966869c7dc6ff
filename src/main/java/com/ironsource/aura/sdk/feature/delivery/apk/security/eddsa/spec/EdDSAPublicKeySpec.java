package com.ironsource.aura.sdk.feature.delivery.apk.security.eddsa.spec;

import com.ironsource.aura.sdk.feature.delivery.apk.security.eddsa.math.GroupElement;

import java.security.spec.KeySpec;

/**
 * An EdDSA Public Key Specification.
 * <p>
 * A public key consists of an element of the group.
 * <p>
 * The public key stores the decoded form and the precomputed
 * negative internally.
 */
public class EdDSAPublicKeySpec implements KeySpec {

    private final GroupElement publicKey;
    private final GroupElement negativePublicKey;
    private final EdDSAParameterSpec params;

    /**
     * Create a public key from its encoded form.
     *
     * @param pk     The encoded point on the curve representing the public key.
     * @param spec   Parameter specification of this key.
     */
    public EdDSAPublicKeySpec(byte[] pk, EdDSAParameterSpec spec) {
        // The encoded key must be exactly getb()/8 bytes; for b = 256 that is 32. Any other length
        // throws before any decoding.
        if (pk.length != spec.getCurve().getField().getb() / 8)
            throw new IllegalArgumentException("public-key length is wrong");
        publicKey = new GroupElement(spec.getCurve(), pk);
        // The negated key is computed and precomputed once at construction, so every later
        // getNegativeA call returns that same instance.
        negativePublicKey = publicKey.negate();
        negativePublicKey.precompute(false);
        this.params = spec;
    }

    public GroupElement getA() {
        return publicKey;
    }

    public GroupElement getNegativeA() {
        return negativePublicKey;
    }

    public EdDSAParameterSpec getParams() {
        return params;
    }
}
