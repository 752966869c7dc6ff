/*
 * Logging callback interface with five methods, each taking one message string.
 */
package com.ironsource.aura.engage.sdk;

public interface AuraEngageLogger {
    void d(String message);
    void e(String message);
    void i(String message);
    void v(String message);
    void w(String message);
}
