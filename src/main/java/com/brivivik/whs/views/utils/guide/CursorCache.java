/*
 * Caches one guide Cursor per channel id, together with a saved list position and stale and
 * pending flags. Each entry is created lazily by whichever setter touches that channel first. The
 * cache owns the cursors it holds: replacing or clearing a cursor closes the previous one. The
 * range clears depend on SparseArray keeping its keys in ascending order, so channels can be cut
 * off before or after a given id.
 */
package com.brivivik.whs.views.utils.guide;

import android.database.Cursor;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Class for caching cursor for the guide channels
 *
 */

public class CursorCache
{
    /**
     * Keyed by channel id; keys stay sorted ascending, which the range clears below depend on.
     */
    private SparseArray<CursorData> _cursorMap = new SparseArray<CursorData>();

    public void putCursor(int channelId, Cursor cursor)
    {
        CursorData data = _cursorMap.get(channelId);
        if (null == data)
        {
            // A null cursor for an unknown channel creates no entry.
            if (null != cursor)
            {
                data = new CursorData(channelId, -1, cursor);
                _cursorMap.put(channelId, data);
            }
        }
        else
        {
            // Closes the previous cursor before storing the new one, and marks the entry fresh.
            data.setCursor(cursor);
            data.setStale(false);
        }
    }

    public Cursor getCursor(int channelId)
    {
        CursorData data = _cursorMap.get(channelId);
        return (null == data ? null : data.getCursor());
    }

    public void clearData(int channelID)
    {
        int index = _cursorMap.indexOfKey(channelID);
        if (index >= 0)
        {
            CursorData data = _cursorMap.valueAt(index);
            if (null != data)
            {
                // Closes the cursor before the entry is dropped.
                data.setCursor(null);
            }
        }
        _cursorMap.remove(channelID);
    }

    public void putCursorPosition(int channelID, int position)
    {
        CursorData data = _cursorMap.get(channelID);
        if (null == data)
        {
            // A new entry starts pending, since CursorData defaults that flag to true.
            data = new CursorData(channelID, position, null);
            _cursorMap.put(channelID, data);
        }
        else
        {
            data.setPosition(position);
        }
    }

    public int getCursorPosition(int channelID)
    {
        CursorData data = _cursorMap.get(channelID);
        // Returns -1 for an unknown channel, and also for an entry created without a position.
        return (null == data ? -1 : data.getPosition());
    }

    public boolean isCursorStale(int channelID)
    {
        CursorData data = _cursorMap.get(channelID);
        return (null == data ? false : data.isStale());
    }

    public void setCursorStale(int channelID, boolean isStale)
    {
        CursorData data = _cursorMap.get(channelID);
        if (null == data)
        {
            data = new CursorData(channelID, -1, null);
            _cursorMap.put(channelID, data);
        }
        data.setStale(isStale);
    }

    public boolean isLoadPending(int channelID)
    {
        CursorData data = _cursorMap.get(channelID);
        return (null == data ? false : data.isPending());
    }

    public void setLoadPending(int channelID, boolean isPending)
    {
        CursorData data = _cursorMap.get(channelID);
        if (null == data)
        {
            data = new CursorData(channelID, -1, null);
            _cursorMap.put(channelID, data);
        }
        data.setPending(isPending);
    }

    public int getCount()
    {
        // Counts every entry, including entries that hold only a position or flags and no cursor.
        return _cursorMap.size();
    }

    public void clear()
    {
        for (int i = 0; i < _cursorMap.size(); i++)
        {
            CursorData data = _cursorMap.valueAt(i);
            if (null != data)
            {
                data.setCursor(null);
            }
        }

        // Cursors are closed first, then every entry is removed.
        _cursorMap.clear();
    }

    public void markCursorsStale()
    {
        for (int i = 0; i < _cursorMap.size(); i++)
        {
            CursorData data = _cursorMap.valueAt(i);
            if (null != data)
            {
                data.setStale(true);
            }
        }
    }

    public void clearPending()
    {
        for (int i = 0; i < _cursorMap.size(); i++)
        {
            CursorData data = _cursorMap.valueAt(i);
            if (null != data)
            {
                data.setPending(false);
            }
        }
    }

