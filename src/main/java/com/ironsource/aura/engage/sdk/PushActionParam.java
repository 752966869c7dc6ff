/*
 * Value type for a named action parameter with a mandatory flag. Equality and hash code use the
 * name only, so ("appPackageName", true) equals ("appPackageName", false) and a set holds one
 * entry per name; the flag shows only in toString.
 */
package com.ironsource.aura.engage.sdk;

/**
 * Represents an action parameter sent by the Engage server.
 */
public class PushActionParam {
    private String name;
    private boolean mandatory;

    public PushActionParam(String name) {
        this(name, false);
    }

    public PushActionParam(String name, boolean mandatory) {
        this.name = name;
        this.mandatory = mandatory;
    }

    public String getName() {
        return name;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return obj != null
                && (obj instanceof PushActionParam)
                && ((PushActionParam) obj).getName().equals(name);
    }

    @Override
    public String toString() {
        return name + (mandatory ? " (mandatory)" : "");
    }
}
