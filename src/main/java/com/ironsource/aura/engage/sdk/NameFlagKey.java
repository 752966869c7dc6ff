/*
 * Holds a string name and a boolean flag in final fields, with value-based equals and hashCode so
 * that instances work as keys in hash maps and sets.
 */
package com.ironsource.aura.engage.sdk;

/**
 * Key made of a name and a flag.
 */
class NameFlagKey {
    final String name;
    final boolean flag;

    NameFlagKey(String name, boolean flag) {
        this.name = name;
        this.flag = flag;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        NameFlagKey that = (NameFlagKey) o;

        if (flag != that.flag) return false;
        return name != null ? name.equals(that.name) : that.name == null;

    }

    @Override
    public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        // Example: name "a" (hash 97) with flag true gives 31 * 97 + 1 = 3008, and with flag false
        // gives 3007.
        result = 31 * result + (flag ? 1 : 0);
        return result;
    }
}
