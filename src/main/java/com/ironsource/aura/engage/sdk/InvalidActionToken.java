/*
 * Unchecked exception with no message or fields of its own.
 */
package com.ironsource.aura.engage.sdk;

public class InvalidActionToken extends RuntimeException {
}
