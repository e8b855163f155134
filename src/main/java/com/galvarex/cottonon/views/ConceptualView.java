/*
 * Shows the modules of one configured container as a scrolling list and decides, for each module,
 * whether it is hidden or locked. setContainerView resolves the container's module IDs, applies
 * the property rules and then the location rules, and reloadData builds the adapter from the
 * modules left visible. While the view is attached, a LocationClient delivers fixes to
 * onLocationChanged, which re-evaluates only the location-controlled modules and rebuilds the list
 * when any flag changes. A tap on a cell comes back through cellSelectedAtIndex, which picks a
 * fragment by module type or link and pushes it onto the navigation fragment.
 */
package com.galvarex.cottonon.views;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galvarex.cottonon.App;
import com.galvarex.cottonon.NavigationFragment;
import com.galvarex.cottonon.ViewFragment;
import com.galvarex.cottonon.ga.GATrackerHelper;
import com.galvarex.cottonon.model.ContainerView;
import com.galvarex.cottonon.model.ContentItemList;
import com.galvarex.cottonon.model.ImageType;
import com.galvarex.cottonon.model.Module;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ConceptualView extends ListView implements ModuleCell.Delegate, GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener, LocationListener {
    public interface Delegate {
        public void moduleViewed(String moduleID);
    }

    /**
     * Starts as a reference to null, so get() can be checked without a separate null test before a
     * delegate is set.
     */
    private WeakReference<Delegate> _conceptualViewDelegate = new WeakReference<Delegate>(null);
    private WeakReference<NavigationFragment> _navigationFragment;
    private ContainerView _containerView;
    private ArrayList<Module> _moduleList;
    private ArrayList<Module> _visibleModuleList;
    private TextView _emptyViewLabel;
    private LocationClient _locationClient;
    private LocationRequest _locationRequest;

    /**
     * Filled by setContainerView with the modules that passed the property rules and have location
     * controls; onLocationChanged walks only this list.
     */
    private ArrayList<Module> _locationControlledModules;

    public ConceptualView(Context context) {
        super(context);
        initVariables(context);
    }

    public ConceptualView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initVariables(context);
    }

    public ConceptualView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initVariables(context);
    }

    /**
     * Shared by all three constructors; the empty label and location client are created here but
     * only added and connected once the view is attached.
     */
    private void initVariables(Context context) {
        setDividerHeight(0);

        _emptyViewLabel = new TextView(getContext());
        _emptyViewLabel.setGravity(Gravity.CENTER);
        _emptyViewLabel.setBackgroundColor(Color.WHITE);
        _emptyViewLabel.setTextColor(Color.LTGRAY);
        _emptyViewLabel.setText(App.getSharedPreferences().getString("emEmptyView", "Nothing to see..."));

        _locationRequest = LocationRequest.create();
        _locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        // Updates are asked for every 5000 ms and may arrive as often as every 1000 ms.
        _locationRequest.setInterval(5000);
        _locationRequest.setFastestInterval(1000);

		_locationClient = new LocationClient(getContext(), this, this);
    }

    public void setConceptualViewDelegate(Delegate delegate) {
        _conceptualViewDelegate = new WeakReference<Delegate>(delegate);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The label is added as a sibling in the parent, filling it, and the parent check keeps a
        // second attach from adding it twice.
        if (_emptyViewLabel.getParent() == null) {
            ((ViewGroup)getParent()).addView(_emptyViewLabel, new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }

        // Skipping the call while connecting or connected avoids a duplicate connect on repeated
        // attaches; onConnected then starts the updates.
        if (!_locationClient.isConnecting() && !_locationClient.isConnected()) {
            _locationClient.connect();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the location updates; the next attach connects again.
        _locationClient.disconnect();
        super.onDetachedFromWindow();
    }

    public void setContainerView(ContainerView containerView) {
        // Compared by reference, so passing the same container object again does nothing and keeps
        // the current hidden and locked state.
        if (containerView != _containerView) {
            _containerView = containerView;

            _moduleList = new ArrayList<Module>();
            _locationControlledModules = new ArrayList<Module>();
            for (int i=0; i<_containerView.getContentList().size(); i++) {
                String moduleID = _containerView.getContentList().get(i);
                Module module = ContentItemList.getModuleByID(moduleID);

                if (module != null) {
                    _moduleList.add(module);
                    // Flags are reset first because modules come from a shared lookup and may
                    // still carry values from an earlier container.
                    module.isHidden = false;
                    module.isLocked = false;

                    if (module.propertyControls != null && module.propertyControls.size() > 0) {
                        // A module hidden by its properties is never checked for locking; isLocked
                        // stays false.
                        module.isHidden = module.shouldHideLockByProperties("hide");

                        if (!module.isHidden) {
                            module.isLocked = module.shouldHideLockByProperties("lock");
                        }
                    }

                    // Location rules apply only to modules the property rules left shown and
                    // unlocked, and only those are tracked for later fixes.
                    if (!module.isHidden && !module.isLocked && module.locationControls != null && module.locationControls.size() > 0) {
                        _locationControlledModules.add(module);
                        module.isHidden = module.canHideLockByLocations("hide");

                        if (!module.isHidden) {
                            module.isLocked = module.canHideLockByLocations("lock");
                        }
                    }
                }
            }

            reloadData();
            // Counts every resolved module, hidden ones included, so the empty label stays hidden
            // when at least one module ID was found.
            if (_moduleList.size() > 0) {
                _emptyViewLabel.setVisibility(View.GONE);
            } else {
                _emptyViewLabel.setVisibility(View.VISIBLE);
            }
        }
    }

    public void setNavigationFragment(NavigationFragment navigationFragment) {
        _navigationFragment = new WeakReference<NavigationFragment>(navigationFragment);
    }

    /**
     * Builds a fresh list of the non-hidden modules and a new adapter each time; cell indexes
     * refer to this list, not to _moduleList.
     */
    private void reloadData() {
        ArrayList<Module> list = new ArrayList<Module>();
        for (Module module : _moduleList) {
            if (!module.isHidden) {
                list.add(module);
            }
        }
        _visibleModuleList = list;

        setAdapter(new ModuleAdapter(getContext(), _visibleModuleList));
    }

    //** GooglePlayServicesClient.ConnectionCallbacks
	@Override
	public void onConnected(Bundle dataBundle) {
		// Updates go to onLocationChanged on this view until the client disconnects in
		// onDetachedFromWindow.
		_locationClient.requestLocationUpdates(_locationRequest, this);
	}

	@Override
	public void onDisconnected() {
	}

    //** GooglePlayServicesClient.OnConnectionFailedListener
	@Override
	public void onConnectionFailed(ConnectionResult result) {
	}

    //** LocationListener
    @Override
    public void onLocationChanged(Location location) {
        // Fixes with an accuracy radius of 200 metres or more are ignored, as are fixes before a
        // container has been set.
        if (location != null && location.getAccuracy() < 200 && _locationControlledModules != null) {
            boolean needToRefresh = false;

            for (Module module : _locationControlledModules) {
                boolean previousHiddenValue = module.isHidden;
                boolean previousLockedValue = module.isLocked;

                // If the module becomes hidden, isLocked is not recomputed and keeps its earlier
                // value.
                module.isHidden = module.shouldHideLock(location, "hide");

                if (!module.isHidden) {
                    module.isLocked = module.shouldHideLock(location, "lock");
                }

                // The list is rebuilt only when at least one module's hidden or locked flag
                // actually changed, so steady fixes cost no reload.
                if (module.isHidden != previousHiddenValue || module.isLocked != previousLockedValue) {
                    needToRefresh = true;
                }
            }

            if (needToRefresh) {
                reloadData();
            }
        }
    }

    //** ModuleCell.Delegate
    @Override
    public void cellSelectedAtIndex(ModuleCell cell, int index) {
        // The index is a position in the visible list, so it matches what the adapter showed.
        Module module = _visibleModuleList.get(index);
        module.setIsRead(true);

        if (_conceptualViewDelegate.get() != null) {
            _conceptualViewDelegate.get().moduleViewed(module.moduleID);
        }

        ViewFragment viewFragment = null;

        switch (module.type) {
            case LINK: {
                ImageType imageType = (ImageType) module.moduleData;
                String appURLScheme = App.getSharedPreferences().getString("schemeUrl", "null");
                String imageTypelink = imageType.link.toLowerCase();

                // The prefix test uses the lower-cased link, but the path is cut from the original
                // link, so the path keeps its case.
                if (imageTypelink.startsWith(appURLScheme)) {
                    String internalString = imageType.link.substring(appURLScheme.length());
                    // The path must split into an even number of parts; "view/42" gives type
                    // "view" and id "42", "a/b/module/7" gives type "module" and id "7", and
                    // "/view/42" splits into three parts and opens nothing.
                    String[] components = internalString.split("/");

                    if (components.length >= 2 && components.length%2 == 0) {
                        String type = components[components.length-2];
                        String id = components[components.length-1];

                        // A "view" type opens another ConceptualFragment for that id; any other
                        // type is treated as a module ID.
                        if (type.equalsIgnoreCase("view")) {
                            viewFragment = (ViewFragment) ConceptualFragment.newInstance(id);
                        } else {
                            Module subModule = ContentItemList.getModuleByID(id);

                            if (subModule != null) {
                                switch (subModule.type) {
                                    case LINK:
                                    case HTML:
                                    case VIDEO: {
                                        viewFragment = (ViewFragment) WebViewFragment.newInstance("module", subModule);
                                        break;
                                    }
                                    case GALLERY:
                                    case LOOKBOOK: {
                                        viewFragment = (ViewFragment) LookBookFragment.newInstance(subModule, 0);
                                        break;
                                    }
                                    default: {
                                        break;
                                    }
                                }
                            }
                        }
                    }
                } else if (imageTypelink.startsWith("http")) {
                    // External links open outside the app and return at once, skipping the
                    // tracking dimensions and the push below.
                    if (imageType.isExternalLink) {
                       App.openURL(getContext(), imageType.link); return;
                    } else {
                        viewFragment = (ViewFragment) WebViewFragment.newInstance("module", module);
                    }
                }
                break;
            }
            case HTML:
            case PDF:
            case VIDEO: {
                viewFragment = (ViewFragment) WebViewFragment.newInstance("module", module);
                break;
            }
            case GALLERY:
            case LOOKBOOK: {
                viewFragment = (ViewFragment) LookBookFragment.newInstance(module, 0);
                break;
            }
            default: {
                break;
            }
        }

        // The "Dim" map gives custom dimensions; for example {"3": "Shoes"} calls setCustom(3,
        // "Shoes").
        Map trackingCode = module.trackingCode;
        if (trackingCode != null) {
            Object dim = trackingCode.get("Dim");

            if (dim != null && dim instanceof Map) {
                for (Object key : ((Map)dim).keySet()) {
                    try {
                        // A key that is not a number or a value that is not a String throws, and
                        // only that entry is skipped.
                        GATrackerHelper.setCustom(Integer.parseInt(key.toString()), (String)((Map)dim).get(key));
                    } catch (Exception exception) { }
                }
            }
        }

        // Nothing is pushed when no fragment was chosen, such as for an unhandled type or a link
        // matching neither prefix.
        if (viewFragment != null && _navigationFragment.get() != null) {
            _navigationFragment.get().pushViewFragment(viewFragment);
        }
    }

    private class ModuleAdapter extends ArrayAdapter<Module> {
        public ModuleAdapter(Context context, List<Module> objects) {
            // The resource ID is 0 because getView builds the cells itself instead of inflating a
            // layout.
            super(context, 0, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ModuleCell view = (ModuleCell) convertView;
            // Recycled cells already have this view as their delegate, so only new cells get it
            // set.
            if (convertView == null) {
                view = new ModuleCell(parent.getContext());
                view.setDelegate(ConceptualView.this);
            }

            Module module = getItem(position);
            view.setData(module, position);

            return view;
        }
    }
}
