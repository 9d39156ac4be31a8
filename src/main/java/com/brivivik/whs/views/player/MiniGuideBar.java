/*
 * A RelativeLayout that holds the mini-guide: a sliding drawer containing a horizontal list fed by
 * MiniGuideAdapterWithRefreshTwo. initElements must run once the children exist, because it looks
 * them up with findViewById. It also wires the adapter and listeners and starts the drawer as
 * GONE. Opening or closing the drawer reports visibility to OnChangeViewStatus. Tapping a row
 * tunes ITuneablePlayer to that row's channel and showing and centers the row. The player and
 * status listener have to be set before the user opens the drawer or taps a row.
 */
package com.brivivik.whs.views.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.brivivik.whs.R;
import com.brivivik.whs.model.player.MiniGuideShowing;

import java.util.ArrayList;

public class MiniGuideBar extends RelativeLayout{
	
	private ArrisSlindingDrawer _playerSliderHorizontalViewLayout;
	
	private HorizontalListViewTwo _horizontalListview;
	private MiniGuideAdapterWithRefreshTwo _miniGuideAdapter;
	
	private OnChangeViewStatus _onChangeViewStatus;
	
	protected ITuneablePlayer _tuneablePlayer;
	private Context _context; 

	public MiniGuideBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public MiniGuideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MiniGuideBar(Context context) {
		super(context);
		init(context);
	}	
	
	private void init(Context context){
		_context = context;
	}
	
	public void initElements(MiniGuideAdapterWithRefreshTwo miniGuideAdapter){
		
		_miniGuideAdapter = miniGuideAdapter;
		
		// The drawer and list are looked up here, not in the constructors, because they are
		// children of this layout.
		_playerSliderHorizontalViewLayout = (ArrisSlindingDrawer) findViewById(R.id.player_slider_horizontal_view);
		_playerSliderHorizontalViewLayout.setOnDrawerOpenListener(new ArrisSlindingDrawer.OnDrawerOpenListener() {
			public void onDrawerOpened() {
				_onChangeViewStatus.setIsVisible(true);
			}
		});

		_playerSliderHorizontalViewLayout.setOnDrawerCloseListener(new ArrisSlindingDrawer.OnDrawerCloseListener() {
			public void onDrawerClosed() {
				_onChangeViewStatus.setIsVisible(false);
			}
		});

		_playerSliderHorizontalViewLayout.setVisibility(View.GONE);
		_horizontalListview = (HorizontalListViewTwo) findViewById(R.id.listviewHorizontalPlayer);
		_horizontalListview.setCenterList(true);
		_horizontalListview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The showing is read from the adapter's current, possibly filtered data, because
				// getItem returns only the position.
				ArrayList<MiniGuideShowing> data = _miniGuideAdapter.getData();
				MiniGuideShowing item = data.get(position);
				String showingId = item.getIdentity();
				int majorChannelNumber = item.getMajorChannelNumber();
				_tuneablePlayer.tuneToChannel(majorChannelNumber, showingId);
				_horizontalListview.centerOnItem(view);
			}
		});
		_horizontalListview.setAdapter(_miniGuideAdapter);
		View empty = findViewById(R.id.listviewHorizontalPlayerEmpty);
		_horizontalListview.setEmptyView(empty);
		
	}
	
	public void openMiniGuide() {
		// Does nothing before initElements, and also while the drawer is hidden or faded out.
		if(_playerSliderHorizontalViewLayout != null && _playerSliderHorizontalViewLayout.getVisibility() == View.VISIBLE) _playerSliderHorizontalViewLayout.open();
	}

	public void closeMiniGuide() {
		if(_playerSliderHorizontalViewLayout != null && _playerSliderHorizontalViewLayout.getVisibility() == View.VISIBLE) _playerSliderHorizontalViewLayout.close();
	}
	
	public void hideMiniGuide() {
		// Unlike open and close, this has no null guard, so initElements must have run first.
		_playerSliderHorizontalViewLayout.setVisibility(View.GONE);
	}

	public void showMiniGuide() {
		_playerSliderHorizontalViewLayout.setVisibility(View.VISIBLE);
	} 

	public void sliderStartAnimation(Animation fadeIn)
	{
		// Runs only while the drawer is INVISIBLE, which is after sliderStartOutAnimation. A mini
		// guide hidden with GONE is never brought back by a fade-in.
		if(_playerSliderHorizontalViewLayout != null && _playerSliderHorizontalViewLayout.getVisibility() != View.GONE && _playerSliderHorizontalViewLayout.getVisibility() != View.VISIBLE)
		{
			_playerSliderHorizontalViewLayout.startAnimation(fadeIn);
			_playerSliderHorizontalViewLayout.setVisibility(View.VISIBLE);
		}
	}

	public void sliderStartOutAnimation(Animation fadeOut)
	{
		// Runs only while the drawer is VISIBLE. It leaves the drawer INVISIBLE rather than GONE,
		// so sliderStartAnimation can bring it back.
		if(_playerSliderHorizontalViewLayout != null && _playerSliderHorizontalViewLayout.getVisibility() != View.GONE && _playerSliderHorizontalViewLayout.getVisibility() != View.INVISIBLE)
		{
			_playerSliderHorizontalViewLayout.startAnimation(fadeOut);
			_playerSliderHorizontalViewLayout.setVisibility(View.INVISIBLE);
		}
	}
	
    public void setTuneablePlayer(ITuneablePlayer tuneablePlayer) { 
    	_tuneablePlayer = tuneablePlayer;
    }
    
    public void setOnMiniguideViewStatus(OnChangeViewStatus onChangeViewStatus){
    	_onChangeViewStatus = onChangeViewStatus;
    }
    
}
