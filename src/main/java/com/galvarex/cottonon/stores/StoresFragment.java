/*
 * Shows stores on a map and in a list, ordered by distance from a point that comes either from the
 * device's location or from a geocoded search. On first appearance the view sets up its widgets,
 * adds a map fragment and polls until the map exists, then starts location updates and subscribes
 * to "StoresRefreshed". A location fix, a timeout watchdog or a search sets _location and calls
 * loadStores, which rebuilds the markers and the list adapter. Marker snippets and _numberArray
 * link each marker to list rows so that taps on either side stay in step. Directions
 * reverse-geocode both ends in the background and open the Maps app.
 */
package com.galvarex.cottonon.stores;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.android.volley.Request;
import com.galvarex.cottonon.App;
import com.galvarex.cottonon.R;
import com.galvarex.cottonon.TrackFragment;
import com.galvarex.cottonon.dataloader.DataLoader;
import com.galvarex.cottonon.ga.GATrackerHelper;
import com.galvarex.cottonon.handy.Async;
import com.galvarex.cottonon.handy.Broadcast;
import com.galvarex.cottonon.handy.BroadcastCenter;
import com.galvarex.cottonon.handy.Device;
import com.galvarex.cottonon.handy.LocationCoordinate;
import com.galvarex.cottonon.model.Customer;
import com.galvarex.cottonon.model.StoresList;
import com.galvarex.cottonon.views.MapMarker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One instance receives every UI callback: marker taps, list row taps, my-location changes and
 * StoreCell delegate calls all route back here.
 */
public class StoresFragment extends TrackFragment implements GoogleMap.OnMyLocationChangeListener, GoogleMap.OnMarkerClickListener, AdapterView.OnItemClickListener, StoreCell.Delegate {
    private EditText _searchField;
    private View _enableLocationButton;
    private SupportMapFragment _mapFragment;
    private GoogleMap _mapView;
    private ListView _listView;
    private ProgressBar _loadingView;
    /**
     * Filled by loadStores from StoresList.sortStoresByLocation; position i here is list row i,
     * and marker snippets refer to these positions.
     */
    private List<Map<String, Object>> _stores;
    private Request _storesLoadingOperation;
    /**
     * Stays true until waitForMapLoad obtains the map, so the one-time setup in viewWillAppear and
     * waitForMapLoad depends on it.
     */
    private boolean _firstAppear = true;

    private View _guidelineView;

    /**
     * The point stores are sorted around; set by search geocoding and by each location change,
     * where a null Location makes it null.
     */
    private LatLng _location;

    public static Fragment newInstance() {
        return new StoresFragment();
    }

    @Override
    protected void loadView() {
        setViewGroup((ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.stores_fragment, null));
    }

    @Override
    public void viewWillAppear() {
        super.viewWillAppear();

        // One-time setup: look up views and attach the map fragment; the map itself is wired later
        // in waitForMapLoad.
        if (_firstAppear) {
            setTrackTitle("STORES");

            _searchField = (EditText) getView().findViewById(R.id.search_field);
            getView().findViewById(R.id.search_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    search();
                }
            });

            GoogleMapOptions mapOptions = new GoogleMapOptions();
            mapOptions.zoomControlsEnabled(false);
            mapOptions.compassEnabled(false);
            _mapFragment = SupportMapFragment.newInstance(mapOptions);
            // The commit is asynchronous, so getMap stays null for a while after this, which is
            // why waitForMapLoad polls instead of using the map here.
            getActivity().getSupportFragmentManager().beginTransaction().add(R.id.map_holder, _mapFragment).commit();

            _loadingView = (ProgressBar) getView().findViewById(R.id.loading_view);
            _loadingView.setVisibility(View.VISIBLE);

            _listView = (ListView) getView().findViewById(R.id.list_view);
            _listView.setOnItemClickListener(this);

            _guidelineView = getView().findViewById(R.id.guideline_view);

