/*
 * Extends the recording options contract with series settings (a priority, an episode limit, a
 * day-of-week mask, a repeat flag and a timeslot start and end) and adds the value types for the
 * first three. The limit is a real enum with separate conversions from a list position and from a
 * stored count. The day mask is a plain bit set read through per-day tests. The priority caches
 * every value it is asked for through fromInt, so each int requested there maps to one shared
 * object.
 */
package com.brivivik.whs.model.dvr.recordings;

import android.util.SparseArray;

public interface IDVRSeriesOptions extends IDVRRecordingOptions {

    /**
     * Bounds for the values handled by the timeslot getters and setters below. The interface
     * itself does not check them.
     */
    final static int TIMESLOT_START_MINIMUM  = 0;
    final static int TIMESLOT_END_MAXIMUM    = 1439;

    DVRSeriesPriorityOption getPriority();
    void setPriority(DVRSeriesPriorityOption seriesPriority);

    DVRSeriesLimitOption getLimit();
    void setLimit(DVRSeriesLimitOption limitOption);
    
    DVRSeriesDOWOption getDays();
    void setDays(DVRSeriesDOWOption days);
    
    boolean getRepeats();
    void setRepeats(boolean repeats);        
    
    int getTimeslotStart();
    void setTimeslotStart(int timeslotStart);
    
    int getTimeslotEnd();
    void setTimeslotEnd(int timeslotEnd);

    public enum DVRSeriesLimitOption {
        DVRSeriesLimitNone(0), DVRSeriesLimit1Episode(1), DVRSeriesLimit3Episodes(3), DVRSeriesLimit5Episodes(5), DVRSeriesLimit10Episodes(10), DVRSeriesLimit20Episodes(20);
        private final int _value;

        DVRSeriesLimitOption(int value) {
            this._value = value;
        }

        public int getValue() {
            return _value;
        }

        /**
         * Positions 0 to 5 follow ascending value order. An out-of-range position gives the
         * no-limit constant.
         */
        public static DVRSeriesLimitOption fromIndex(int index) {
            DVRSeriesLimitOption option;
            switch (index) {
                case 0: option = DVRSeriesLimitNone;          break;
                case 1: option = DVRSeriesLimit1Episode;      break;
                case 2: option = DVRSeriesLimit3Episodes;     break;
                case 3: option = DVRSeriesLimit5Episodes;     break;
                case 4: option = DVRSeriesLimit10Episodes;    break;
                case 5: option = DVRSeriesLimit20Episodes;    break;
                default: option = DVRSeriesLimitNone;         break;
            }
            return option;
        }

        /**
         * Converts a stored count, not a position. For example, 10 gives the ten-episode constant,
         * which toIndex maps to 4. Counts without a constant, such as 2 or 7, collapse to no
         * limit.
         */
        public static DVRSeriesLimitOption fromValue(int value) {
            DVRSeriesLimitOption option;
            switch (value) {
                case 0: option = DVRSeriesLimitNone;          break;
                case 1: option = DVRSeriesLimit1Episode;      break;
                case 3: option = DVRSeriesLimit3Episodes;     break;
                case 5: option = DVRSeriesLimit5Episodes;     break;
                case 10: option = DVRSeriesLimit10Episodes;    break;
                case 20: option = DVRSeriesLimit20Episodes;    break;
                default: option = DVRSeriesLimitNone;         break;
            }
            return option;
        }

        /**
         * Null returns 0, the no-limit position. Every constant has a case, so no non-null option
         * falls through with the default.
         */
        public static int toIndex(DVRSeriesLimitOption option) {
            int index = 0;
            if (option != null) {
                switch (option) {
                    case DVRSeriesLimitNone:         index = 0;    break;
                    case DVRSeriesLimit1Episode:     index = 1;    break;
                    case DVRSeriesLimit3Episodes:    index = 2;    break;
                    case DVRSeriesLimit5Episodes:    index = 3;    break;
                    case DVRSeriesLimit10Episodes:   index = 4;    break;
                    case DVRSeriesLimit20Episodes:   index = 5;    break;
                }
            }
            return index;
        }
    }

    /**
     * Seven-bit day mask with Saturday in the lowest bit and Sunday in bit 6; for example,
     * 0b00100001 selects Monday and Saturday. The public constructor accepts any int, and every
     * has method ignores bits above bit 6.
     */
    public static class DVRSeriesDOWOption {
        public int getValue() {
            return _value;
        }

        private int _value;

        public DVRSeriesDOWOption(int value) {
            this._value = value;
        }

        /**
         * All seven day bits set, which is the value 127.
         */
        public static final DVRSeriesDOWOption DVRSeriesDOWAll = new DVRSeriesDOWOption(0b01111111);

        /**
         * Each test masks a single positive bit, so the result is either 0 or the mask itself, and
         * a negative _value still reads correctly.
         */
        public boolean hasSaturday()           { return ((_value & 0b00000001) > 0); }
        public boolean hasFriday()             { return ((_value & 0b00000010) > 0); }
        public boolean hasThursday()           { return ((_value & 0b00000100) > 0); }
        public boolean hasWednesday()          { return ((_value & 0b00001000) > 0); }
        public boolean hasTuesday()            { return ((_value & 0b00010000) > 0); }
        public boolean hasMonday()             { return ((_value & 0b00100000) > 0); }
        public boolean hasSunday()             { return ((_value & 0b01000000) > 0); }

    }

    public static class DVRSeriesPriorityOption {

        public int getValue() {
            return _value;
        }

        private final int _value;

        private static final SparseArray<DVRSeriesPriorityOption> objectStore = new SparseArray<>();

        /**
         * Built directly rather than through fromInt, so it is not in objectStore. A call to
         * fromInt(-1) creates and stores a different object with the same value.
         */
        public static final DVRSeriesPriorityOption DVRSeriesPriorityUndefined = new DVRSeriesPriorityOption(-1);

        private DVRSeriesPriorityOption(int value)
        {
            this._value = value;
        }

        /**
         * Returns the cached object for a value, creating and storing it on the first request. For
         * example, two calls with 4 return the same instance, unlike the recording option classes,
         * which never cache unlisted values.
         */
        public static DVRSeriesPriorityOption fromInt(int value)
        {
            DVRSeriesPriorityOption result = objectStore.get(value);

            if (result == null) {
                result = new DVRSeriesPriorityOption(value);
                objectStore.put(value, result);
            }

            return result;
        }
    }

}
