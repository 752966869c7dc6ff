/*
 * PushMessageActionException subtype with a message constructor and a message-plus-cause
 * constructor, both passing straight to the superclass.
 */
package com.ironsource.aura.engage.sdk;

public class PushMessageParameterParsingException extends PushMessageActionException {


    public PushMessageParameterParsingException(String message) {
        super(message);
    }

    public PushMessageParameterParsingException(String message,
            Throwable cause) {
        super(message, cause);
    }


}
