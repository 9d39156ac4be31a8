/*
 * Carries recording-option settings between Android components as a Parcelable. writeToParcel
 * flattens the fields into one string array and one int array, and the Parcel constructor, used by
 * CREATOR, reads them back in the same order. The three option enums travel as their int values
 * and are rebuilt through fromInt into a new DVRRecordingOptions. _recording is not written, so a
 * copy read from a parcel has it null.
 */
package com.brivivik.whs.views.utils;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivivik.whs.model.dvr.recordings.DVRRecordingOptions;
import com.brivivik.whs.model.dvr.recordings.IDVRRecording;
import com.brivivik.whs.model.dvr.recordings.IDVRRecordingOptions;

public class RecordingOptionsParcel implements Parcelable
{
    public String _programTmsid;
    public int _recordingStatus;
    public String _title;
    public String _saveTitle;
    public boolean _editCopy;
    public IDVRRecordingOptions _options;
    public IDVRRecording _recording;
    public int _visibleOptions;

    public RecordingOptionsParcel(String programTmsid, int recordingStatus, String title, String saveTitle, int visibleOptions,
                                  boolean editCopy, IDVRRecordingOptions options, IDVRRecording rec)
    {
        _programTmsid = programTmsid;
        _recordingStatus = recordingStatus;
        _title = title;
        _saveTitle = saveTitle;
        _visibleOptions = visibleOptions;
        _editCopy = editCopy;
        _options = options;
        _recording = rec;
    }

    public RecordingOptionsParcel(Parcel in)
    {
        readFromParcel(in);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public static final Parcelable.Creator<RecordingOptionsParcel> CREATOR = new Parcelable.Creator<RecordingOptionsParcel>() {
        @Override
        public RecordingOptionsParcel createFromParcel(Parcel in) {
            return new RecordingOptionsParcel(in);
        }

        @Override
        public RecordingOptionsParcel[] newArray(int size) {
            return new RecordingOptionsParcel[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // _options must be non-null here. The strings are written as tmsid, title, saveTitle. The
        // six ints are visible options, edit flag (1 or 0), start offset, stop offset, keep, and
        // status.
        dest.writeStringArray(new String[] {_programTmsid, _title, _saveTitle});
        dest.writeIntArray(new int[] {(_visibleOptions), (_editCopy ? 1 : 0),
                _options.getStartOffset().getValue(), _options.getStopOffset().getValue(), _options.getKeep().getValue(), _recordingStatus});
    }

    private void readFromParcel(Parcel in)
    {
        // The array sizes must match the three strings and six ints written above, or reading
        // fails. Any change to writeToParcel needs the same change here.
        String [] stringArray = new String[3];
        int [] intArray = new int[6];
        in.readStringArray(stringArray);
        _programTmsid = stringArray[0];
        _title = stringArray[1];
        _saveTitle = stringArray[2];

        in.readIntArray(intArray);
        _visibleOptions = intArray[0];
        // Any value but 1 reads as false.
        _editCopy = intArray[1] == 1;
        _options = new DVRRecordingOptions();
        _options.setStartOffset(IDVRRecordingOptions.DVRRecordingStartOption.fromInt(intArray[2]));
        _options.setStopOffset(IDVRRecordingOptions.DVRRecordingStopOption.fromInt(intArray[3]));
        _options.setKeep(IDVRRecordingOptions.DVRRecordingKeepOption.fromInt(intArray[4]));
        _recordingStatus = intArray[5];
    }
}
