/*
 * Declares the recording options contract (a start offset, a stop offset and a keep setting, plus
 * comparison, copying, reconciliation and writing to a Configuration) and the three value classes
 * that hold those settings. Each value class wraps one int, builds a fixed set of shared
 * constants, and registers them by value in a SparseArray during class initialization. fromInt
 * turns a stored int back into a shared constant, or into a fresh unregistered object when the
 * value is not listed. fromIndex and toIndex translate between the constants and their zero-based
 * positions in a fixed list. Because unlisted values produce new objects, options should be
 * compared by getValue rather than by reference.
 */
package com.brivivik.whs.model.dvr.recordings;

import android.util.SparseArray;

import com.brivivik.whs.util.configuration.Configuration;

/**
 * The setters take the value classes below rather than raw ints, and their constructors are
 * private, so a stored int has to pass through fromInt or fromIndex before it can be set.
 */
public interface IDVRRecordingOptions {

    boolean isEqualToOptions(IDVRRecordingOptions options);
    void copyFromOptions(IDVRRecordingOptions options);
    /**
     * The declaration fixes no rule for how the backup and the update combine with the receiver;
     * each implementation defines that merge.
     */
    void reconcileWithBackupAndUpdate(IDVRRecordingOptions backup, IDVRRecordingOptions update);
    void writeToConfiguration(Configuration config);

    DVRRecordingStartOption getStartOffset();
    void setStartOffset(DVRRecordingStartOption startOffset);

    DVRRecordingStopOption getStopOffset();
    void setStopOffset(DVRRecordingStopOption stopOption);

    DVRRecordingKeepOption getKeep();
    void setKeep(DVRRecordingKeepOption keepOption);
    
    /**
     * Enum-like holder for a signed start value. Instances come only from the constants, fromInt
     * or fromIndex, because the constructor is private.
     */
    public static class DVRRecordingStartOption
    {
        /**
         * The constants named Early hold negative values and those named Late hold positive ones,
         * with 0 for on time.
         */
        private int _value;
        private DVRRecordingStartOption(int value)
        {
            this._value = value;
        }
        public int getValue()
        {
            return _value;
        }

        /**
         * Must stay declared above the constants and the static block. Static initializers run in
         * source order, so moving it below the block would leave it null when append runs, and
         * class initialization would fail.
         */
        private static final SparseArray<DVRRecordingStartOption> staticEnums = new SparseArray<DVRRecordingStartOption>();

        public static DVRRecordingStartOption DVRRecordingStart5MinutesEarly = new DVRRecordingStartOption(-5);
        public static DVRRecordingStartOption DVRRecordingStart2MinutesEarly = new DVRRecordingStartOption(-2);
        public static DVRRecordingStartOption DVRRecordingStart1MinuteEarly = new DVRRecordingStartOption(-1);
        public static DVRRecordingStartOption DVRRecordingStartOnTime = new DVRRecordingStartOption(0);
        public static DVRRecordingStartOption DVRRecordingStart1MinuteLate = new DVRRecordingStartOption(1);
        public static DVRRecordingStartOption DVRRecordingStart2MinutesLate = new DVRRecordingStartOption(2);
        public static DVRRecordingStartOption DVRRecordingStart5MinutesLate = new DVRRecordingStartOption(5);

        static {
            // Keys are appended in ascending order from -5 up to 5, which lets SparseArray.append
            // add each one at the end instead of searching for an insertion point.
            staticEnums.append(DVRRecordingStart5MinutesEarly.getValue(), DVRRecordingStart5MinutesEarly);
            staticEnums.append(DVRRecordingStart2MinutesEarly.getValue(), DVRRecordingStart2MinutesEarly);
            staticEnums.append(DVRRecordingStart1MinuteEarly.getValue(), DVRRecordingStart1MinuteEarly);
            staticEnums.append(DVRRecordingStartOnTime.getValue(), DVRRecordingStartOnTime);
            staticEnums.append(DVRRecordingStart1MinuteLate.getValue(), DVRRecordingStart1MinuteLate);
            staticEnums.append(DVRRecordingStart2MinutesLate.getValue(), DVRRecordingStart2MinutesLate);
            staticEnums.append(DVRRecordingStart5MinutesLate.getValue(), DVRRecordingStart5MinutesLate);
        }

