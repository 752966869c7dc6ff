/*
 * Holds a context, a Handler and an empty list of integer ids given at construction; no methods
 * use them.
 */
package com.ironsource.apeapi.api;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

public class ViewabilityTracker {
	private Context context;
    private Handler handler;
    private List<Integer> ids;

    ViewabilityTracker(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        this.ids = new ArrayList<Integer>();
    }
}
