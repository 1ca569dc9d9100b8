/*
 * Shows the current jobs on a Google map. Each job with coordinates gets a marker tagged with its
 * job id, and a blue geodesic line joins them in list order. The first marker gets a start icon,
 * the last an end icon, and the rest a plain location icon. JobsScreen.setupViews fills
 * jobsScreen, presenter and jobs when it adds the fragment. onMapReady then draws those jobs and
 * fits the camera, refreshMap redraws after the list changes, and updateMarker highlights one job.
 * markers is kept in the same order as the jobs that have coordinates, which lets a filtered index
 * pick its marker.
 */
package com.brasatix.biz.job;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.LatLngBounds.Builder;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.streetsmart.feature.R;
import com.brasatix.biz.location.Address;
import com.brasatix.collections.SortableList;
import com.brasatix.device.util.UserSettings;

public class JobsMapFragment extends Fragment {
	private MapView mapView;
	private GoogleMap googleMap;
	private Polyline routeLine;
	/**
	 * The button's view id doubles as its state: an id equal to toggleId means the top panel is
	 * expanded. onClick checks it and JobsScreen.onViewStateChanged sets it.
	 */
	public static int toggleId  = 2;
	protected ImageButton toggleButton;
	protected JobsScreen jobsScreen;
	/**
	 * These strings must match the job.view.state values that JobsScreen stores, spelling
	 * included.
	 */
	private final String splitViewMode = "SPILT_VIEW";
	private final String expandTopMode = "EXPAND_TOP_VIEW";
	protected JobListController presenter;
	