        /**
         * A listed value such as -2 returns the shared two-minutes-early constant. An unlisted
         * value such as 3 returns a new object on every call, and that object is never added to
         * the registry, so two calls with 3 give different references.
         */
        public static DVRRecordingStartOption fromInt(int value)
        {
            DVRRecordingStartOption staticEnum = staticEnums.get(value);
            if (staticEnum == null)
            {
                staticEnum = new DVRRecordingStartOption(value);
            }
            return staticEnum;
        }

        /**
         * Positions 0 to 6 map onto the constants in ascending value order. Any other index,
         * including a negative one, falls back to the -5 constant at position 0.
         */
        public static DVRRecordingStartOption fromIndex(int index) {
            DVRRecordingStartOption offset;
            switch (index) {
                case 0:
                    offset = DVRRecordingStart5MinutesEarly;
                    break;
                case 1:
                    offset = DVRRecordingStart2MinutesEarly;
                    break;
                case 2:
                    offset = DVRRecordingStart1MinuteEarly;
                    break;
                case 3:
                    offset = DVRRecordingStartOnTime;
                    break;
                case 4:
                    offset = DVRRecordingStart1MinuteLate;
                    break;
                case 5:
                    offset = DVRRecordingStart2MinutesLate;
                    break;
                case 6:
                    offset = DVRRecordingStart5MinutesLate;
                    break;
                default:
                    offset = DVRRecordingStart5MinutesEarly;
                    break;
            }
            return offset;
        }

        /**
         * Inverse of fromIndex, matched by int value, so an object returned by fromInt still maps
         * when its value is listed. Null or an unlisted value returns 3, the on-time position. For
         * example, a value of 3 gives 3, and fromIndex(3) then yields the 0 constant rather than
         * an object holding 3.
         */
        public static int toIndex(DVRRecordingStartOption startOffset) {
            int index = 3;
            if (startOffset != null) {
                if (startOffset.getValue() == DVRRecordingStart5MinutesEarly.getValue())
                    index = 0;
                else if (startOffset.getValue() == DVRRecordingStart2MinutesEarly.getValue())
                    index = 1;
                else if (startOffset.getValue() == DVRRecordingStart1MinuteEarly.getValue())
                    index = 2;
                else if (startOffset.getValue() == DVRRecordingStartOnTime.getValue())
                    index = 3;
                else if (startOffset.getValue() == DVRRecordingStart1MinuteLate.getValue())
                    index = 4;
                else if (startOffset.getValue() == DVRRecordingStart2MinutesLate.getValue())
                    index = 5;
                else if (startOffset.getValue() == DVRRecordingStart5MinutesLate.getValue())
                    index = 6;
            }
            return index;
        }
    }

    /**
     * Same pattern as the start option with twelve values, reaching further on the positive side
     * up to 90. Positions 0 to 11 follow ascending value order.
     */
    public static class DVRRecordingStopOption
    {
        private int _value;

        private DVRRecordingStopOption(int value)
        {
            this._value = value;
        }
        public int getValue()
        {
            return _value;
        }

        /**
         * Declared before the constants for the same initialization-order reason as the start
         * option's registry.
         */
        private static final SparseArray<DVRRecordingStopOption> staticEnums = new SparseArray<DVRRecordingStopOption>();

        public static DVRRecordingStopOption DVRRecordingStop5MinutesEarly = new DVRRecordingStopOption(-5);
        public static DVRRecordingStopOption DVRRecordingStop2MinutesEarly = new DVRRecordingStopOption(-2);
        public static DVRRecordingStopOption DVRRecordingStop1MinuteEarly = new DVRRecordingStopOption(-1);
        public static DVRRecordingStopOption DVRRecordingStopOnTime = new DVRRecordingStopOption(0);
        public static DVRRecordingStopOption DVRRecordingStop1MinuteLate = new DVRRecordingStopOption(1);
        public static DVRRecordingStopOption DVRRecordingStop2MinutesLate = new DVRRecordingStopOption(2);
        public static DVRRecordingStopOption DVRRecordingStop5MinutesLate = new DVRRecordingStopOption(5);
        public static DVRRecordingStopOption DVRRecordingStop10MinuteLate = new DVRRecordingStopOption(10);
        public static DVRRecordingStopOption DVRRecordingStop15MinutesLate = new DVRRecordingStopOption(15);
        public static DVRRecordingStopOption DVRRecordingStop30MinutesLate = new DVRRecordingStopOption(30);
        public static DVRRecordingStopOption DVRRecordingStop60MinutesLate = new DVRRecordingStopOption(60);
        public static DVRRecordingStopOption DVRRecordingStop90MinutesLate = new DVRRecordingStopOption(90);

