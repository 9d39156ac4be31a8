/*
 * Holds ShowingView objects for reuse in last-in, first-out order; popView returns null rather
 * than throwing when nothing is stored.
 */
package com.brivivik.whs.views.guide.viewCache;

import com.brivivik.whs.views.guide.grid.ShowingView;

import java.util.ArrayDeque;
import java.util.Deque;

public class ProgramViewStack {
    private Deque<ShowingView> stack = new ArrayDeque<>();

    public void pushView(ShowingView v) {
        stack.push(v);
    }

    public ShowingView popView() {
        if (!stack.isEmpty()) {
            return stack.pop();
        }
        return null;
    }

    public void clear() {
        stack.clear();
    }
}
