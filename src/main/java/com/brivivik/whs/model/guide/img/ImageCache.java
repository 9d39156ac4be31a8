package com.brivivik.whs.model.guide.img;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;

import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.account.IMoxiAccount;
import com.brivivik.whs.model.account.MoxiAccount;
import com.brivivik.whs.util.IImageChangeListener;
import com.brivivik.whs.util.network.IURLRequestDelegate;
import com.brivivik.whs.util.network.IURLResponseDelegate;
import com.brivivik.whs.util.network.IURLRetryPolicy;
import com.brivivik.whs.util.network.URLDataDelegate;
import com.brivivik.whs.util.network.URLRequest;
import com.brivivik.whs.util.network.URLRetryPolicy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Images shown by the app, kept in memory by type and id. A missing image is fetched once in the
 * background; when it arrives, the listeners with the same type and id are told on the main
 * thread, and a station logo is also announced with "image_loaded". "images_reload" empties the
 * cache and asks every listener to look again.
 *
 * Portal images come from the URL settings of the account as &lt;setting&gt;/1?id=&lt;id&gt;:
 * station logos (logos URL, by TMS id, unless the guide installs another formatter), program
 * poster art (poster art URL, by TMS id), VOD images (VOD image URL, by image id), the header
 * and provider logos (logo URL, by MSO). App logos come from the app catalogue, web tab icons
 * from the URL that is their id.
 */
public class ImageCache {

	private static final String TAG = ImageCache.class.getSimpleName();

	public enum ImageType {
		STATION, PROGRAM, VOD, VOD_OVERLAY, VODAPP, PROVIDER_ICON, HEADER_LOGO, WEB_TAB_ICON
	}

	private static ImageCache s_instance = null;

	private final LruCache<String, Bitmap> _bitmaps;
	/** Keys being fetched, or whose fetch failed (not tried again until a reload). */
	private final Set<String> _requested = new HashSet<String>();
	private final Set<IImageChangeListener> _listeners =
			Collections.newSetFromMap(new WeakHashMap<IImageChangeListener, Boolean>());
	private final ExecutorService _executor = Executors.newFixedThreadPool(2);
	private final Handler _mainHandler = new Handler(Looper.getMainLooper());

	public static synchronized ImageCache getInstance() {
		if (s_instance == null) {
			s_instance = new ImageCache();
		}
		return s_instance;
	}

	private ImageCache() {
		// An eighth of the heap, counted in bytes.
		_bitmaps = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};

		BaseApplication.registerNotificationReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				reload();
			}
		}, new IntentFilter("images_reload"));
	}

	public synchronized void addListener(IImageChangeListener listener) {
		_listeners.add(listener);
	}

	public synchronized void removeListener(IImageChangeListener listener) {
		_listeners.remove(listener);
	}

	/**
	 * @return the image, or null while it is not (yet) available; its arrival is told to the
	 *         listeners
	 */
	public Bitmap getBitmap(String id, ImageType type) {
		if (id == null || type == null) {
			return null;
		}
		String key = type + ":" + id;
		Bitmap bitmap = _bitmaps.get(key);
		if (bitmap == null) {
			synchronized (this) {
				if (_requested.add(key)) {
					fetch(key, id, type);
				}
			}
		}
		return bitmap;
	}

	/**
	 * @return &lt;url of the setting&gt;/1?id=&lt;id&gt;, or null when the setting is not known
	 */
	static String portalImageUrl(String settingKey, String id) {
		// Dotted account settings are stored in the preferences with underscores.
		String url = MoxiSharedPreferences.getInstance().getString(settingKey.replace('.', '_'), null);
		return (url == null || url.length() == 0) ? null : url + "/1?id=" + Uri.encode(id);
	}

	private String urlFor(String id, ImageType type) {
		switch (type) {
			case STATION:
				return StationIconRequestProvider.getIconUrl(id);
			case PROGRAM:
				return portalImageUrl(MoxiAccount.ACCOUNT_SETTING_PORTAL_POSTER_ART_URL, id);
			case VOD:
			case VOD_OVERLAY:
				return portalImageUrl(MoxiAccount.ACCOUNT_SETTING_PORTAL_VOD_IMAGE_URL, id);
			case PROVIDER_ICON:
			case HEADER_LOGO:
				return portalImageUrl(MoxiAccount.ACCOUNT_SETTING_PORTAL_LOGO_URL, id);
			case VODAPP:
				IMoxiAccount account = MoxiAccount.activeAccount();
				return account == null ? null : account.getVODAppCatalog().getImageUrlForApp(id);
			default:
				return id;
		}
	}

	/**
	 * Called with the lock held.
	 */
	private void fetch(final String key, String id, final ImageType type) {
		String url = urlFor(id, type);
		if (url == null || url.length() == 0) {
			// Not known yet (e.g. settings not loaded): asked again on the next lookup.
			_requested.remove(key);
			return;
		}

		URLDataDelegate delegate = new URLDataDelegate(new IURLResponseDelegate() {
			@Override
			public void handleResponse(IURLRequestDelegate response) {
				byte[] data = ((URLDataDelegate) response).getBuffer();
				Bitmap bitmap = (response.getError() == null && data != null)
						? BitmapFactory.decodeByteArray(data, 0, data.length) : null;
				if (bitmap == null) {
					Log.w(TAG, "image not loaded: " + key);
				} else {
					deliver(key, bitmap);
				}
			}
		});
		final URLRequest request;
		try {
			request = new URLRequest("image_" + key, url, null, null, delegate,
					new URLRetryPolicy(0, 30, 1, IURLRetryPolicy.URLRetryFallbackPolicy.URLRetryFallbackNone));
		} catch (IllegalArgumentException e) {
			Log.w(TAG, "bad image URL " + url);
			return;
		}

		// Portal images are asked for with the account's credentials; app catalogue and web tab
		// images are not portal requests.
		IMoxiAccount account = MoxiAccount.activeAccount();
		if (account != null && type != ImageType.VODAPP && type != ImageType.WEB_TAB_ICON) {
			account.addAuthentication(request.getRequest(), false);
		}
		_executor.execute(new Runnable() {
			@Override
			public void run() {
				request.start();
			}
		});
	}

	private void deliver(final String key, final Bitmap bitmap) {
		_mainHandler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (ImageCache.this) {
					_bitmaps.put(key, bitmap);
					_requested.remove(key);
				}
				for (IImageChangeListener listener : copyListeners()) {
					if (key.equals(listener.getImageType() + ":" + listener.getImageId())) {
						listener.imageChanged();
					}
				}
				String station = ImageType.STATION + ":";
				if (key.startsWith(station)) {
					Intent intent = new Intent("image_loaded");
					intent.putExtra("image_extra_station", key.substring(station.length()));
					BaseApplication.sendNotification(intent);
				}
			}
		});
	}

	private synchronized List<IImageChangeListener> copyListeners() {
		return new ArrayList<IImageChangeListener>(_listeners);
	}

	private void reload() {
		synchronized (this) {
			_bitmaps.evictAll();
			_requested.clear();
		}
		for (IImageChangeListener listener : copyListeners()) {
			listener.imageChanged();
		}
	}
}