            waitForMapLoad();
        }

        // The my-location layer is turned off in viewDidDisappear and back on here; on first
        // appearance _mapView is still null and waitForMapLoad enables it instead.
        if (_mapView != null) {
            _mapView.setMyLocationEnabled(true);
        }
    }

    @Override
    public void viewDidDisappear() {
        super.viewDidDisappear();

        if (_mapView != null) {
            _mapView.setMyLocationEnabled(false);
        }
    }

    /**
     * Re-posts itself every 100 ms with no retry limit until getMap returns non-null; the first
     * success does the one-time wiring, and every success rechecks location services.
     */
    private void waitForMapLoad() {
        if (_mapFragment.getMap() == null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    waitForMapLoad();
                }
            }, 100);
        }
        else {
            if (_firstAppear) {
                _mapView = _mapFragment.getMap();
                _mapView.setOnMarkerClickListener(this);
                _mapView.setMyLocationEnabled(true);
                _firstAppear =false;

                //Start standard location updates
                startStandardUpdates();

                // Pre load Australia map
                loadMap(-25.782, 134.777, 3);

                // A "StoresRefreshed" broadcast reloads stores around the current _location
                // without moving the camera.
                BroadcastCenter.getInstance().addObserver(this, "StoresRefreshed", new BroadcastCenter.OnReceiveListener() {
                    @Override
                    public void onReceive(Broadcast broadcast) {
                        refreshStores();
                    }
                });
            }

            checkLocationServicesStatus();
        }
    }

    /**
     * Registers this fragment for location changes, then shows or hides the enable-location button
     * to match the current provider state.
     */
    private void startStandardUpdates() {
        _mapView.setOnMyLocationChangeListener(this);
        checkLocationServicesStatus();
    }

    private void refreshStores() {
        loadStores();
    }

    /**
     * Sends an analytics event with the customer's country, then geocodes the typed text; success
     * recentres the map and reloads stores around the result, while failure only hides the
     * spinner.
     */
    private void search() {
        GATrackerHelper.sendEvent("Store", "Search", Customer.getInstance().bCountry, 0);
        App.dismissKeyboard(_searchField);
        _loadingView.setVisibility(View.VISIBLE);

        DataLoader.geocode(_searchField.getText().toString(), new DataLoader.GeocodeSuccessListener() {
            @Override
            public void onSuccess(double latitude, double longitude) {
                _location = new LatLng(latitude, longitude);
                _mapView.animateCamera(CameraUpdateFactory.newLatLng(_location));
                _loadingView.setVisibility(View.GONE);
                loadStores();
            }
        }, new DataLoader.FailureListener() {
            @Override
            public void onFailure() {
                _loadingView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Rebuilds all markers and the list. Consecutive stores at exactly the same position share one
     * marker, and types are tracked as bits (1 for "cotton on" types, 2 for others). Example: A
     * (cotton on) at P, B (other) at P, C at Q gives marker "1" at P, which turns hybrid when B
     * arrives, and marker "2" at Q, with _numberArray [1, 1, 2].
     */
    private void loadStores() {
        if (getActivity() != null) {
            _stores = StoresList.sortStoresByLocation(new LocationCoordinate(_location));
            // When the sort returns nothing, the old markers, the old list and the visible spinner
            // are all left as they are.
            if (_stores != null && !_stores.isEmpty()) {
                _mapView.clear();

                _numberArray = new ArrayList<>();
                int index = 0;
                int markerIndex = 0;
                Marker lastMarker = null;
                MarkerOptions lastMarkerOptions = null;
                int markerType = 0;

                // A single MapMarker view is reused to render every marker bitmap, so each icon
                // must be set before toBitmap is called.
                MapMarker mapMarkerView = new MapMarker(getActivity());

                for (Map<String, Object> store : _stores) {

                    // Values are parsed through toString, so both string and numeric coordinate
                    // entries are accepted here.
                    LatLng storeLocation = new LatLng(Double.parseDouble(store.get("latitude").toString()), Double.parseDouble(store.get("longitude").toString()));

                    // Only the marker added last is compared, so duplicates merge only when the
                    // sort leaves them adjacent; lastMarkerOptions is set together with
                    // lastMarker, so it is non-null here.
                    if (lastMarker != null && storeLocation.latitude == lastMarkerOptions.getPosition().latitude && storeLocation.longitude == lastMarkerOptions.getPosition().longitude) {
                        if (store.get("type").toString().toLowerCase().startsWith("cotton on")) {
                            markerType |= 1;
                        }
                        else {
                            markerType |= 2;
                        }

                        // Value 3 means both bits are set, so stores of both kinds sit at this
                        // spot.
                        if (markerType == 3) {
                            // The case of overlapping two markers of different styles
                            mapMarkerView.setImageResourceID(R.drawable.map_marker_hybrid);
                            // markerIndex was already incremented after this marker was created,
                            // so it equals the number the marker first showed.
                            mapMarkerView.setLabel(String.format("%d", markerIndex));
                            lastMarker.setIcon(BitmapDescriptorFactory.fromBitmap(mapMarkerView.toBitmap()));
                        }
                    }
                    else {
                        MarkerOptions markerOptions = new MarkerOptions();
                        markerOptions.position(storeLocation);

                        int markerResourceID;
                        if (store.get("type").toString().toLowerCase().startsWith("cotton on")) {
                            markerResourceID = R.drawable.map_marker_red;
                            markerType = 1;
                        }
                        else {
                            markerResourceID = R.drawable.map_marker_black;
                            markerType = 2;
                        }

                        mapMarkerView.setImageResourceID(markerResourceID);
                        // Numbers are 1-based for display, while markerIndex counts markers added
                        // so far.
                        mapMarkerView.setLabel(String.format("%d", markerIndex + 1));
                        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(mapMarkerView.toBitmap()));

                        // The snippet holds the _stores position of the first store at this
                        // marker, which onMarkerClick uses as the list row to scroll to.
                        markerOptions.snippet(Integer.valueOf(index).toString());
                        lastMarker = _mapView.addMarker(markerOptions);
                        lastMarkerOptions = markerOptions;

                        markerIndex += 1;
                    }

                    // _numberArray[i] is the marker number of store i, so list rows show the same
                    // number as the map.
                    _numberArray.add(markerIndex);
                    index += 1;
                }

                _listView.setAdapter(new StoresListAdapter(getActivity()));
                _loadingView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Milliseconds, as Timer.schedule expects: 10 seconds without an accurate fix before the
     * watchdog fires.
     */
    private static final int LOCATION_WATCH_DOG_TIME = 10000;
    private Timer _watchDog;
    private LatLng _currentLocation;
    private ArrayList<Integer> _numberArray;
    /**
     * Never reset, so at most one watchdog is started for each fragment instance.
     */
    private boolean startedWatchDog = false;

    /**
     * The first call arms the watchdog. Every call records the location, and the first fix
     * accurate to under 200 m centres the map, stops listening, loads stores and cancels the
     * watchdog.
     */
    @Override
    public void onMyLocationChange(Location location) {
        if (!startedWatchDog) {
            startedWatchDog = true;

            if (_watchDog != null) {
                _watchDog.cancel();
                _watchDog.purge();
                _watchDog = null;
            }

            _watchDog = new Timer();
            _watchDog.schedule(new TimerTask() {
                @Override
                public void run() {
                    watchDogFired();
                    // The watchdog fires once; cancelling ends the timer's thread.
                    _watchDog.cancel();
                }
            }, LOCATION_WATCH_DOG_TIME);
        }

        // _currentLocation keeps the latest fix for the watchdog and for directions.
        _location = (location != null ? new LatLng(location.getLatitude(), location.getLongitude()) : null);
        _currentLocation = _location;
        if (location != null && location.getAccuracy() < 200) {
            CameraPosition position = CameraPosition.builder().target(new LatLng(location.getLatitude(), location.getLongitude())).zoom(14).build();
            _mapView.animateCamera(CameraUpdateFactory.newCameraPosition(position));
            // Unsubscribing keeps later fixes from moving the camera again;
            // checkLocationServicesStatus can subscribe again after providers are switched back
            // on.
            _mapView.setOnMyLocationChangeListener(null);
            loadStores();

            // Cancelling here keeps watchDogFired from running after an accurate fix has already
            // loaded stores.
            _watchDog.cancel();
            _watchDog.purge();
        }
    }

    /**
     * Runs on the Timer's thread, so the camera move and loadStores are posted to the main thread;
     * it centres on the last reported location, however inaccurate.
     */
    private void watchDogFired() {
        Async.doOnMainThread(new Async.Task() {
            @Override
            public void execute(Context context) {
                CameraPosition position = CameraPosition.builder().target(new LatLng(_currentLocation.latitude, _currentLocation.longitude)).zoom(14).build();
                _mapView.animateCamera(CameraUpdateFactory.newCameraPosition(position));
                _mapView.setOnMyLocationChangeListener(null);
                loadStores();
            }
        });
    }

    /**
     * When both GPS and network providers are off, a 35-unit-high button, sized through
     * Device.toPixels, is added once to the search bar and opens the guideline. When either
     * provider is on, that button is removed and location updates are subscribed again.
     */
    private void checkLocationServicesStatus() {
        if (getView() != null) {
            LocationManager locationManager = (LocationManager) App.CONTEXT.getSystemService(Context.LOCATION_SERVICE);

            boolean gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // The null check keeps repeated calls from adding a second button.
            if (!gps_enabled && !network_enabled && _enableLocationButton == null) {
                _enableLocationButton = new View(getActivity());
                _enableLocationButton.setBackgroundResource(R.drawable.enable_location_button);
                _enableLocationButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showLocationGuideline();
                    }
                });
                ((ViewGroup) getActivity().findViewById(R.id.search_bar_holder)).addView(_enableLocationButton, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Device.toPixels(35)));
            }
            else if (gps_enabled || network_enabled) {
                if (_enableLocationButton != null) {
                    ((ViewGroup) _enableLocationButton.getParent()).removeView(_enableLocationButton);
                    _enableLocationButton = null;
                    // Subscribing again lets a fix arrive even if an earlier accurate fix had
                    // removed the listener.
                    _mapView.setOnMyLocationChangeListener(this);
                }
            }
        }
    }

    /**
     * Tapping anywhere on the guideline overlay hides it again.
     */
    private void showLocationGuideline() {
        _guidelineView.setVisibility(View.VISIBLE);
        _guidelineView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissGuidelineView();
            }
        });
    }

    private void dismissGuidelineView() {
        _guidelineView.setVisibility(View.GONE);
    }

    /**
     * moveCamera jumps without animation, so the preset view is in place before any fix animates
     * the camera.
     */
    private void loadMap(double latitude, double longitude, float zoom) {
        CameraPosition position = CameraPosition.builder().target(new LatLng(latitude, longitude)).zoom(zoom).build();
        _mapView.moveCamera(CameraUpdateFactory.newCameraPosition(position));
        _mapView.setMyLocationEnabled(true);
        // Keeps the my-location dot while hiding the built-in button that would recentre the map.
        _mapView.getUiSettings().setMyLocationButtonEnabled(false);
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // The snippet was written by loadStores as the list position of the marker's first store.
        int index = Integer.parseInt(marker.getSnippet());
        _listView.smoothScrollToPosition(index);
        // Returning false keeps the map's default marker-tap behaviour as well as the list scroll.
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The row position matches the _stores index because the adapter is backed by _stores.
        Map<String, Object> store = _stores.get(i);
        _mapView.animateCamera(CameraUpdateFactory.newLatLng(new LatLng((Double) store.get("latitude"), (Double) store.get("longitude"))));
    }

    /**
     * Reverse-geocodes the current location and the store on a background thread, builds a Maps
     * directions URL and opens it on the main thread. Any exception is logged and leaves an
     * address empty or partial, and the store address is looked up only if the current location
     * produced one.
     */
    @Override
    public void getDirectionToStore(final Map<String, Object> store) {
        _loadingView.setVisibility(View.VISIBLE);

        Async.doOnBackgroundThread(getActivity(), new Async.Task() {
            @Override
            public void execute(Context mContext) {

                StringBuilder fromAddress = new StringBuilder();
                StringBuilder toAddress = new StringBuilder();

                try {
                    Geocoder geocoder = new Geocoder(mContext);
                    List<Address> addressList = geocoder.getFromLocation(_currentLocation.latitude, _currentLocation.longitude, 1);
                    if (addressList.size() > 0) {
                        // Fill the from address
                        for (int i = 0; i < Integer.MAX_VALUE; i++) {
                            String addressLine = addressList.get(0).getAddressLine(i);
                            if (addressLine == null) {
                                break;
                            }
                            // Each line gets a leading space, so lines stay separated and the
                            // outer trim removes the first space.
                            fromAddress.append(" " + addressLine);
                        }

                        // Fill the to address
                        Geocoder toGeocoder = new Geocoder(mContext);
                        addressList = toGeocoder.getFromLocation((Double) store.get("latitude"), (Double) store.get("longitude"), 1);
                        if (addressList.size() > 0) {
                            for (int i = 0; i < Integer.MAX_VALUE; i++) {
                                String addressLine = addressList.get(0).getAddressLine(i);
                                if (addressLine == null) {
                                    break;
                                }
                                toAddress.append(" " + addressLine);
                            }
                        }
                    }
                }
                catch (Exception ex) {
                    App.log(ex);
                }

                // Spaces become '+' and characters such as '&' or '#' are escaped, so the addresses
                // form valid query values in the URL.
                final String url = String.format("http://maps.google.com/maps?saddr=%s&daddr=%s",
                        Uri.encode(fromAddress.toString().trim(), " ,").replace(" ", "+"), Uri.encode(toAddress.toString().trim(), " ,").replace(" ", "+"));

                App.log(url);

                // Open in native Google Maps app
                Async.doOnMainThread(new Async.Task() {
                    @Override
                    public void execute(Context mContext) {
                        _loadingView.setVisibility(View.GONE);
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        // Setting the class name sends the intent straight to the Maps app
                        // activity instead of letting the system choose a handler.
                        intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                        getActivity().startActivity(intent);
                    }
                });
            }
        });
    }

    /**
     * Backed by whatever _stores held when it was built; loadStores creates a new adapter each
     * time instead of updating this one.
     */
    private class StoresListAdapter extends ArrayAdapter<Map<String, Object>> {

        public StoresListAdapter(Context context) {
            super(context, 0, _stores);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled cells already have their delegate, so only newly created cells get one.
            StoreCell view = (StoreCell) convertView;
            if (view == null) {
                view = new StoreCell(getContext());
                view.setDelegate(StoresFragment.this);
            }
            // Passes the store and its marker number from _numberArray, so the row label matches
            // the marker on the map.
            view.setData(getItem(position), _numberArray.get(position));

            return view;
        }
    }

}
