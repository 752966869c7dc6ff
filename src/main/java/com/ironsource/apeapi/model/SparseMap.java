package com.ironsource.apeapi.model;

import android.util.SparseArray;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * An internal extension of Android's SparseArray
 * @param <E> the type of the items to be stored in the array.
 */

public class SparseMap<E> extends SparseArray<E> implements Serializable {

    // SparseArray is not Serializable, so its entries are written and read here.
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeInt(size());
        for (int i = 0; i < size(); i++) {
            out.writeInt(keyAt(i));
            out.writeObject(valueAt(i));
        }
    }

    @SuppressWarnings("unchecked")
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        for (int i = in.readInt(); i > 0; i--) {
            put(in.readInt(), (E) in.readObject());
        }
    }
}
