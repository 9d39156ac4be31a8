package com.brivivik.whs.views.player;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivivik.whs.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * 
 * The is the mock data (based on 10 films )
 * 
 */
public class DummyAdapter extends BaseAdapter {
	/**
	 * Ten titles. randInt(0, 9) below picks indexes inside this array.
	 */
	private String[] mockListNameFilms = { "Toy Story 3",
			"Alice in Wonderland", "Shrek Forever After",
			"The Twilight Saga: Eclipse", "How to Train Your Dragon",
			"Harry Potter and the Deathly Hallows \ufffd Part 1",
			"Harry Potter and the Deathly Hallows \ufffd Part 2",
			"Madagascar 3: Europe's Most Wanted", "Men in Black 3",
			"The Dark Knight Rises" };

	private Context mContext;
	private List<String> dummyData;

	public DummyAdapter(Context ctx) {
		mContext = ctx;
		genearteDummydata();
	}

	/**
	 * Fills 100 rows, each a title drawn at random from the ten above.
	 */
	public void genearteDummydata() {
		dummyData = new ArrayList<String>();
		for (int i = 1; i <= 100; i++) {
			int randomNumber = randInt(0, 9);
			dummyData.add(mockListNameFilms[randomNumber]);
		}
	}

	public void changeDataFavorites() {
		// Keeps up to the first 9 rows (the end index is exclusive) as a view backed by the previous
		// list.
		dummyData = dummyData.subList(0, Math.min(9, dummyData.size()));
	}

	public void changeDataHD() {
		dummyData = new ArrayList<String>();
	}

	private int randInt(int min, int max) {

		// Usually this can be a field rather than a method variable
		Random rand = new Random();

		// nextInt is normally exclusive of the top value,
		// so add 1 to make it inclusive
		int randomNum = rand.nextInt((max - min) + 1) + min;

		return randomNum;
	}

	@Override
	public int getCount() {
		return dummyData.size();
	}

	@Override
	public Object getItem(int position) {
		// This returns the position, not the title.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	/**
	 * Uses ViewHolder to increase ListView efficiency.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {

		ItemOverlayViewHolder holder;

		// Reuses view if it is a recycled view, else populates a new view.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.player_item_overlay_list,
					null);
			final ItemOverlayViewHolder viewHolder = new ItemOverlayViewHolder();
			viewHolder.numChnl = (TextView) convertView
					.findViewById(R.id.player_itemoverlay_listview_numberChannel);
			viewHolder.title_imageChnl = (TextView) convertView
					.findViewById(R.id.player_itemoverlay_listview_image_name_channel);
			viewHolder.logoProgram = (ImageView) convertView
					.findViewById(R.id.player_itemoverlay_listview_logo_program);

			convertView.setTag(viewHolder);
			holder = viewHolder;

		} else {
			holder = (ItemOverlayViewHolder) convertView.getTag();
		}

		// Sets the text to and image to the view.
		holder.numChnl.setText("" + (position + 1));
		holder.title_imageChnl.setText(dummyData.get(position));
		holder.logoProgram.setVisibility(View.GONE);
		holder.title_imageChnl.setVisibility(View.GONE);
		// Even rows show the logo and odd rows show the title. Both views are set each time,
		// because a recycled view keeps the state of its last row.
		if ((position % 2) == 0) {
			holder.logoProgram.setVisibility(View.VISIBLE);
			holder.title_imageChnl.setVisibility(View.GONE);
		} else {
			holder.logoProgram.setVisibility(View.GONE);
			holder.title_imageChnl.setVisibility(View.VISIBLE);
		}

		return convertView;
	}

	/**
	 * Static ViewHolder is more efficient se that we wont have to call the
	 * findViews if not needed.
	 */
	static class ItemOverlayViewHolder {
		public TextView numChnl;
		public TextView title_imageChnl;
		public ImageView logoProgram;
	}

}