        static {
            // Appended in ascending order from -5 to 90, so every append takes the end-of-array
            // path.
            staticEnums.append(DVRRecordingStop5MinutesEarly.getValue(), DVRRecordingStop5MinutesEarly);
            staticEnums.append(DVRRecordingStop2MinutesEarly.getValue(), DVRRecordingStop2MinutesEarly);
            staticEnums.append(DVRRecordingStop1MinuteEarly.getValue(), DVRRecordingStop1MinuteEarly);
            staticEnums.append(DVRRecordingStopOnTime.getValue(), DVRRecordingStopOnTime);
            staticEnums.append(DVRRecordingStop1MinuteLate.getValue(), DVRRecordingStop1MinuteLate);
            staticEnums.append(DVRRecordingStop2MinutesLate.getValue(), DVRRecordingStop2MinutesLate);
            staticEnums.append(DVRRecordingStop5MinutesLate.getValue(), DVRRecordingStop5MinutesLate);
            staticEnums.append(DVRRecordingStop10MinuteLate.getValue(), DVRRecordingStop10MinuteLate);
            staticEnums.append(DVRRecordingStop15MinutesLate.getValue(), DVRRecordingStop15MinutesLate);
            staticEnums.append(DVRRecordingStop30MinutesLate.getValue(), DVRRecordingStop30MinutesLate);
            staticEnums.append(DVRRecordingStop60MinutesLate.getValue(), DVRRecordingStop60MinutesLate);
            staticEnums.append(DVRRecordingStop90MinutesLate.getValue(), DVRRecordingStop90MinutesLate);
        }

        /**
         * The twelve listed values return their shared constants. An unlisted value such as 20
         * returns a fresh object that is not registered.
         */
        public static DVRRecordingStopOption fromInt(int value)
        {
            DVRRecordingStopOption staticEnum = staticEnums.get(value);
            if (staticEnum == null)
            {
                staticEnum = new DVRRecordingStopOption(value);
            }
            return staticEnum;
        }

        /**
         * Positions 0 to 11 are valid. Anything else yields the -5 constant, not the on-time
         * constant that toIndex uses as its default.
         */
        public static DVRRecordingStopOption fromIndex(int index) {
            DVRRecordingStopOption offset;
            switch (index) {
                case 0: offset = DVRRecordingStop5MinutesEarly;break;
                case 1: offset = DVRRecordingStop2MinutesEarly;break;
                case 2: offset = DVRRecordingStop1MinuteEarly;break;
                case 3: offset = DVRRecordingStopOnTime;break;
                case 4: offset = DVRRecordingStop1MinuteLate;break;
                case 5: offset = DVRRecordingStop2MinutesLate;break;
                case 6: offset = DVRRecordingStop5MinutesLate;break;
                case 7: offset = DVRRecordingStop10MinuteLate;break;
                case 8: offset = DVRRecordingStop15MinutesLate;break;
                case 9: offset = DVRRecordingStop30MinutesLate;break;
                case 10: offset = DVRRecordingStop60MinutesLate;break;
                case 11: offset = DVRRecordingStop90MinutesLate;break;
                default: offset = DVRRecordingStop5MinutesEarly;break;
            }
            return offset;
        }

        /**
         * Null or an unlisted value returns 3. For example, an object holding 20 matches nothing,
         * so fromIndex(toIndex(x)) gives the on-time constant rather than an object holding 20.
         */
        public static int toIndex(DVRRecordingStopOption stopOffset) {
            int index = 3;
            if (stopOffset != null) {
                if (stopOffset.getValue() == DVRRecordingStop5MinutesEarly.getValue())
                    index = 0;
                else if (stopOffset.getValue() == DVRRecordingStop2MinutesEarly.getValue())
                    index = 1;
                else if (stopOffset.getValue() == DVRRecordingStop1MinuteEarly.getValue())
                    index = 2;
                else if (stopOffset.getValue() == DVRRecordingStopOnTime.getValue())
                    index = 3;
                else if (stopOffset.getValue() == DVRRecordingStop1MinuteLate.getValue())
                    index = 4;
                else if (stopOffset.getValue() == DVRRecordingStop2MinutesLate.getValue())
                    index = 5;
                else if (stopOffset.getValue() == DVRRecordingStop5MinutesLate.getValue())
                    index = 6;
                else if (stopOffset.getValue() == DVRRecordingStop10MinuteLate.getValue())
                    index = 7;
                else if (stopOffset.getValue() == DVRRecordingStop15MinutesLate.getValue())
                    index = 8;
                else if (stopOffset.getValue() == DVRRecordingStop30MinutesLate.getValue())
                    index = 9;
                else if (stopOffset.getValue() == DVRRecordingStop60MinutesLate.getValue())
                    index = 10;
                else if (stopOffset.getValue() == DVRRecordingStop90MinutesLate.getValue())
                    index = 11;
            }
            return index;
        }
    }
    
