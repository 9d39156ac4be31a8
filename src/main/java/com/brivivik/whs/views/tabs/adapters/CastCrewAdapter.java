/*
 * Lists cast and crew search results from a cursor as rows showing a name and a role, and opens an
 * overlay of that person's showings when a row is tapped. newGroupView inflates a row and keeps a
 * holder under a view tag. bindGroupView fills the holder from the cursor and also tags the row
 * with the ids and name, so the click listener reads them from the view rather than from the
 * cursor. setGroupCursor rebuilds the section indexer over the name column before passing the
 * cursor to the superclass.
 */
package com.brivivik.whs.views.tabs.adapters;

import android.app.Fragment;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseActivity;
import com.brivivik.whs.util.db.ColumnHelper;
import com.brivivik.whs.util.logging.LogManager;
import com.brivivik.whs.views.overlays.ActorShowingsOverlay;
import com.brivivik.whs.widgets.indexers.ArticleIndexer;
import com.brivivik.whs.widgets.indexers.NoEmptySectionsIndexer;

public class CastCrewAdapter extends SearchAdapter
	{
	private static final String TAG = CastCrewAdapter.class.getSimpleName();

	public CastCrewAdapter(Context context, Fragment sf)
		{
		// Starts with no cursor, so no rows appear until setGroupCursor supplies one.
		super(null, context);
		_inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Sorting is fixed to ascending here, and setGroupCursor passes this flag to
		// ArticleIndexer.
		_sortAscending = true;
		}

	@Override
	protected View newGroupView(Context context, Cursor cursor, boolean isExpanded, final ViewGroup parent)
		{
		if (LogManager.isDebug())
			{
			Log.d(TAG, "newGroupView ");
			}
		View view = _inflater.inflate(com.brivivik.whs.R.layout.actor_result, parent, false);
		CastCrewAdapter.ViewHolder viewHolder = new CastCrewAdapter.ViewHolder();
		viewHolder._name = (TextView) view.findViewById(com.brivivik.whs.R.id.result_actor_name);
		viewHolder._role = (TextView) view.findViewById(R.id.actor_role_title);
		// The holder is stored under the view_holder id so bindGroupView can reach both text views
		// without a fresh lookup on each bind.
		view.setTag(com.brivivik.whs.R.id.view_holder, viewHolder);
		return view;
		}

	@Override
	protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded)
		{
		if (LogManager.isDebug())
			{
			Log.d(TAG, "bindNewView " + cursor.getPosition());
			}
		// Roles are stored comma-joined and get a space added, so "Actor,Director" is shown as
		// "Actor, Director". A missing value falls back to an empty string.
		final String actorRole = ColumnHelper.getCursorString(cursor, "cast_role", "").replace(",", ", ");
		final String epgActorId = ColumnHelper.getCursorString(cursor, "epg_actor_id", "");
		final String vodActorId = ColumnHelper.getCursorString(cursor, "vod_actor_id", "");
		final String name = ColumnHelper.getCursorString(cursor, "name", "");
		CastCrewAdapter.ViewHolder viewHolder = (CastCrewAdapter.ViewHolder) view.getTag(com.brivivik.whs.R.id.view_holder);
		viewHolder._name.setText(name);
		viewHolder._role.setText(actorRole);
		// The listener runs later, after the shared cursor has moved on to other rows, so each row
		// carries its own ids and name.
		view.setTag(R.id.castCrewIds, new Pair<String, String>(epgActorId, vodActorId));
		view.setTag(R.id.castCrewName, name);
		view.setOnClickListener(new View.OnClickListener()
			{
			@Override
			public void onClick(View v)
				{
				Pair<String, String> idNamePair = (Pair<String, String>) v.getTag(R.id.castCrewIds);
				String epgActorId = idNamePair.first;
				String vodActorId = idNamePair.second;
				String actorName = (String)v.getTag(R.id.castCrewName);
				Fragment actorShowingsOverlay = ActorShowingsOverlay.newInstance(epgActorId, vodActorId, actorName);
				((BaseActivity) v.getContext()).addOverlayFragment(actorShowingsOverlay, true, true,
						R.animator.slide_in_right, R.animator.slide_out_left, R.animator.slide_in_left, R.animator.slide_out_right, true);
				}

			});
		}

	@Override
	public void setGroupCursor(Cursor cursor)
		{
		// The previous ArticleIndexer is detached from its old cursor before it is dropped.
		if (_articleIndexer != null)
			{
			_articleIndexer.setCursor(null);
			_articleIndexer = null;
			}
		// Indexers are built only when moveToFirst succeeds, so a null or empty cursor builds
		// none.
		if (cursor != null && cursor.moveToFirst())
			{
			_indexer = _articleIndexer = new ArticleIndexer(cursor, cursor.getColumnIndex("name"), _sortAscending);
			// The article indexer is wrapped so that sections with no rows are left out.
			// _articleIndexer keeps the inner indexer so the next call can detach it.
			_indexer = new NoEmptySectionsIndexer(_indexer, cursor);
			}
		super.setGroupCursor(cursor);
		}

	@Override
	public int getGroupTypeCount()
		{
		return 2;
		}

	@Override
	public int getGroupType(int groupPosition)
		{
		// Two group types are declared, but every group reports type 1.
		return 1;
		}

	private class ViewHolder
		{
		TextView _name;
		TextView _role;
		}

	}
