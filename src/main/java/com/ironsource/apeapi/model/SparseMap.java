package com.ironsource.apeapi.model;

import android.util.SparseArray;

import java.io.Serializable;

/**
 * An internal extension of Android's SparseArray
 * @param <E> the type of the items to be stored in the array.
 */

public class SparseMap<E> extends SparseArray<E> implements Serializable {

}
