/*
 * Base for push actions built from a decoded PushAction payload. The constructor checks the
 * payload's parameter keys against the subclass's getSupportedParams list and throws if they do
 * not fit. Subclasses supply that list and the checkPreconditions, performAction and release
 * steps. getActionToken returns the payload encoded as a token string.
 */
package com.ironsource.aura.engage.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public abstract class AbstractPushMessageAction {

    final Context context;
    final PushAction payload;
    String actionToken;

    static final List<PushActionParam> allParams = new ArrayList<>();

    /**
     * getSupportedParams runs here, inside the base constructor and before any subclass field
     * initializers, so overrides must not rely on subclass instance fields.
     */
    AbstractPushMessageAction(Context context, PushAction payload) throws PushMessageActionException {
        this.context = context;
        this.payload = payload;
        validateParams();
    }

    private List<PushActionParam> parseParams() {
        Set<String> keys = payload.getActionParams().keySet();

        List<PushActionParam> params = new ArrayList<>(keys.size());
        for (String key : keys) {
            params.add(new PushActionParam(key));
        }
        return params;
    }

    /**
     * Unsupported keys are checked before missing mandatory ones. With payload keys {a, b} and
     * supported {a mandatory, c}, b fails first; with keys {c}, a is reported missing. Matching
     * goes through contains, so it uses PushActionParam's equals.
     */
    private void validateParams() throws PushMessageParameterParsingException {
        List<PushActionParam> params = parseParams();
        List<PushActionParam> supportedParams = getSupportedParams();

        for (PushActionParam param : params) {
            if (!supportedParams.contains(param)) {
                throw new PushMessageParameterParsingException(this.getClass().getSimpleName() + " - unsupported action parameter: " + param);
            }
        }

        for (PushActionParam param : supportedParams) {
            if (param.isMandatory() && !params.contains(param)) {
                throw new PushMessageParameterParsingException("Mandatory param is missing: " + param);
            }
        }
    }

    PushAction getPayload() {
        return payload;
    }

    boolean isRepeatable() {
        return false;
    }

    /**
     * Encoded on the first call and kept in actionToken; later calls return that same string.
     */
    public String getActionToken() {
        if (actionToken == null) {
            actionToken = Utils.encodeToken(payload);
        }
        return actionToken;
    }

    abstract void performAction() throws PushMessageActionException;

    abstract List<PushActionParam> getSupportedParams();

    abstract void release();

    abstract void checkPreconditions() throws PushMessageActionException;
}
