package com.ironsource.aura.sdk.feature.delivery.apk.security.eddsa.spec;

import com.ironsource.aura.sdk.feature.delivery.apk.security.eddsa.math.Curve;
import com.ironsource.aura.sdk.feature.delivery.apk.security.eddsa.math.GroupElement;
import com.ironsource.aura.sdk.feature.delivery.apk.security.eddsa.math.ScalarOps;

/**
 * An EdDSA Parameter Specification with a specified name.
 */
public class EdDSANamedCurveSpec extends EdDSAParameterSpec {

    private final String name;

    /**
     * Only the name is kept here. The curve, hash algorithm, scalar ops and base point are passed
     * to the parent spec.
     */
    public EdDSANamedCurveSpec(String name, Curve curve, String hashAlgo, ScalarOps sc, GroupElement B) {
        super(curve, hashAlgo, sc, B);
        this.name = name;
    }

    /**
     * Return the name of this parameter set / curve.
     *
     * @return The name, as a String.
     */
    public String getName() {
        return name;
    }
}
