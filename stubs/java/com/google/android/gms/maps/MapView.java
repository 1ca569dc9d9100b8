package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Play services' MapView: an empty view holding one GoogleMap stand-in (markers, lines,
 * camera). getMapAsync hands the map over on the main thread once the view has been created.
 */
public class MapView extends FrameLayout {
	private final GoogleMap map = new GoogleMap();
	private final List<OnMapReadyCallback> waiting = new ArrayList<OnMapReadyCallback>();
	private boolean created;
	private boolean resumed;

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void onCreate(Bundle savedInstanceState) {
		created = true;
		deliver();
	}

	public void onResume() {
		resumed = true;
	}

	public void onPause() {
		resumed = false;
	}

	public void onDestroy() {
		created = false;
		resumed = false;
		waiting.clear();
	}

	public void onLowMemory() {
	}

	public boolean isResumed() {
		return resumed;
	}

	/**
	 * Takes calls from any thread, though Play services requires the main thread here.
	 */
	public void getMapAsync(OnMapReadyCallback callback) {
		waiting.add(callback);
		if (created) {
			deliver();
		}
	}

	private void deliver() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				List<OnMapReadyCallback> ready = new ArrayList<OnMapReadyCallback>(waiting);
				waiting.clear();
				for (OnMapReadyCallback cb : ready) {
					cb.onMapReady(map);
				}
			}
		});
	}
}