    /**
     * Same pattern for the keep setting, but its positions do not follow value order. Position 0
     * holds value 0, position 1 holds value -1, and positions 2 to 4 hold values 2 to 4. Value 1
     * has no constant.
     */
    public static class DVRRecordingKeepOption 
    {
        private int _value;
        private DVRRecordingKeepOption(int value)
        {
            this._value = value;
        }
        public int getValue()
        {
            return _value;
        }

        private static final SparseArray<DVRRecordingKeepOption> staticEnums = new SparseArray<DVRRecordingKeepOption>();

        public static DVRRecordingKeepOption DVRRecordingKeepSpace = new DVRRecordingKeepOption(-1);
        public static DVRRecordingKeepOption DVRRecordingKeepForever = new DVRRecordingKeepOption(0);
        public static DVRRecordingKeepOption DVRRecordingKeep2Days = new DVRRecordingKeepOption(2);
        public static DVRRecordingKeepOption DVRRecordingKeep3Days = new DVRRecordingKeepOption(3);
        public static DVRRecordingKeepOption DVRRecordingKeep4Days = new DVRRecordingKeepOption(4);

        static {
            // Here 0 is appended before -1, so the -1 key is smaller than an existing key and
            // append falls back to a sorted insert. The registry still ends up ordered by key.
            staticEnums.append(DVRRecordingKeepForever.getValue(), DVRRecordingKeepForever);
            staticEnums.append(DVRRecordingKeepSpace.getValue(), DVRRecordingKeepSpace);
            staticEnums.append(DVRRecordingKeep2Days.getValue(), DVRRecordingKeep2Days);
            staticEnums.append(DVRRecordingKeep3Days.getValue(), DVRRecordingKeep3Days);
            staticEnums.append(DVRRecordingKeep4Days.getValue(), DVRRecordingKeep4Days);
        }

        /**
         * A value with no constant, such as 1 or 5, comes back as a new unregistered object.
         */
        public static DVRRecordingKeepOption fromInt(int value)
        {
            DVRRecordingKeepOption staticEnum = staticEnums.get(value);
            if (staticEnum == null)
            {
                staticEnum = new DVRRecordingKeepOption(value);
            }
            return staticEnum;
        }

        /**
         * An out-of-range position falls back to value 0 at position 0, which is the same default
         * toIndex uses. So fromIndex(toIndex(x)) for an unlisted x gives the 0 constant.
         */
        public static DVRRecordingKeepOption fromIndex(int index) {
            DVRRecordingKeepOption offset;
            switch (index) {
                case 0: offset = DVRRecordingKeepForever;break;
                case 1: offset = DVRRecordingKeepSpace;break;
                case 2: offset = DVRRecordingKeep2Days;break;
                case 3: offset = DVRRecordingKeep3Days;break;
                case 4: offset = DVRRecordingKeep4Days;break;
                default: offset = DVRRecordingKeepForever;break;
            }
            return offset;
        }

        /**
         * Returns 0 for null or an unlisted value. For example, value -1 returns 1 and value 3
         * returns 3.
         */
        public static int toIndex(DVRRecordingKeepOption keepOption) {
            int index = 0;
            if (keepOption != null) {
                if (keepOption.getValue() == DVRRecordingKeepForever.getValue())
                    index = 0;
                else if (keepOption.getValue() == DVRRecordingKeepSpace.getValue())
                    index = 1;
                else if (keepOption.getValue() == DVRRecordingKeep2Days.getValue())
                    index = 2;
                else if (keepOption.getValue() == DVRRecordingKeep3Days.getValue())
                    index = 3;
                else if (keepOption.getValue() == DVRRecordingKeep4Days.getValue())
                    index = 4;
            }
            return index;
        }
    }
}