	/**
	 * Replaced wholesale by drawRoute and refreshMap. A marker click turns a job's index in this
	 * list into the position passed to presenter.scrollToItem.
	 */
	protected SortableList jobs =  new SortableList();
	private SortableList<Marker> markers = new SortableList<Marker>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.map_fragment, container, false);
		mapView = (MapView) rootView.findViewById(R.id.mapView);
		// MapView needs each lifecycle step forwarded. onCreate and onResume are called here and
		// the overrides below forward the rest.
		mapView.onCreate(savedInstanceState);
		
		toggleButton = (ImageButton)rootView.findViewById(R.id.imageButton);
		toggleButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(toggleButton.getId() != toggleId){	
					jobsScreen.setViewMode(expandTopMode);
					toggleButton.setId(toggleId);	
				}else{
					jobsScreen.setViewMode(splitViewMode);
					toggleButton.setId(222);
				}			
			}
		});
		
		mapView.onResume();

		// A failure is only printed; the map is still requested.
		try {
			MapsInitializer.initialize(getActivity().getApplicationContext());
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Runs once the map is ready. Until then googleMap is null and refreshMap does nothing.
		mapView.getMapAsync(new OnMapReadyCallback() {

			@SuppressLint("MissingPermission")
			@Override
			public void onMapReady(final GoogleMap googleMap) {
				JobsMapFragment.this.googleMap = googleMap;
				// This needs the location permission at run time; the lint check for it is
				// suppressed above.
				JobsMapFragment.this.googleMap.setMyLocationEnabled(true);
				googleMap.getUiSettings().setCompassEnabled(false);

				JobsMapFragment.this.googleMap
						.setOnMarkerClickListener(new OnMarkerClickListener() {

							@Override
							public boolean onMarkerClick(Marker marker) {
								
								// The tag holds the job id set in addMarkers.
								Integer jobId = (Integer) marker.getTag();
								// stays null when no job matches the marker
								Integer selJob = null;
								// Jobs without a contact are skipped because they never get a
								// marker. The index found is a position in the unfiltered jobs
								// list.
								for (int i = 0; i < jobs.size(); i++) {
									if(((Job)jobs.get(i)).getContact() != null){
										if(jobId.equals(((Job)jobs.get(i)).getId())){
											selJob = i;
											break;
										}
									}
									
								}
								// selJob is null when no listed job owns the marker; then
								// nothing is selected.
								if (selJob != null) {
									presenter.scrollToItem(selJob);
								}
								// Returning true consumes the click, so the map's default
								// behaviour (centering on the marker and opening its info window)
								// happens only while a job is already selected.
								if (JobListController.selectedJob == null) {
									return true;
								} else {
									return false;
								}
							}

						});

				if (jobs.size() > 0) {
					Builder boundsBuilder = new LatLngBounds.Builder();
					int markersAdded = addMarkers(boundsBuilder, jobs);

					drawRoute(jobs);
					// markersAdded is 0 when no job has coordinates, and
					// LatLngBounds.Builder.build throws on an empty builder, so that case falls
					// back to the default camera.
					if (markersAdded != 0) {
						final int width = getResources().getDisplayMetrics().widthPixels;
						final int height = jobsScreen.upperPanel
								.getMeasuredHeight();
						// Example: an upper panel 1000 px tall gives 200 px of padding around the
						// bounds.
						final int padding = (int) (height * 0.20);

						LatLngBounds bounds = boundsBuilder.build();
						// Before the upper panel is measured its height is 0, and then the camera
						// is left where it is.
						if (height != 0) {
							googleMap.moveCamera(CameraUpdateFactory
									.newLatLngBounds(bounds, width, height,
											padding));
						}

					} else {
						moveToDefaultCamera (googleMap);
					}
				} else {
					moveToDefaultCamera (googleMap);
				}

				
				// If the stored state is the expanded map, the toggle button is switched to its
				// collapse icon and id.
				if (UserSettings.getStringOrDefault(
						"job.view.state", "SPILT_VIEW").equals("EXPAND_TOP_VIEW")) {
					jobsScreen.onViewStateChanged(true);
				}
			}
		});
		return rootView;
	}

	/**
	 * Moves the camera to a default position in the US
	 * @param googleMap2
	 */
	private void moveToDefaultCamera(GoogleMap googleMap2) {
		// The zoom level is left unchanged; only the center moves.
		LatLng US_POSITION = new LatLng(38.703988, -100.064607);
		
		googleMap2.moveCamera(CameraUpdateFactory.newLatLng(US_POSITION));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mapView.onLowMemory();
	}

	@Override
	public void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		mapView.onResume();
	}

	/**
	 * Keeps list order. Any job whose contact is set must also have an address, because
	 * hasCoordinates is called on it directly.
	 */
	protected SortableList filterJobsWithLocation(SortableList jobs) {
		SortableList<Job> filtered = new SortableList<Job>();
		for (int i = 0; i < jobs.size(); i++) {
			JobLocation location = ((Job) jobs.get(i)).getContact();
			if (location != null) {
				Address address = location.getAddress();
				if (address.hasCoordinates()) {
					filtered.add((Job) jobs.get(i));
				}
			}
		}
		return filtered;
	}

	/**
	 * This method updates the marker selection logic for selected job
	 * @param selJob
	 * @param position
	 */
	protected void updateMarker(Job selJob, int position) {

		// position indexes jobs. markerPosition is that job's index among jobs with coordinates,
		// which is also its index in markers, or -1 when the job has no marker.
		SortableList jobsLoc = filterJobsWithLocation(jobs);
		int markerPosition = jobsLoc.indexOf(jobs.get(position));

		// With no selection, hide every info window and put this job's marker back to its
		// unselected icon.
		if (selJob == null && markerPosition > -1) {
			for (int i = 0; i < markers.size(); i++) {
				Marker marker = markers.get(i);
				marker.hideInfoWindow();
			}

			// Example with three located jobs: markerPosition 0 gets job_start, 2 gets job_end and
			// 1 gets job_location. A single located job always gets job_location.
			if (jobsLoc.size() != 1) {
				if (markerPosition == 0) {
					markers.get(markerPosition)
							.setIcon(BitmapDescriptorFactory
									.fromResource(R.drawable.job_start));

				} else if (markerPosition == markers.size() - 1) {
					markers.get(markerPosition)
							.setIcon(BitmapDescriptorFactory
									.fromResource(R.drawable.job_end));

				} else {
					markers.get(markerPosition)
							.setIcon(BitmapDescriptorFactory
									.fromResource(R.drawable.job_location));

				}
			} else {
				markers.get(markerPosition).setIcon(
						BitmapDescriptorFactory
								.fromResource(R.drawable.job_location));
			}
			return;
		}
		
		if (selJob == null || selJob.getContact() == null || selJob.getContact().getAddress() == null)
			return;

		Address add = selJob.getContact().getAddress();
		double lat = add.getLatitude();
		double lon = add.getLongitude();
		LatLng latlng = null;
		// latlng stays null without coordinates. Such a job has no marker, though, so the search
		// below returns before latlng is used.
		if (add.hasCoordinates()) {
			latlng = new LatLng(lat, lon);

		}
		Marker selectedMarker = null;
		for (Marker marker : markers) {
			if (selJob.getId() == (int)marker.getTag() ) {
				selectedMarker = marker;
				break;
			}
		}
		if (selectedMarker == null)
			return;
		if (!selectedMarker.isInfoWindowShown())
			selectedMarker.showInfoWindow();

		/*
		 * Change the icon for selected job
		 */

		if (jobsLoc.size() != 1) {
			if (markerPosition == 0) {
				selectedMarker.setIcon(
						BitmapDescriptorFactory
								.fromResource(R.drawable.job_start_selected));

			} else if (markerPosition == markers.size() - 1) {
				selectedMarker.setIcon(
						BitmapDescriptorFactory
								.fromResource(R.drawable.job_end_selected));

			} else {
				selectedMarker.setIcon(
						BitmapDescriptorFactory
								.fromResource(R.drawable.job_location_selected));

			}
		} else {
			selectedMarker.setIcon(
					BitmapDescriptorFactory
							.fromResource(R.drawable.job_location_selected));
		}
		// Zoom 17 centers closely on the selected job.
		googleMap.moveCamera(CameraUpdateFactory
				.newLatLngZoom(latlng, 17));
	}

	protected void drawRoute(SortableList selectedJobs) {
		// Copies the input first, because callers may pass jobs itself, which is cleared below.
		SortableList printedJobs = new SortableList();
		printedJobs.addAll(selectedJobs);
		// An empty list leaves the previous route and jobs untouched.
		if (selectedJobs.size() > 0) {
			if(routeLine != null){
				routeLine.remove();
			}
			PolylineOptions rectOptions = new PolylineOptions().width(5)
					.color(Color.BLUE).geodesic(true);

			for (int i = 0; i < selectedJobs.size(); i++) {
				JobLocation location = ((Job) selectedJobs.get(i))
						.getContact();
				if (location != null) {
					Address address = location.getAddress();
					double lat = address.getLatitude();
					double lon = address.getLongitude();
					if (address.hasCoordinates()) {
						LatLng latlng = new LatLng(lat, lon);
						rectOptions.add(latlng);
					}
				}
			}
			// Only jobs with coordinates add points, in list order.
			routeLine = googleMap.addPolyline(rectOptions);
			jobs.clear();
			jobs.addAll(printedJobs);
		}

	}

	protected void refreshMap(SortableList selectedJobs) {
		if (googleMap != null) {
			Builder boundsBuilder = new LatLngBounds.Builder();
			// Works from a copy so that clearing jobs below cannot empty the input when the caller
			// passes jobs itself.
			SortableList jobFilter =  new SortableList();
			jobFilter.addAll(selectedJobs);
			// googleMap.clear removes all markers and lines from the map, so the markers list is
			// emptied to stay in step with it.
			markers.clear();
			googleMap.clear();
			addMarkers(boundsBuilder, selectedJobs);

			if (routeLine != null) {
				routeLine.remove();
			}
			jobs.clear();
			jobs.addAll(jobFilter);
			drawRoute(jobFilter);
		}
	}

	private int addMarkers(Builder boundsBuilder, SortableList selectedJobs) {
		// Only located jobs get markers, so the i used for icons and the returned count both refer
		// to this filtered list.
		selectedJobs = filterJobsWithLocation(selectedJobs);
		for (int i = 0; i < selectedJobs.size(); i++) {
			Job job = (Job) selectedJobs.get(i);
			Address address = ((JobLocation) job.getContact())
					.getAddress();
			double lat = address.getLatitude();
			double lon = address.getLongitude();
			LatLng latlng = new LatLng(lat, lon);

			Marker marker;

			// Example: with four located jobs, i = 0 gets job_start, i = 3 gets job_end, and i = 1
			// and 2 get job_location.
			if (selectedJobs.size() != 1) {
				if (i == 0) {
					marker = googleMap.addMarker(new MarkerOptions()
							.position(latlng)
							.title(job.getDisplayJobId())
							.snippet(job.getString("NAME"))
							.icon(BitmapDescriptorFactory
									.fromResource(R.drawable.job_start)));

				} else if (i == selectedJobs.size() - 1) {
					marker = googleMap.addMarker(new MarkerOptions()
							.position(latlng)
							.title(job.getDisplayJobId())
							.snippet(job.getString("NAME"))
							.icon(BitmapDescriptorFactory
									.fromResource(R.drawable.job_end)));

				} else {
					marker = googleMap.addMarker(new MarkerOptions()
							.position(latlng)
							.title(job.getDisplayJobId())
							.snippet(job.getString("NAME"))
							.icon(BitmapDescriptorFactory
									.fromResource(R.drawable.job_location)));

				}
			} else {
				marker = googleMap.addMarker(new MarkerOptions()
						.position(latlng)
						.title(job.getDisplayJobId())
						.snippet(job.getString("NAME"))
						.icon(BitmapDescriptorFactory
								.fromResource(R.drawable.job_location)));
			}
			markers.add(marker);
			// The job id tag lets clicks and updateMarker find the job again.
			marker.setTag(job.getId());

			boundsBuilder.include(latlng);

		}
		return selectedJobs.size();
	}

}