    public boolean hasCursors()
    {
        for (int i = 0; i < _cursorMap.size(); i++)
        {
            CursorData data = _cursorMap.valueAt(i);
            // getCursor reports a closed cursor as null, so only open cursors count here.
            if ((null != data) && (null != data.getCursor()))
            {
                return true;
            }
        }

        return false;
    }

    public void setCursorsNull()
    {
        // Unlike clear, this closes the cursors but keeps each entry's position and flags.
        for (int i = 0; i < _cursorMap.size(); i++)
        {
            CursorData data = _cursorMap.valueAt(i);
            if (null != data)
            {
                data.setCursor(null);
            }
        }
    }

    public void clearDataOtherThan(int channelID)
    {
        // Walks from the end so that removing the current key does not move entries that are still
        // to be visited.
        for (int i = _cursorMap.size() - 1; i >= 0; i--)
        {
            int key = _cursorMap.keyAt(i);

            if (key == channelID)
            {
                continue;
            }

            CursorData data = _cursorMap.get(key);
            if (null != data)
            {
                data.setCursor(null);
            }
            _cursorMap.remove(key);
        }
    }

    public List<Integer> clearDataAll()
    {
        List<Integer> clearedChannels = new ArrayList<Integer>();

        // Entries are kept, closed and marked stale; ids come back in descending order.
        for (int i = _cursorMap.size() - 1; i >= 0; i--)
        {
            int key = _cursorMap.keyAt(i);

            CursorData data = _cursorMap.get(key);
            if (null != data)
            {
                data.setCursor(null);
                data.setStale(true);
                clearedChannels.add(key);
            }
        }

        return clearedChannels;
    }

    public List<Integer> clearDataAfter(int channelID)
    {
        List<Integer> clearedChannels = new ArrayList<Integer>();

        for (int i = _cursorMap.size() - 1; i >= 0; i--)
        {
            int channel = _cursorMap.keyAt(i);
            // Keys ascend, so the walk from the top stops at the first key at or below the given
            // id. Example: keys {2, 5, 9} and id 5 clear only channel 9.
            if (channel <= channelID)
            {
                break;
            }

            CursorData data = _cursorMap.get(channel);
            if (null != data)
            {
                data.setCursor(null);
                data.setStale(true);
                clearedChannels.add(channel);
            }
        }

        return clearedChannels;
    }

    public List<Integer> clearDataBefore(int channelID)
    {
        List<Integer> clearedChannels = new ArrayList<Integer>();

        for (int i = 0; i < _cursorMap.size(); i++)
        {
            int channel = _cursorMap.keyAt(i);
            // Walks upward and stops at the first key of 0 or at or above the given id. Example:
            // keys {2, 5, 9} and id 6 clear 2 and 5. A key of 0 also ends the walk, so keys above
            // it stay.
            if ((channel == 0) || (channel >= channelID))
            {
                break;
            }

            CursorData data = _cursorMap.get(channel);
            if (null != data)
            {
                data.setCursor(null);
                data.setStale(true);
                clearedChannels.add(channel);
            }
        }

        return clearedChannels;
    }

    /**
     * Class for holding cursor related data
     *
     */

    private static class CursorData
    {
        private boolean _isStale = false;
        /**
         * Starts true, so any channel that has an entry reports a pending load until
         * setLoadPending or clearPending resets it.
         */
        private boolean _isPending = true;
        private int _position;
        private Cursor _cursor;

        /**
         * The channel id is not stored; the entry's key in the map identifies the channel.
         */
        private CursorData(int channelID, int position, Cursor cursor)
        {
            _position = position;
            _cursor = cursor;
        }

        public boolean isPending()
        {
            return _isPending;
        }

        public void setPending(boolean isPending)
        {
            _isPending = isPending;
        }

        public Cursor getCursor()
        {
            // A cursor that was closed elsewhere reads as null.
            return ((_cursor != null) && _cursor.isClosed() ? null : _cursor);
        }

        public void setCursor(Cursor cursor)
        {
            if (_cursor != null)
            {
                try
                {
                    // Errors from closing are ignored so that the new cursor is still stored.
                    _cursor.close();
                }
                catch (Exception e)
                {
                    // do nothing
                }
            }
            _cursor = cursor;
        }

        public boolean isStale()
        {
            return _isStale;
        }

        public void setStale(boolean isStale)
        {
            _isStale = isStale;
        }

        public int getPosition()
        {
            return _position;
        }

        public void setPosition(int position)
        {
            _position = position;
        }
    }

}
