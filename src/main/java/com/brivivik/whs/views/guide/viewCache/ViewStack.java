/*
 * Caches View objects for reuse under string keys. Each key gets its own last-in, first-out deque,
 * created on the first push for that key.
 */
package com.brivivik.whs.views.guide.viewCache;

import android.view.View;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;

/**
 * This is a generic view stack that keeps a different stack for each key used.
 */
public class ViewStack {
    private HashMap<String, Deque<View>> mStackMap = new HashMap<String, Deque<View>>();

    public void pushView(String type, View v) {
        Deque<View> stack = mStackMap.get(type);
        if (stack == null) {
            stack = new ArrayDeque<View>();
            mStackMap.put(type, stack);
        }
        stack.push(v);
    }

    /**
     * Returns null both for a key that was never pushed and for a key whose deque is empty, so
     * callers cannot tell the two cases apart.
     */
    public View popView(String type) {
        Deque<View> stack = mStackMap.get(type);
        if (stack != null) {
            if (!stack.isEmpty()) {
                return stack.pop();
            }
        }
        return null;
    }

    /**
     * Empties every deque and then removes all keys, so later pushes start with new deques.
     */
    public void clear() {
        for (Deque<View> stack : mStackMap.values()) {
            stack.clear();
        }
        mStackMap.clear();
    }
}
