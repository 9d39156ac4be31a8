/*
 * Keeps the first visible position of each list, keyed by view ID, in a SparseArray. Its State
 * entries are Parcelable, so the whole array can be stored in a Bundle and restored.
 */
package com.brivivik.whs.views.guide.stacked;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

public class StackedListViewState {

    private SparseArray<State> _listViewState = new SparseArray<State>();


    public StackedListViewState() {
    }

    /**
     * Writes and reads only the single int, so a parcel round trip restores it.
     */
    public static class State implements Parcelable {

        private int _firstVisiblePosition;

        public int getFirstVisiblePosition() {
            return _firstVisiblePosition;
        }

        public void setFirstVisiblePosition(int firstVisiblePosition) {
            this._firstVisiblePosition = firstVisiblePosition;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeInt(_firstVisiblePosition);
        }

        public State() {
        }

        private State(Parcel parcel) {
            _firstVisiblePosition = parcel.readInt();
        }

        public static final Creator<State> CREATOR = new Creator<State>() {
            public State createFromParcel(Parcel source) {
                return new State(source);
            }

            public State[] newArray(int size) {
                return new State[size];
            }
        };

    }

    public void putFirstVisiblePosition(int viewId, int firstVisiblePosition) {
        State state = _listViewState.get(viewId);
        if (state == null) {
            state = new State();
            _listViewState.put(viewId, state);
        }
        state.setFirstVisiblePosition(firstVisiblePosition);
    }

    /**
     * Unknown view IDs read as position 0.
     */
    public int getFirstVisiblePosition(int viewId) {
        State state = _listViewState.get(viewId);
        return (state == null) ? 0 : state.getFirstVisiblePosition();
    }

    public void clear() {
        _listViewState.clear();
    }

    /**
     * Copies the mapping into a new array but shares the State objects, so a later
     * putFirstVisiblePosition for an existing ID changes the returned entry too.
     */
    public SparseArray<State> getFirstVisiblePositions() {
        SparseArray<State> listViewState = new SparseArray<State>();
        for (int i = 0; i < _listViewState.size(); i++) {
            listViewState.put(_listViewState.keyAt(i), _listViewState.valueAt(i));
        }

        return listViewState;
    }

    /**
     * Merges: given IDs overwrite existing entries and take the given State objects, and other IDs
     * remain.
     */
    public void putFirstVisiblePositions(SparseArray<State> listViewState) {
        for (int i = 0; i < listViewState.size(); i++) {
            _listViewState.put(listViewState.keyAt(i), listViewState.valueAt(i));
        }
    }
}
