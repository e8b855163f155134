/*
 * Runs the camera tab: a square camera canvas between black top and bottom toolbars, over a
 * full-screen AR view, where the user can capture or pick a photo, lay a gallery overlay on it and
 * save the result to the media store. loadContent reads modules from the "AR" and "Overlay" views,
 * applies hide and lock rules, downloads missing files into the archive and then calls
 * loadContentCompletion, which points AR modules at their local files and loads posters and
 * videos. The AR session calls the Delegate methods to set up the image tracker and its data set,
 * and onInitARDone then builds the ARView and starts the camera. As a TargetDataSource the
 * fragment maps tracked target names to modules, render state and tap actions, but answers only
 * while no captured image or overlay is shown. Location updates re-evaluate hide and lock flags
 * and rebuild the label picker when overlay visibility changes.
 */
package com.galvarex.cottonon.play;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.galvarex.cottonon.App;
import com.galvarex.cottonon.CanvasActivity;
import com.galvarex.cottonon.R;
import com.galvarex.cottonon.TrackFragment;
import com.galvarex.cottonon.ViewFragment;
import com.galvarex.cottonon.ar.ARView;
import com.galvarex.cottonon.ar.Delegate;
import com.galvarex.cottonon.ar.Error;
import com.galvarex.cottonon.ar.RenderState;
import com.galvarex.cottonon.ar.Session;
import com.galvarex.cottonon.ar.TargetDataSource;
import com.galvarex.cottonon.ar.Texture;
import com.galvarex.cottonon.ar.VideoPlayer;
import com.galvarex.cottonon.handy.Archiver;
import com.galvarex.cottonon.handy.Async;
import com.galvarex.cottonon.handy.Device;
import com.galvarex.cottonon.handy.DownloadOperation;
import com.galvarex.cottonon.handy.Utils;
import com.galvarex.cottonon.handy.ViewUtils;
import com.galvarex.cottonon.model.ARContent;
import com.galvarex.cottonon.model.ContentItemList;
import com.galvarex.cottonon.model.ImageType;
import com.galvarex.cottonon.model.Module;
import com.galvarex.cottonon.model.OverlayGalleryItem;
import com.galvarex.cottonon.model.Views;
import com.galvarex.cottonon.views.ConceptualFragment;
import com.galvarex.cottonon.views.LookBookFragment;
import com.galvarex.cottonon.views.NestableImageView;
import com.galvarex.cottonon.views.SelectableImageView;
import com.galvarex.cottonon.views.WebViewFragment;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.qualcomm.vuforia.CameraDevice;
import com.qualcomm.vuforia.DataSet;
import com.qualcomm.vuforia.ImageTracker;
import com.qualcomm.vuforia.State;
import com.qualcomm.vuforia.Tracker;
import com.qualcomm.vuforia.TrackableResult;
import com.qualcomm.vuforia.TrackerManager;
import com.qualcomm.vuforia.Vuforia;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * One instance holds the UI, the AR session callbacks, the target data consulted by ARView and the
 * location callbacks, so these parts share the module lists, the render-state map and the captured
 * and overlay views.
 */
public class PlayFragment extends TrackFragment implements Delegate, TargetDataSource, GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener, LocationListener {

    ///////////////////////////////////////////////////////////////////////////////////
    // Constants
    private static final int SELECT_PHOTO_INTENT_REQUEST = 1;

    ///////////////////////////////////////////////////////////////////////////////////
    // Members
    private boolean _firstAppear = true;

    /**
     * Full-screen FrameLayout; the camera UI holder is added first and the ARView is inserted
     * later at index 0, so the GL view always sits underneath the toolbars.
     */
    private ViewGroup _rootView;
    /**
     * Tab bar owned by the host activity; this fragment only translates it vertically when the
     * label picker opens or the chrome auto-hides.
     */
    private View _tabBar;
    private LinearLayout _cameraUIView;
    private LinearLayout _cameraTopToolbar;
    private FrameLayout _cameraSquareCanvas;
    private LinearLayout _cameraBottomToolbar;
    /**
     * Gates autoHideChromeOnTargetMatch together with _chromeVisibilityForced; the shown code sets
     * it to true only on first appearance and to false when the chrome hides, so auto-hide runs at
     * most once per instance.
     */
    private boolean _chromeVisible;
    /**
     * Set by the fullscreen cancel button and never cleared, so once the user brings the chrome
     * back, later target matches do not hide it again.
     */
    private boolean _chromeVisibilityForced;
    /**
     * Filled by scanning Camera.getCameraInfo on first appearance; flipping is allowed only when
     * both are true.
     */
    private boolean _hasFrontCamera, _hasRearCamera;
    /**
     * Last torch state applied through setFlashEnabled; the flash button toggles it.
     */
    private boolean _flashEnabled;
    private MediaPlayer _cameraClickSound;

    /**
     * True only after startAR succeeded in onInitARDone; viewDidAppear uses it to decide whether
     * the camera is running and can take a focus mode.
     */
    private boolean _arInitialized;
    private Session _arSession;
    private ARView _arView;

    /**
     * Pending downloads for missing archive files; completion listeners and updateDownloadProgress
     * iterate it, and loadContentCompletion sets it to null.
     */
    private ArrayList<DownloadOperation> _downloadOperations;
    /**
     * Created inside showLoadingAnimation, so that method must run before any progress update.
     */
    private ProgressBar _downloadProgressView;

    /**
     * AR trigger modules that were not hidden when content was loaded; modules hidden at that time
     * are never added, so later location changes cannot bring them back.
     */
    private ArrayList<Module> _arModules;
    /**
     * Overlay gallery modules not hidden at load time; their items feed the label picker.
     */
    private ArrayList<Module> _overlayModules;

    private ImageView _cameraFlipOptionButton, _cameraFlashOptionButton;
    private ImageView _chooseImageButton, _chooseImageButtonChosen;
    private ImageView _cameraCaptureButton;
    private ImageView _chooseLabelButton, _chooseLabelButtonChosen;

    /**
     * Flash support per camera, keyed by the CameraDevice direction constant and filled lazily in
     * onInitARDone and flipCamera.
     */
    private HashMap<Integer, Boolean> _flashSupported = new HashMap<Integer, Boolean>();
    /**
     * Holds a CameraDevice.CAMERA_DIRECTION value, not a Camera.CameraInfo facing value; code that
     * needs the latter converts explicitly.
     */
    private int _currentCamera;

    /**
     * Created on demand inside the square canvas; while it holds a drawable, environmentIsActive
     * returns false and targets stop answering.
     */
    private NestableImageView _capturedImageView;
    /**
     * Nested inside _capturedImageView, so saving the captured view renders the overlay on top of
     * the photo.
     */
    private ImageView _overlayImageView;

    /**
     * Set the first time setDefaultChooseImageThumbnail runs; while it is non-null that method
     * does not call initLoader again.
     */
    private Loader<Cursor> _photoLibrary;

    private LinearLayout _chooseLabelSelector;
    private HorizontalScrollView _chooseLabelScrollView;
    /**
     * Set only at the end of the open and close animations, so reloadLabels sees the picker as
     * open only after it has finished sliding in.
     */
    private boolean _chooseLabelOpened;
    /**
     * Flattened items from visible overlay modules; each picker button's tag is its index in this
     * list.
     */
    private ArrayList<OverlayGalleryItem> _allOverlayItems;

    /**
     * Save and cancel column placed over the capture button after an image is captured, and
     * removed again by cancelOverlay.
     */
    private LinearLayout _overlayActionButtonsView;

    /**
     * Set in doLoadTrackersData and released in doUnloadTrackersData; targetCount and the index
     * lookups read from it.
     */
    private DataSet _targetDataSet;
    /**
     * Render state per AR module, keyed by moduleID; entries exist only for modules that were
     * visible at load time.
     */
    private HashMap<String, RenderState> _targetRenderState;

    private LocationClient _locationClient;
    /**
     * Set just before pushing a child fragment so viewDidDisappear keeps video positions; both
     * lifecycle methods clear it after use.
     */
    private boolean _childControllerPushed;

    ///////////////////////////////////////////////////////////////////////////////////
    // Class methods
    public static Fragment newInstance()
    {
        // Takes no arguments; all views and state are built on first appearance rather than here.
        Fragment fragment = new PlayFragment();
        return fragment;
    }

    ///////////////////////////////////////////////////////////////////////////////////
    // ViewFragment methods
    @Override
    protected void loadView()
    {
        // The root must accept focus in touch mode, otherwise the key listener below would not
        // receive the Back key.
        super.loadView();
        _rootView = new FrameLayout(getActivity());
        _rootView.setBackgroundColor(Color.WHITE);
        // For Back hardware button handling
        _rootView.setFocusableInTouchMode(true);
        // Back pauses every video player, then returns false so the event still reaches the normal
        // back handling.
        _rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK)
                {
                    if (_arView != null)
                    {
                        _arView.pauseAllPlayers(-1);
                    }
                }
                return false;
            }
        });
        // Hands the root to the base class, which owns attaching it.
        this.setViewGroup(_rootView);
    }

    @Override
    public void viewWillAppear()
    {
        super.viewWillAppear();
        // The whole UI, session, location client and content load are built once; later
        // appearances only resume what viewDidAppear handles.
        if (_firstAppear)
        {
            _firstAppear = false;
            setTrackTitle("PLAY");
            _chromeVisible = true;
            // Requires the host activity to be a CanvasActivity.
            _tabBar = ((CanvasActivity)getActivity()).getTabBar();
            // UI
            FrameLayout cameraUIViewHolder = new FrameLayout(getActivity());
            // The holder stacks the vertical camera UI: a fixed-height top toolbar, a square
            // canvas and a bottom area that takes the remaining height.
            _rootView.addView(cameraUIViewHolder, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

            _cameraUIView = new LinearLayout(getActivity());
            _cameraUIView.setOrientation(LinearLayout.VERTICAL);
            cameraUIViewHolder.addView(_cameraUIView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

            // Top
            _cameraTopToolbar = new LinearLayout(getActivity());
            // The large top padding keeps the buttons clear of the tab bar laid over the top; the
            // toolbar height below adds this padding to Device.toPixels(50), so the buttons sit in
            // the last band.
            _cameraTopToolbar.setPadding(0, Device.toPixels(61), 0, 0);
            _cameraTopToolbar.setBackgroundColor(Color.BLACK);
            _cameraUIView.addView(_cameraTopToolbar, new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Device.toPixels(50) + _cameraTopToolbar.getPaddingTop(), 0));

            // Canvas
            _cameraSquareCanvas = new FrameLayout(getActivity());
            // Width and height are both Device.SCREEN_WIDTH, which makes the canvas square;
            // captured and picked images are cropped to this area.
            _cameraUIView.addView(_cameraSquareCanvas, new LinearLayout.LayoutParams(Device.SCREEN_WIDTH, Device.SCREEN_WIDTH, 0));

            FrameLayout bottomViews = new FrameLayout(getActivity());
            // Zero height with weight 1 gives this area all vertical space left after the toolbar
            // and the square canvas.
            _cameraUIView.addView(bottomViews, new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 0, 1));
            // Bottom
            _cameraBottomToolbar = new LinearLayout(getActivity());
            _cameraBottomToolbar.setBackgroundColor(Color.BLACK);
            _cameraBottomToolbar.setPadding(0, Device.toPixels(10), 0, Device.toPixels(10));
            // Added before the fullscreen cancel button, which is then inserted at index 0 so it
            // is drawn under the toolbar and shows only when the toolbar slides away.
            bottomViews.addView(_cameraBottomToolbar);
            {
                // Top toolbar Flip option button
                _cameraFlipOptionButton = new ImageView(getActivity());
                _cameraFlipOptionButton.setImageResource(R.drawable.camera_flip);
                // Equal weights make the buttons in each toolbar share its width evenly.
                LinearLayout.LayoutParams bParams = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, 1);
                bParams.gravity = Gravity.CENTER_VERTICAL;
                bParams.rightMargin = Device.toPixels(6);
                _cameraFlipOptionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        cameraFlipOptionButtonTapped();
                    }
                });
                _cameraTopToolbar.addView(_cameraFlipOptionButton, bParams);
            }
            {
                // Top toolbar Flash option button
                _cameraFlashOptionButton = new ImageView(getActivity());
                _cameraFlashOptionButton.setImageResource(R.drawable.camera_flash_off);
                LinearLayout.LayoutParams bParams = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, 1);
                bParams.gravity = Gravity.CENTER_VERTICAL;
                bParams.leftMargin = Device.toPixels(30);
                _cameraFlashOptionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        cameraFlashOptionButtonTapped();
                    }
                });
                _cameraTopToolbar.addView(_cameraFlashOptionButton, bParams);
            }
            {
                // Bottom toolbar Choose Image button
                FrameLayout buttonHolder = new FrameLayout(getActivity());
                LinearLayout.LayoutParams bParams = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, 1);
                bParams.gravity = Gravity.CENTER_VERTICAL;
                bParams.leftMargin = Device.toPixels(14);
                _cameraBottomToolbar.addView(buttonHolder, bParams);

                FrameLayout buttonHolderInner = new FrameLayout(getActivity());
                buttonHolder.addView(buttonHolderInner, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

                _chooseImageButton = new ImageView(getActivity());
                _chooseImageButton.setImageResource(R.drawable.camera_select_image);
                // Both choose buttons and their thumbnails start invisible; configureForOverlays
                // fades them in once content loading completes.
                _chooseImageButton.setVisibility(View.INVISIBLE);
                _chooseImageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        chooseImageButtonTapped();
                    }
                });
                buttonHolderInner.addView(_chooseImageButton);

                _chooseImageButtonChosen = new ImageView(getActivity());
                _chooseImageButtonChosen.setScaleType(ImageView.ScaleType.CENTER_CROP);
                _chooseImageButtonChosen.setVisibility(View.INVISIBLE);
                // The chosen thumbnail is a 40-by-40 square offset by 5 on the left and top, drawn
                // over the button icon inside the same inner holder.
                FrameLayout.LayoutParams bcParams = new FrameLayout.LayoutParams(Device.toPixels(40), Device.toPixels(40));
                bcParams.setMargins(Device.toPixels(5), Device.toPixels(5), 0, 0);
                buttonHolderInner.addView(_chooseImageButtonChosen, bcParams);
            }
            {
                // Bottom toolbar Camera Capture Button
                FrameLayout buttonHolder = new FrameLayout(getActivity());
                LinearLayout.LayoutParams bParams = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, 1);
                bParams.gravity = Gravity.CENTER_VERTICAL;
                _cameraBottomToolbar.addView(buttonHolder, bParams);

                _cameraCaptureButton = new ImageView(getActivity());
                _cameraCaptureButton.setImageResource(R.drawable.camera_button);
                _cameraCaptureButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        cameraCaptureButtonTapped();
                    }
                });
                buttonHolder.addView(_cameraCaptureButton, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            }
            {
                // Bottom toolbar Choose Label Button
                FrameLayout buttonHolder = new FrameLayout(getActivity());
                LinearLayout.LayoutParams bParams = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, 1);
                bParams.gravity = Gravity.CENTER_VERTICAL;
                bParams.rightMargin = Device.toPixels(14);
                _cameraBottomToolbar.addView(buttonHolder, bParams);

                FrameLayout buttonHolderInner = new FrameLayout(getActivity());
                buttonHolder.addView(buttonHolderInner, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

                _chooseLabelButton = new ImageView(getActivity());
                _chooseLabelButton.setImageResource(R.drawable.camera_select_label);
                _chooseLabelButton.setVisibility(View.INVISIBLE);
                _chooseLabelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        chooseLabelButtonTapped();
                    }
                });
                buttonHolderInner.addView(_chooseLabelButton);

                _chooseLabelButtonChosen = new ImageView(getActivity());
                _chooseLabelButtonChosen.setScaleType(ImageView.ScaleType.CENTER_CROP);
                _chooseLabelButtonChosen.setVisibility(View.INVISIBLE);
                FrameLayout.LayoutParams bcParams = new FrameLayout.LayoutParams(Device.toPixels(40), Device.toPixels(40));
                bcParams.setMargins(Device.toPixels(5), Device.toPixels(5), 0, 0);
                buttonHolderInner.addView(_chooseLabelButtonChosen, bcParams);
            }
            {
                // Fullscreen cancel button, placed beneath the bottom toolbar
                ImageView fullscreenCancelOverlay = new ImageView(getActivity());
                fullscreenCancelOverlay.setImageResource(R.drawable.camera_fullscreen_cancel);
                fullscreenCancelOverlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        forceChromeVisible();
                    }
                });
                FrameLayout.LayoutParams cParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                cParams.bottomMargin = Device.toPixels(15);
                // Index 0 places the cancel button beneath the bottom toolbar in drawing order.
                bottomViews.addView(fullscreenCancelOverlay, 0, cParams);
            }
            // Is Flip option enabled
            for (int i = 0; i < Camera.getNumberOfCameras(); i++)
            {
                // Each camera is classified by facing; cameras facing neither way change neither
                // flag.
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
                {
                    _hasRearCamera = true;
                }
                else if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                {
                    _hasFrontCamera = true;
                }
            }
            // Configure Flip option
            _cameraFlipOptionButton.setEnabled(_hasRearCamera && _hasFrontCamera);
            // A disabled flip button is shown at half opacity.
            _cameraFlipOptionButton.setAlpha(_cameraFlipOptionButton.isEnabled() ? 1.0f : 0.5f);
            // Show Loading animation
            showInitialisingAnimation(true);

            // Load App AR content and existing download operations for it.
            loadContent();

            // Init the AR Session
            _arSession = new Session(this);
            // By now loadContent has built _targetRenderState, which configureARView iterates when
            // the session reports that initialisation is done.
            _arSession.initAR(getActivity(), ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            // The client is connected and disconnected in viewDidAppear and viewDidDisappear; this
            // object receives its callbacks.
            _locationClient = new LocationClient(getActivity(), this, this);

            // Plays the system camera click; MediaPlayer.create returns null when it cannot load
            // the file, and onDestroy checks for null before release.
            _cameraClickSound = MediaPlayer.create(getActivity(), Uri.parse("file:///system/media/audio/ui/camera_click.ogg"));

            // Default label image
            setDefaultChooseImageThumbnail();

            // The guideline is shown once; the flag is committed right away, so it stays hidden on
            // the next run even if this one is never dismissed.
            if (!App.getSharedPreferences().getBoolean("PlayGuidelineShown", false))
            {
                final View firstTimeView = new View(getActivity());
                firstTimeView.setBackgroundResource(R.drawable.play_guideline);
                firstTimeView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((ViewGroup) view.getParent()).removeView(view);
                    }
                });
                _rootView.addView(firstTimeView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                // Uses commit, which writes synchronously, so the flag is stored before the method
                // returns.
                App.getSharedPreferences().edit().putBoolean("PlayGuidelineShown", true).commit();
            }
        }
    }

    @Override
    public void viewDidAppear()
    {
        super.viewDidAppear();

        // The session exists only after the first appearance has run; resumeAR errors are logged
        // and do not stop the rest of the method.
        if (_arSession != null)
        {
            try
            {
                _arSession.resumeAR();
                // Focus is set only once the camera was started in onInitARDone; before that there
                // is no running camera to configure.
                if (_arInitialized)
                {
                    CameraDevice.getInstance().setFocusMode(CameraDevice.FOCUS_MODE.FOCUS_MODE_CONTINUOUSAUTO);
                }
            }
            catch (Error ex)
            {
                App.log(ex.getString());
            }
            if (_arView != null)
            {
                _arView.setVisibility(View.VISIBLE);
                _arView.onResume();
                // getRenderState returns null for targets whose content is not loaded or while a
                // captured image or overlay is shown, so only those targets get a reload request.
                for (int i = 0; i < targetCount(); i++)
                {
                    RenderState renderState = getRenderState(i);
                    if (renderState != null && renderState.videoPlayer != null)
                    {
                        // The video players were unloaded in viewDidDisappear, so request a reload.
                        // Playback resumes unless a child fragment had been pushed.
                        renderState.videoWasPlaying = !_childControllerPushed;
                        renderState.videoLoadRequested = true;
                    }
                }
            }
        }

        if (_locationClient != null)
        {
            // Connecting leads to onConnected, which requests the location updates.
            _locationClient.connect();
        }

        // Cleared after use so a later disappearance without a pushed child resets the video
        // positions.
        _childControllerPushed = false;
    }

    @Override
    public void viewDidDisappear()
    {
        super.viewDidDisappear();
        if (_arView != null)
        {
            // Hidden and paused first so the GL view stops rendering before the players under it
            // are unloaded.
            _arView.setVisibility(View.INVISIBLE);
            _arView.onPause();
        }
        // Unload video players.
        if (_targetRenderState != null)
        {
            for (RenderState ts : _targetRenderState.values())
            {
                if (ts.videoPlayer != null)
                {
                    // Position and playing state are read only from players that can play on the
                    // texture; other players are unloaded with their saved values left as they
                    // are.
                    if (ts.videoPlayer.isPlayableOnTexture())
                    {
                        if (_childControllerPushed)
                        {
                            // Keep track of where the player was before unloading it when a child
                            // fragment was pushed.
                            ts.videoSeekPosition = ts.videoPlayer.getCurrentPosition();
                            ts.videoWasPlaying = ts.videoPlayer.getStatus() == VideoPlayer.MEDIA_STATE.PLAYING;
                        }
                        else
                        {
                            // Otherwise reset the position.
                            ts.videoSeekPosition = 0;
                            ts.videoWasPlaying = false;
                        }
                    }
                    // Every player is unloaded on disappearance; configureARView or viewDidAppear
                    // request a reload later.
                    ts.videoPlayer.unload();
                }
            }
        }
        // Cleared once positions are captured; viewDidAppear reads the flag as it stands when the
        // fragment returns.
        _childControllerPushed = false;

        // Turn flash off if it's on
        setFlashEnabled(false);

        try
        {
            if (_arSession != null)
            {
                // Pause errors of any type are logged so the location client below is still
                // disconnected.
                _arSession.pauseAR();
            }
        }
        catch (Exception ex)
        {
            App.log("Error pausing AR: " + ex);
        }

        if (_locationClient != null)
        {
            // Stops location updates while the fragment is not visible.
            _locationClient.disconnect();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        if (_arSession != null)
        {
            _arSession.onConfigurationChanged();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only a successful result for the photo picker request is handled; other codes and
        // cancelled picks are ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == SELECT_PHOTO_INTENT_REQUEST)
        {
            photoLibraryImageChosen(data.getData());
        }
    }

    @Override
    public void onDestroy() {
        // Players are deinitialised and poster textures dropped before the session stops, then the
        // click sound is released.
        super.onDestroy();
        // Deinit video players.
        if (_targetRenderState != null)
        {
            for (RenderState ts : _targetRenderState.values())
            {
                if (ts.videoPlayer != null)
                {
                    ts.videoPlayer.deinit();
                }
                ts.videoPlayer = null;
                ts.posterImageTexture = null;
            }
        }

        try
        {
            if (_arSession != null)
            {
                // Errors from stopAR are logged so the sound release still runs.
                _arSession.stopAR();
            }
        }
        catch (Error ex)
        {
            App.log(ex.getString());
        }

        if (_cameraClickSound != null)
        {
            _cameraClickSound.release();
        }

        // Free AR content components
        System.gc();
    }

    ///////////////////////////////////////////////////////////////////////////////////
    // Private methods
    private void showInitialisingAnimation(boolean show)
    {
        // The view ID doubles as the lookup key through the activity, so a second call finds the
        // same view instead of adding another.
        int tag = 123456;
        ImageView initialiser = (ImageView)getActivity().findViewById(tag);
        if (show)
        {
            // The capture button shows its loading image while AR initialises; hiding restores the
            // normal image.
            _cameraCaptureButton.setImageResource(R.drawable.camera_button_loading);
            if (initialiser == null)
            {
                initialiser = new ImageView(getActivity());
                initialiser.setId(tag);
                initialiser.setImageResource(R.drawable.camera_initialising);
                _cameraSquareCanvas.addView(initialiser, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            }
        }
        else
        {
            _cameraCaptureButton.setImageResource(R.drawable.camera_button);
            if (initialiser != null)
            {
                // Hidden with GONE rather than removed; a later show call finds the existing view
                // and changes only the capture button image.
                initialiser.setVisibility(View.GONE);
            }
        }
    }

    private void showLoadingAnimation(boolean show)
    {
        int tag = 654321;
        // A separate ID from the initialising view lets both indicators coexist in the canvas.
        LinearLayout initialiser = (LinearLayout)getActivity().findViewById(tag);
        if (show)
        {
            if (initialiser == null)
            {
                initialiser = new LinearLayout(getActivity());
                initialiser.setId(tag);
                initialiser.setOrientation(LinearLayout.VERTICAL);

                ImageView image = new ImageView(getActivity());
                image.setImageResource(R.drawable.ar_content_initialising);
                initialiser.addView(image);

                // Assigned here, so updateDownloadProgress works only after this branch has run;
                // loadContent calls this method before it starts any download.
                _downloadProgressView = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleHorizontal);
                _downloadProgressView.setProgressDrawable(getResources().getDrawable(R.drawable.ar_content_initialising_progress));
                // Progress runs from 0 to 100 and matches the percentage computed in
                // updateDownloadProgress.
                _downloadProgressView.setMax(100);
                LinearLayout.LayoutParams pParams = new LinearLayout.LayoutParams(Device.toPixels(41), Device.toPixels(4));
                pParams.setMargins(0, Device.toPixels(5), 0, 0);
                initialiser.addView(_downloadProgressView, pParams);

                // Placed at the top right of the square canvas, clear of the centred initialising
                // image.
                FrameLayout.LayoutParams cParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.RIGHT);
                cParams.setMargins(0, Device.toPixels(21), Device.toPixels(12), 0);

                _cameraSquareCanvas.addView(initialiser, cParams);
            }
            // Made visible on every show call, including when the view already exists from an
            // earlier load.
            initialiser.setVisibility(View.VISIBLE);
        }
        else
        {
            if (initialiser != null)
            {
                initialiser.setVisibility(View.GONE);
            }
        }
    }

    private void configureARView()
    {
        // The view gets this fragment as its target data source and the same session; it stays
        // invisible until startAR succeeds in onInitARDone.
        _arView = new ARView(getActivity(), this, _arSession);
        _arView.setVisibility(View.INVISIBLE);
        // Every touch on the camera preview goes through cameraPreviewTapped, which forwards only
        // ACTION_DOWN to the view.
        _arView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                return cameraPreviewTapped(view, motionEvent);
            }
        });
        // Each video target is reset to request a fresh load from position zero in a non-playing
        // state, because the new GL view has no playback texture yet.
        for (RenderState ts : _targetRenderState.values())
        {
            if (ts.videoPlayer != null)
            {
                ts.videoPlaybackTextureID = -1;
                ts.videoLoadRequested = true;
                ts.videoWasPlaying = false;
                ts.videoSeekPosition = 0;
            }
        }
        // Activated before it is attached below the UI.
        _arView.setActive(true);

        // Add the AR GL View at the index 0, to stay underneath the
        // already added UI
        _rootView.addView(_arView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void loadContent()
    {
        // Show loading animation
        showLoadingAnimation(true);

        // Read AR Content from App model
        //
        // Load AR trigger modules
        _arModules = new ArrayList<Module>();
        // Load Gallery overlays
        _overlayModules = new ArrayList<Module>();
        // Load state data used in AR rendering
        _targetRenderState = new HashMap<String, RenderState>();
        // Files that don't exist in the archive yet are downloaded; once all downloads are
        // finished (or if there is nothing to download) loadContentCompletion is called.

        Iterator<String> i = Views.getViewByName("AR").getContentList().iterator();
        // Module IDs that are unknown, or that are not AR triggers, are skipped.
        while (i.hasNext())
        {
            String moduleID = i.next();
            Module content = ContentItemList.getModuleByID(moduleID);
            if (content != null && content.type == Module.Type.AR_TRIGGER)
            {
                // Hide and lock are evaluated before filtering, so a module hidden by its controls
                // gets neither a list entry nor render state.
                configureLockHideStateForModule(content);
                if (!content.isHidden)
                {
                    _arModules.add(content);
                    ARContent arContent = (ARContent) content.moduleData;
                    RenderState ts = new RenderState();
                    // Render state is keyed by moduleID; getRenderState finds the module first and
                    // then looks up this entry.
                    _targetRenderState.put(content.moduleID, ts);
                    // Set up the video playback internal data structures and objects
                    if (arContent.type == ARContent.Type.VIDEO)
                    {
                        // One player per video target, initialised here and deinitialised only in
                        // onDestroy; lifecycle methods unload and reload it in between.
                        ts.videoPlayer = new VideoPlayer();
                        ts.videoPlayer.init();
                        ts.videoPlayer.setActivity(getActivity());
                    }
                }
            }
        }

        // Overlay modules go through the same hide and lock evaluation, but need no render state.
        i = Views.getViewByName("Overlay").getContentList().iterator();
        while (i.hasNext())
        {
            String moduleID = i.next();
            Module content = ContentItemList.getModuleByID(moduleID);
            if (content != null && content.type == Module.Type.OVERLAY_GALLERY)
            {
                configureLockHideStateForModule(content);
                if (!content.isHidden)
                {
                    _overlayModules.add(content);
                }
            }
        }

        // Remote paths to fetch; a path already in the archive is skipped below.
        ArrayList<String> filesToDownload = new ArrayList<String>();

        // AR Content
        for (Module m : _arModules)
        {
            ARContent content = (ARContent) m.moduleData;
            // The off thumbnail is optional; the media URL of every AR module is always queued.
            if (m.offThumbnail != null && !m.offThumbnail.equals(""))
            {
                filesToDownload.add(m.offThumbnail);
            }
            filesToDownload.add(content.mediaURL);
        }

        // Overlay Gallery Content
        for (Module m : _overlayModules)
        {
            // For overlay gallery modules, moduleData holds the list of gallery items, each with
            // up to three image files.
            for (OverlayGalleryItem item : (ArrayList<OverlayGalleryItem>)m.moduleData)
            {
                if (item.overlayImage != null && item.overlayImage.image != null && !item.overlayImage.image.equals(""))
                {
                    filesToDownload.add(item.overlayImage.image);
                }
                if (item.thumbnailOff != null &&item.thumbnailOff.image != null && !item.thumbnailOff.image.equals(""))
                {
                    filesToDownload.add(item.thumbnailOff.image);
                }
                if (item.thumbnailOn != null && item.thumbnailOn.image != null && !item.thumbnailOn.image.equals(""))
                {
                    filesToDownload.add(item.thumbnailOn.image);
                }
            }
        }

        _downloadOperations = new ArrayList<DownloadOperation>();
        Iterator<String> iter = filesToDownload.iterator();
        while (iter.hasNext())
        {
            // Only the last path component names the local file, so a path ending in clip.mp4 maps
            // to the archive path plus clip.mp4, and two paths ending in the same name share one
            // archive file.
            final String path = iter.next();
            // Local file path in the archive
            final String localPath = Archiver.getArchivePath() + App.getLastPathComponent(path);
            // Download the file only if it doesn't exist already.
            if (!new File(localPath).exists())
            {
                // Downloads go to a .temp file and are renamed on completion, so a partial file
                // never sits at the final path and cannot satisfy the existence check on a later
                // run.
                final DownloadOperation operation = new DownloadOperation(getActivity(), path, localPath + ".temp", localPath);
                operation.setOnProgressListener(new DownloadOperation.OnProgressListener() {
                    @Override
                    public void onProgress(long totalBytesRead, long totalBytesToRead)
                    {
                        // Byte counts are summed over all operations rather than for this one, so
                        // the bar shows overall progress.
                        updateDownloadProgress();
                    }
                });
                operation.setOnCompletionListener(new DownloadOperation.OnCompletionListener() {
                    @Override
                    public void onCompletion()
                    {
                        // Rename file
                        new File(operation.getTempPath()).renameTo(new File(operation.getFinalPath()));
                        // If this is the last download to finish, complete the content loading.
                        boolean lastPathFinished = true;
                        // Each completion scans the whole list; only the completion that finds
                        // every operation finished calls loadContentCompletion.
                        for (DownloadOperation op : _downloadOperations)
                        {
                            if (!op.isFinished())
                            {
                                lastPathFinished = false;
                                break;
                            }
                        }
                        // Completion runs inside the listener of the final download.
                        if (lastPathFinished)
                        {
                            loadContentCompletion();
                        }
                    }
                });
                _downloadOperations.add(operation);
            }
        }
        // Operations start only after the list is complete and all listeners are set, so an early
        // finisher cannot see a partial list and complete too soon.
        if (_downloadOperations.size() > 0)
        {
            Iterator<DownloadOperation> opIter = _downloadOperations.iterator();
            while (opIter.hasNext())
            {
                DownloadOperation operation = opIter.next();
                // Downloads run concurrently; their order of completion does not matter.
                operation.execute();
            }
        }
        else
        {
            // With nothing to download, completion runs synchronously, before the AR session is
            // created, so _arView is null and video loading is left to the requests set in
            // configureARView.
            loadContentCompletion();
        }
    }

    /// Will be executed when all the downloads are finished, or when downloads are skipped because
    /// the files where already downloaded. This is the place to refresh the AR view and assign
    /// content.
    private void loadContentCompletion()
    {
        // Set loaded content on AR objects
        App.log("loadContentCompletion - start. _arModule.size: " + _arModules.size());
        // A module's content becomes visible to tracking only through this loop, since getContent
        // requires mediaLoaded.
        for (Module content : _arModules)
        {
            ARContent arContent = (ARContent) content.moduleData;
            // Rebuilds the same archive path that loadContent used when deciding what to download.
            String mediaPath = Archiver.getArchivePath() + App.getLastPathComponent(arContent.mediaURL);
            // Image content uses its own file as the poster; video uses the configured off
            // thumbnail when there is one, and the existence check below decides whether a poster
            // loads.
            String thumbPath = "null";
            if (arContent.type == ARContent.Type.IMAGE)
            {
                // For images, the poster is the image itself
                thumbPath = mediaPath;
            }
            else if (content.offThumbnail != null && !content.offThumbnail.equals(""))
            {
                thumbPath = Archiver.getArchivePath() + App.getLastPathComponent(content.offThumbnail);
            }
            App.logf("loadContentCompletion - with module ID: %s, type: %s, hidden: %b, exists: %s, path: %s", content.moduleID, arContent.type.toString(), content.isHidden, new File(mediaPath).exists() ? "true":"false", mediaPath);
            if (new File(mediaPath).exists())
            {
                // Point the media URL at the local file.
                arContent.mediaURL = mediaPath;
                // Only modules whose file exists are marked loaded; a failed download leaves its
                // target without content, so it neither renders nor takes taps.
                arContent.mediaLoaded = true;
                // The poster texture is decoded here; video is wired up only when the ARView
                // already exists, meaning downloads finished after AR initialisation, by binding
                // textures, attaching the surface texture and loading the local file.
                RenderState ts = _targetRenderState.get(content.moduleID);
                // Load the poster file in a texture if it is available
                if (new File(thumbPath).exists())
                    ts.posterImageTexture = Texture.loadTextureFromBitmap(BitmapFactory.decodeFile(thumbPath));
                // Configure video player
                if (_arView != null && arContent.type == ARContent.Type.VIDEO)
                {
                    // Set the video playback textureIDs
                    _arView.bindVideoPlaybackTextures();
                    // Pass the surface texture to the video player for decoding frames onto it
                    if (ts.videoPlayer.setupSurfaceTexture(ts.videoPlaybackTextureID))
                    {
                        // Load the video itself
                        if (ts.videoPlayer.loadMedia(arContent.mediaURL, ts.videoCanRequestType, ts.videoShouldPlayImmediately, 0))
                        {
                            // loadMedia receives the request type and autoplay flag held in the
                            // render state and a start position of zero.
                            App.log("loadContentCompletion - Media loaded in video player");
                        }
                        else
                        {
                            App.log("loadContentCompletion - Media failed to load in video player");
                        }
                    }
                    else
                    {
                        App.log("loadContentCompletion - Didn't load media in video player, setupSurfaceTexture returned false.");
                    }
                }
                else
                {
                    App.log("loadContentCompletion - Image content set (no video AR Content)");
                }
            }
            else
            {
                // The media URL stays remote and mediaLoaded stays as it was, so this target gets
                // no content.
                App.log("loadContentCompletion - didn't set content, because media file doesn't exist");
            }
        }
        _downloadOperations = null;

        // Refresh the overlays if they are loaded
        configureForOverlays();

        // Hide loading animation
        showLoadingAnimation(false);
    }

    /**
     * Flags are recomputed from scratch; property controls decide first, and location controls are
     * consulted only when properties left the module both visible and unlocked.
     */
    private void configureLockHideStateForModule(Module module)
    {
        // Reset first so a module with no controls ends up visible and unlocked.
        module.isHidden = false;
        module.isLocked = false;
        // Setting isHidden and isLocked flags to yes if the propertyControls had
        // any effect on the content.
        if (module.propertyControls != null && module.propertyControls.size() > 0)
        {
            // Hide wins over lock: lock is evaluated only when the module is not hidden.
            module.isHidden = module.shouldHideLockByProperties("hide");
            if (!module.isHidden)
            {
                module.isLocked = module.shouldHideLockByProperties("lock");
            }
        }
        // Same as above but for locationControls.
        if (!module.isHidden && !module.isLocked)
        {
            // For example, a module locked by a property control never reaches this check, even if
            // a location control would hide it.
            if (module.locationControls != null && module.locationControls.size() > 0)
            {
                module.isHidden = module.canHideLockByLocations("hide");
                if (!module.isHidden)
                {
                    module.isLocked = module.canHideLockByLocations("lock");
                }
            }
        }
    }

    /**
     * Sums bytes read and total bytes across all pending operations into one overall percentage.
     */
    private void updateDownloadProgress()
    {
        // The long counts from each operation are added into ints through compound assignment.
        int allOperationsBytesRead = 0;
        int allOperationsTotalBytes = 0;
        Iterator<DownloadOperation> i = _downloadOperations.iterator();
        while (i.hasNext())
        {
            DownloadOperation op = i.next();
            allOperationsBytesRead += op.getBytesRead();
            allOperationsTotalBytes += op.getTotalBytes();
        }
        // A zero total, such as before any operation reports a size, leaves the bar unchanged.
        if (allOperationsTotalBytes > 0)
        {
            // Example: operations at 300 of 1000 and 500 of 1000 bytes give 800 of 2000, which is
            // 40; ceil makes any started download show at least 1.
            _downloadProgressView.setProgress((int)Math.ceil((float)allOperationsBytesRead / (float)allOperationsTotalBytes * 100.0f));
        }
    }

    /**
     * Called once content is ready; reveals the choose image and choose label buttons with their
     * thumbnails.
     */
    private void configureForOverlays()
    {
        int duration = 300;
        ViewUtils.fadeIn(_chooseImageButton, duration, null);
        ViewUtils.fadeIn(_chooseImageButtonChosen, duration, null);
        ViewUtils.fadeIn(_chooseLabelButton, duration, null);
        ViewUtils.fadeIn(_chooseLabelButtonChosen, duration, null);
    }

    /**
     * Linear search over the visible AR modules; the first whose content key equals the tracked
     * target name wins, and null is returned when none matches.
     */
    private Module moduleForTarget(String targetName)
    {
        Iterator<Module> i = _arModules.iterator();
        while (i.hasNext())
        {
            Module module = i.next();
            if (!module.isHidden)
            {
                ARContent arContent = (ARContent) module.moduleData;
                // The key in the content is matched exactly against the trackable name from the
                // data set.
                if (arContent.key.equals(targetName))
                    return module;
            }
        }
        return null;
    }

    private void cameraFlashOptionButtonTapped()
    {
        setFlashEnabled(!_flashEnabled);
    }

    /**
     * Turning the flash off is always applied, while turning it on needs the current camera's
     * entry in _flashSupported to be true; a request to turn it on for a camera without flash
     * leaves the icon and torch as they were.
     */
    private void setFlashEnabled(boolean enabled)
    {
        try
        {
            boolean flashAvailableForCurrentCamera = false;
            // The map is created with the field, so the null branch returns only if the field was
            // cleared.
            if (_flashSupported != null)
            {
                flashAvailableForCurrentCamera = _flashSupported.get(_currentCamera);
            }
            else
            {
                return;
            }
            // Button icon, stored state and torch change together, so the icon matches
            // _flashEnabled.
            if (!enabled || flashAvailableForCurrentCamera)
            {
                if (_cameraFlashOptionButton != null)
                {
                    _cameraFlashOptionButton.setImageResource(enabled ? R.drawable.camera_flash_on : R.drawable.camera_flash_off);
                }
                _flashEnabled = enabled;
                // Errors such as a camera that is not running are caught below and logged.
                CameraDevice.getInstance().setFlashTorchMode(enabled);
            }
        }
        catch (Exception ex)
        {
            App.log("Error setting flash: " + ex);
        }
    }

    private void cameraFlipOptionButtonTapped()
    {
        flipCamera();
    }

    /**
     * Works only when both facings exist; the camera is stopped, the opposite direction chosen,
     * its flash support cached, the flash turned off and AR restarted with the new camera.
     */
    private void flipCamera()
    {
        if (_hasFrontCamera && _hasRearCamera)
        {
            Error err = null;
            // The running camera must be stopped before the session can start the other one.
            _arSession.stopCamera();

            // Example: with _currentCamera set to the back direction, newCamera becomes the front
            // direction.
            int newCamera = (_currentCamera == CameraDevice.CAMERA_DIRECTION.CAMERA_DIRECTION_FRONT ? CameraDevice.CAMERA_DIRECTION.CAMERA_DIRECTION_BACK : CameraDevice.CAMERA_DIRECTION.CAMERA_DIRECTION_FRONT);
            if (!_flashSupported.containsKey(newCamera))
            {
                // The CameraDevice direction is mapped to the matching Camera.CameraInfo facing
                // before querying flash support.
                _flashSupported.put(newCamera, Device.isFlashAvailableForCamera(newCamera == CameraDevice.CAMERA_DIRECTION.CAMERA_DIRECTION_BACK ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT));
            }
            // The flash is turned off while the old camera is still current, so the torch is not
            // left on across the switch.
            setFlashEnabled(false);
            try
            {
                // A failing start is recorded in err and leaves _currentCamera unchanged.
                _arSession.startAR(newCamera);
            }
            catch (Error e)
            {
                err = e;
            }
            // Only a successful start records the new camera; focus mode errors are ignored
            // because the camera works without them.
            if (err == null)
            {
                _currentCamera = newCamera;
                try
                {
                    CameraDevice.getInstance().setFocusMode(CameraDevice.FOCUS_MODE.FOCUS_MODE_CONTINUOUSAUTO);
                }
                catch (Exception ex)
                {
                }
            }
        }
    }

    /**
     * Stops every video player; called before showing a captured image or an overlay.
     */
    private void stopVideoPlayback()
    {
        for (RenderState ts : _targetRenderState.values())
        {
            if (ts.videoPlayer != null)
            {
                ts.videoPlayer.stop();
            }
        }
    }

    /**
     * Non-down actions are consumed here, and only ACTION_DOWN reaches the ARView as a tap.
     */
    private boolean cameraPreviewTapped(View view, MotionEvent motionEvent)
    {
        // Move and up events return true so they are treated as handled without reaching the
        // ARView.
        if (motionEvent.getAction() != MotionEvent.ACTION_DOWN)
            return true;

        if (_arView == null)
            return false;

        // The ARView decides whether a tap hits a target; its result is returned to the touch
        // dispatcher.
        return _arView.handleTouchPoint(motionEvent);
    }

    /**
     * Shows the newest photo from external storage as the choose image thumbnail, or a default
     * image when there are no photos.
     */
    private void setDefaultChooseImageThumbnail()
    {
        if (_photoLibrary == null)
        {
            // Loader ID 0 is the only loader this fragment uses; the callbacks run when the query
            // finishes.
            _photoLibrary = getLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<Cursor>() {
                @Override
                public Loader<Cursor> onCreateLoader(int i, Bundle bundle)
                {
                    String[] columns = new String[] {
                            MediaStore.Images.Media._ID,
                            MediaStore.Images.Media.DATA
                    };
                    // Sorting by ID in descending order puts the most recently added image first.
                    return new CursorLoader(getActivity(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, "", null, MediaStore.Images.ImageColumns._ID+" DESC");
                }

                @Override
                public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor)
                {
                    try
                    {
                        Bitmap imageBitmap = null;
                        // An empty result uses the bundled default image instead of a thumbnail.
                        if (cursor.moveToFirst())
                        {
                            int imageID = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                            imageBitmap = MediaStore.Images.Thumbnails.getThumbnail(getActivity().getContentResolver(), imageID, MediaStore.Images.Thumbnails.MICRO_KIND, null);
                        }
                        else
                        {
                            // Default empty image
                            imageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.camera_select_image_default);
                        }
                        // A radius of half the width rounds a square bitmap into a circle; a null
                        // bitmap or a detached fragment raises a NullPointerException that is
                        // caught below and leaves the thumbnail as it was.
                        _chooseImageButtonChosen.setImageBitmap(Utils.getRoundedCornerBitmap(imageBitmap, imageBitmap.getWidth() / 2));
                    }
                    catch (NullPointerException ex)
                    {
                    }
                }

                @Override
                public void onLoaderReset(Loader<Cursor> cursorLoader)
                {
                }
            });
        }
    }

    /**
     * Opens a chooser for any image type; the result arrives in onActivityResult with
     * SELECT_PHOTO_INTENT_REQUEST.
     */
    private void chooseImageButtonTapped()
    {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // Started from the activity, not the fragment, so this fragment sees the result only if
        // the host activity forwards onActivityResult to it.
        getActivity().startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_PHOTO_INTENT_REQUEST);
    }

    /**
     * Plays the click sound, works out the square canvas area relative to the ARView, and asks the
     * ARView to capture that area.
     */
    private void cameraCaptureButtonTapped()
    {
        // Nothing to capture while AR is still initialising or after it failed.
        if (_arView == null)
            return;

        try
        {
            // A missing or failing sound is logged and does not stop the capture.
            _cameraClickSound.start();
        }
        catch (Exception ex)
        {
            App.log("Couldn't play camera click sound.");
        }

        Rect arViewRect = new Rect();
        _arView.getGlobalVisibleRect(arViewRect);

        Rect frame = new Rect();
        _cameraSquareCanvas.getGlobalVisibleRect(frame);

        // Only the vertical offset is removed: example, with the ARView at screen top 50 and the
        // canvas at 250, the frame top becomes 200 in ARView coordinates.
        frame.top -= arViewRect.top;
        frame.bottom -= arViewRect.top;

        // The capture arrives asynchronously through the handler and goes to imageCaptured.
        _arView.captureImage(frame, new ARView.ImageCaptureHandler() {
            @Override
            public void onCapture(Bitmap image)
            {
                imageCaptured(image);
            }
        });
    }

    /**
     * Builds the label picker on first use, then slides the tab bar and top toolbar up to reveal
     * it under the toolbar.
     */
    private void chooseLabelButtonTapped()
    {
        // The overlay image view is nested inside the captured image view, so the captured view
        // has to exist before an overlay is chosen.
        ensureCapturedImageView();

        // The picker is added to the same holder as the camera UI, at index 0, so it lies under
        // the toolbar until the toolbar moves away.
        ViewGroup parent = (ViewGroup) _cameraUIView.getParent();
        if (_chooseLabelSelector == null)
        {
            _chooseLabelSelector = new LinearLayout(getActivity());
            _chooseLabelSelector.setBackgroundColor(Color.WHITE);
            // Example: with a 300 pixel toolbar and a 200 pixel tab bar, the picker is 300 tall
            // with 100 of top padding, so its items fill exactly the 200 pixels uncovered when the
            // toolbar moves up by the tab bar height.
            _chooseLabelSelector.setPadding(0, _cameraTopToolbar.getHeight() - _tabBar.getHeight(), 0, 0);
            parent.addView(_chooseLabelSelector, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, _cameraTopToolbar.getHeight()));
            {
                // Close button
                ImageView closeButton = new ImageView(getActivity());
                closeButton.setScaleType(ImageView.ScaleType.CENTER);
                closeButton.setImageResource(R.drawable.camera_select_label_close);
                closeButton.setBackgroundColor(Color.parseColor("#ff4c4c50"));
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        chooseLabelCloseButtonTapped();
                    }
                });
                LinearLayout.LayoutParams cParams = new LinearLayout.LayoutParams(Device.toPixels(40), FrameLayout.LayoutParams.MATCH_PARENT, 0);
                _chooseLabelSelector.addView(closeButton, cParams);
            }
            {
                // Scroll view
                _chooseLabelScrollView = new HorizontalScrollView(getActivity());
                _chooseLabelScrollView.setHorizontalScrollBarEnabled(false);
                // Inserted at index 0, ahead of the close button added earlier, so the scroll view
                // fills the left and the close button sits at the right.
                _chooseLabelSelector.addView(_chooseLabelScrollView, 0, new LinearLayout.LayoutParams(0, FrameLayout.LayoutParams.MATCH_PARENT, 1));
                {
                    // Inner linear layout
                    LinearLayout scrollViewInner = new LinearLayout(getActivity());
                    scrollViewInner.setPadding(Device.toPixels(7), 0, Device.toPixels(9), 0);
                    _chooseLabelScrollView.addView(scrollViewInner, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                    // Configured according to overlays
                    {
                        // Rebuilt with the picker, so a reload after location changes picks up
                        // overlay modules whose hidden state changed.
                        _allOverlayItems = new ArrayList<OverlayGalleryItem>();
                        for (Module m : _overlayModules)
                        {
                            if (!m.isHidden)
                            {
                                for (OverlayGalleryItem item : (ArrayList<OverlayGalleryItem>) m.moduleData)
                                {
                                    _allOverlayItems.add(item);
                                }
                            }
                        }
                        int i = 0;
                        for (OverlayGalleryItem item : _allOverlayItems)
                        {
                            // Thumbnails are read from the archive by the last path component of
                            // their image path, as stored by loadContent.
                            Bitmap offImage = BitmapFactory.decodeFile(Archiver.getArchivePath() + App.getLastPathComponent(item.thumbnailOff.image));
                            offImage.setDensity(DisplayMetrics.DENSITY_XHIGH);
                            Bitmap onImage = BitmapFactory.decodeFile(Archiver.getArchivePath() + App.getLastPathComponent(item.thumbnailOn.image));
                            onImage.setDensity(DisplayMetrics.DENSITY_XHIGH);
                            SelectableImageView button = new SelectableImageView(getActivity(), offImage, onImage);
                            // The tag is the index into _allOverlayItems that overlaySelected uses
                            // to find the tapped item.
                            button.setTag(i);
                            button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    overlaySelected(view);
                                }
                            });
                            scrollViewInner.addView(button, new LinearLayout.LayoutParams(Device.toPixels(50), FrameLayout.LayoutParams.MATCH_PARENT));

                            i++;
                        }
                    }
                }
            }
        }
        int animationDuration = 250;
        // The tab bar and top toolbar move up by the same tab bar height, so they stay aligned.
        setTabBarHidden(true, -_tabBar.getHeight(), animationDuration);
        // The open flag is set only when the slide finishes.
        _cameraTopToolbar.animate().setDuration(animationDuration).translationY(-_tabBar.getHeight()).withEndAction(new Runnable() {
            @Override
            public void run() {
                _chooseLabelOpened = true;
            }
        });
    }

    /**
     * Reverses the picker opening; any overlay fades out and its drawable is cleared, which lets
     * targets answer again if no photo is shown.
     */
    private void chooseLabelCloseButtonTapped()
    {
        int animationDuration = 250;
        setTabBarHidden(false, 0, animationDuration);

        if ( _overlayImageView != null)
        {
            // Opacity is restored after the drawable is cleared so the next overlay shows at full
            // opacity.
            ViewUtils.fadeOut(_overlayImageView, animationDuration, new ViewUtils.OnFadeCompletionListener() {
                @Override
                public void onCompletion(View view) {
                    _overlayImageView.setImageDrawable(null);
                    _overlayImageView.animate().alpha(1.0f);
                }
            });
        }

        // The flag is cleared and buttons deselected only after the toolbar is back in place.
        _cameraTopToolbar.animate().setDuration(animationDuration).translationY(0).withEndAction(new Runnable() {
            @Override
            public void run() {
                _chooseLabelOpened = false;
                deselectChooseOverlayButtons();
            }
        });
    }

    /**
     * Stops videos, marks only the tapped button selected, shows its on thumbnail in the label
     * button and places its overlay image over the captured view.
     */
    private void overlaySelected(View button)
    {
        stopVideoPlayback();
        deselectChooseOverlayButtons();
        button.setSelected(true);
        // The tag set when the picker was built indexes the current _allOverlayItems list.
        OverlayGalleryItem itemTapped = _allOverlayItems.get((Integer)button.getTag());

        Bitmap imageBitmap = BitmapFactory.decodeFile(Archiver.getArchivePath() + App.getLastPathComponent(itemTapped.thumbnailOn.image));
        imageBitmap.setDensity(DisplayMetrics.DENSITY_XHIGH);
        // A radius of half the button height rounds the thumbnail into a circle.
        _chooseLabelButtonChosen.setImageBitmap(Utils.getRoundedCornerBitmap(imageBitmap, _chooseLabelButtonChosen.getHeight() / 2));

        Bitmap overlay = BitmapFactory.decodeFile(Archiver.getArchivePath() + App.getLastPathComponent(itemTapped.overlayImage.image));
        // Created once inside the captured image view and reused for every later overlay.
        if (_overlayImageView == null)
        {
            _overlayImageView = new ImageView(getActivity());
            _overlayImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            _capturedImageView.addView(_overlayImageView);
        }
        // A non-null overlay drawable makes environmentIsActive return false, which stops target
        // content and taps.
        _overlayImageView.setImageBitmap(overlay);
    }

    private void deselectChooseOverlayButtons()
    {
        if (_chooseLabelScrollView != null)
        {
            // The scroll view's only child is the inner layout holding the picker buttons.
            ViewGroup scrollInner = (ViewGroup) _chooseLabelScrollView.getChildAt(0);
            for (int i = 0; i < scrollInner.getChildCount(); i++)
            {
                View v = scrollInner.getChildAt(i);
                if (v instanceof ImageView)
                {
                    v.setSelected(false);
                }
            }
        }
    }

    private void reloadLabels()
    {
        // The old selector is taken out of its parent before the references are dropped, so the
        // rebuilt one is the only selector in the layout.
        if (_chooseLabelSelector != null)
        {
            ((ViewGroup) _chooseLabelSelector.getParent()).removeView(_chooseLabelSelector);
        }
        _chooseLabelScrollView = null;
        _chooseLabelSelector = null;
        // When the picker is open it is closed and, after 500 ms, reopened, which rebuilds it from
        // the current overlay modules because the references were just cleared.
        if (_chooseLabelOpened)
        {
            chooseLabelCloseButtonTapped();
            // The 500 ms delay outlasts the 250 ms close animation, so reopening starts after the
            // toolbar is back.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    chooseLabelButtonTapped();
                }
            }, 500);
        }
    }

    /**
     * Hiding moves the tab bar by the given offset, usually negative to move up; showing always
     * returns it to zero.
     */
    private void setTabBarHidden(boolean hidden, int offsetHeight, int animationDuration)
    {
        if (hidden)
        {
            _tabBar.animate().setDuration(animationDuration).translationY(offsetHeight);
        }
        else
        {
            _tabBar.animate().setDuration(animationDuration).translationY(0);
        }
    }

    /**
     * Used for both camera captures and library picks: stops videos, shows the image in the
     * canvas, adds the save and cancel buttons and updates the choose image thumbnail.
     */
    private void imageCaptured(Bitmap image)
    {
        stopVideoPlayback();

        ensureCapturedImageView();
        // A non-null drawable here turns environmentIsActive false until cancelOverlay clears it.
        _capturedImageView.setImageBitmap(image);

        // Built once; its two buttons each take half the capture button's height, so together they
        // cover the capture button.
        if (_overlayActionButtonsView == null)
        {
            _overlayActionButtonsView = new LinearLayout(getActivity());
            _overlayActionButtonsView.setOrientation(LinearLayout.VERTICAL);
            _overlayActionButtonsView.setVisibility(View.GONE);

            ImageView saveView = new ImageView(getActivity());
            saveView.setImageResource(R.drawable.camera_overlay_save);
            saveView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    saveOverlay();
                }
            });
            // Sizes come from the capture button's measured size, so this has to run after the
            // toolbar has been laid out.
            _overlayActionButtonsView.addView(saveView, new ViewGroup.LayoutParams(_cameraCaptureButton.getWidth(), _cameraCaptureButton.getHeight() / 2));

            ImageView cancelView = new ImageView(getActivity());
            cancelView.setImageResource(R.drawable.camera_overlay_cancel);
            cancelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cancelOverlay();
                }
            });
            _overlayActionButtonsView.addView(cancelView, new ViewGroup.LayoutParams(_cameraCaptureButton.getWidth(), _cameraCaptureButton.getHeight() / 2));
        }
        // cancelOverlay removes the column from its parent, so it is added back on each capture
        // after a cancel.
        if (_overlayActionButtonsView.getParent() == null)
        {
            ViewGroup parent = (ViewGroup) _cameraCaptureButton.getParent();
            parent.addView(_overlayActionButtonsView, new FrameLayout.LayoutParams(_cameraCaptureButton.getWidth(), _cameraCaptureButton.getHeight(), Gravity.CENTER));
        }
        ViewUtils.fadeIn(_overlayActionButtonsView, 150, null);

        // The captured image is scaled to the thumbnail's size and rounded into a circle for the
        // choose image button.
        Bitmap bitmap = Bitmap.createScaledBitmap(image, _chooseImageButtonChosen.getWidth(), _chooseImageButtonChosen.getHeight(), true);
        _chooseImageButtonChosen.setImageBitmap(Utils.getRoundedCornerBitmap(bitmap, _chooseImageButtonChosen.getHeight() / 2));
    }

    /**
     * Lazily adds the captured image view to the square canvas, filling it with a center crop.
     */
    private void ensureCapturedImageView()
    {
        if (_capturedImageView == null)
        {
            _capturedImageView = new NestableImageView(getActivity());
            _capturedImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            _cameraSquareCanvas.addView(_capturedImageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Renders the captured view, including any nested overlay, into a bitmap and inserts it into
     * the media store.
     */
    private void saveOverlay()
    {
        // The bitmap is taken from the view as drawn, so it matches the square canvas rather than
        // the original photo size.
        Bitmap image = ViewUtils.toBitmap(_capturedImageView);
        ContentResolver cr = getActivity().getContentResolver();
        try
        {
            // insertImage returns null on failure, and parsing a null URL throws, so a failed
            // insert ends in the error dialog below.
            String url = MediaStore.Images.Media.insertImage(cr, image, null, null);
            Log.d(App.getName(), Uri.parse(url).toString());
            // Confirming the dialog resets the capture through cancelOverlay.
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity()).setTitle("Image saved").setMessage("You can find the image in your Gallery.").setNeutralButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    cancelOverlay();
                }
            });
            alert.show();
        }
        catch (Exception ex)
        {
            // Any exception during saving is shown to the user with its localized message.
            new AlertDialog.Builder(getActivity()).setTitle("Couldn't save image").setMessage("An error occurred: " + ex.getLocalizedMessage()).setNeutralButton("OK", null).show();
        }
    }

    /**
     * Resets the capture state: deselects picker buttons, fades out and removes the action column,
     * clears the captured and overlay images and resets both chosen thumbnails.
     */
    private void cancelOverlay()
    {
        deselectChooseOverlayButtons();
        int duration = 150;
        if (_overlayActionButtonsView != null)
        {
            // The column is removed only after the fade ends, and only if it is still attached.
            ViewUtils.fadeOut(_overlayActionButtonsView, duration, new ViewUtils.OnFadeCompletionListener() {
                @Override
                public void onCompletion(View view) {
                    // Removing it from its parent is what makes imageCaptured attach it again next
                    // time.
                    if (_overlayActionButtonsView.getParent() != null)
                    {
                        _overlayActionButtonsView.setVisibility(View.GONE);
                        ((ViewGroup) _overlayActionButtonsView.getParent()).removeView(_overlayActionButtonsView);
                    }
                }
            });
        }
        if (_capturedImageView != null)
        {
            // Clearing both drawables makes environmentIsActive true again, so tracked targets
            // resume answering.
            ViewUtils.fadeOut(_capturedImageView, duration, new ViewUtils.OnFadeCompletionListener() {
                @Override
                public void onCompletion(View view) {
                    if (_overlayImageView != null)
                    {
                        _overlayImageView.setImageDrawable(null);
                    }
                    _capturedImageView.setImageDrawable(null);
                    _capturedImageView.animate().alpha(1.0f);
                }
            });
        }
        if (_chooseImageButtonChosen != null)
        {
            // setDefaultChooseImageThumbnail starts the loader only the first time, so this call
            // does not run a new query.
            ViewUtils.fadeOut(_chooseImageButtonChosen, duration, new ViewUtils.OnFadeCompletionListener() {
                @Override
                public void onCompletion(View view) {
                    setDefaultChooseImageThumbnail();
                    _chooseImageButtonChosen.animate().alpha(1.0f);
                }
            });
        }
        if (_chooseLabelButtonChosen != null)
        {
            // The label thumbnail is emptied and its opacity restored for the next choice.
            ViewUtils.fadeOut(_chooseLabelButtonChosen, duration, new ViewUtils.OnFadeCompletionListener() {
                @Override
                public void onCompletion(View view) {
                    _chooseLabelButtonChosen.setImageBitmap(null);
                    _chooseLabelButtonChosen.animate().alpha(1.0f);
                }
            });
        }
    }

    /**
     * Slides the top toolbar, label picker and tab bar up and the bottom toolbar down, leaving the
     * full camera view and the fullscreen cancel button.
     */
    private void autoHideChromeOnTargetMatch()
    {
        // Does nothing while a captured image or overlay is shown.
        if (environmentIsActive())
        {
            _chromeVisible = false;
            int animationDuration = 300;
            int dropTabBarHeight = _tabBar.getHeight();
            int dropTopChromeHeight = _cameraTopToolbar.getHeight();
            int dropBottomChromeHeight = _cameraBottomToolbar.getHeight();
            // Example: a 300 pixel toolbar with a 200 pixel tab bar moves up 500, enough to clear
            // both from the screen top.
            int dropHeight = dropTopChromeHeight + dropTabBarHeight;
            _cameraTopToolbar.animate().setDuration(animationDuration).translationY(-dropHeight);
            // The bottom toolbar moves down by its own height, uncovering the cancel button drawn
            // beneath it.
            _cameraBottomToolbar.animate().setDuration(animationDuration).translationY(dropBottomChromeHeight);
            if (_chooseLabelSelector != null)
            {
                _chooseLabelSelector.animate().setDuration(animationDuration).translationY(-dropHeight);
            }
            // The tab bar moves by the same distance as the toolbar so they leave together.
            setTabBarHidden(true, -dropHeight, animationDuration);
        }
    }

    /**
     * Brings all chrome back and sets the forced flag so onQCARUpdate does not hide it again.
     */
    private void forceChromeVisible()
    {
        // Never cleared in this class, so this choice lasts for the fragment's lifetime.
        _chromeVisibilityForced = true;

        int animationDuration = 300;
        _cameraTopToolbar.animate().setDuration(animationDuration).translationY(0);
        _cameraBottomToolbar.animate().setDuration(animationDuration).translationY(0);
        if (_chooseLabelSelector != null)
        {
            _chooseLabelSelector.animate().setDuration(animationDuration).translationY(0);
        }
        setTabBarHidden(false, 0, animationDuration);

        /*
        AR View will turn dirty, need to repaint it.
        Hide it first, then fade it back in.
         */
        _arView.setVisibility(View.GONE);
        ViewUtils.fadeIn(_arView, 100, null);

    }

    /**
     * Resolves a tapped target's link: app-scheme links push an internal fragment, http links open
     * externally or in an in-app web view, and anything else does nothing.
     */
    private boolean handleTapOnContent(ARContent content)
    {
        boolean allowsHide = false;
        // Without a stored scheme the default "null" is used as the prefix.
        String appURLScheme = App.getSharedPreferences().getString("schemeUrl", "null");

        // Check for internal link types first
        if (content.link.toLowerCase().startsWith(appURLScheme))
        {
            ViewFragment vc = null;
            // The link is lowercased for the prefix test but split from the original text, so IDs
            // keep their case.
            String[] pathComponent = content.link.substring(appURLScheme.length()).split("/");
            // Needs an even count of at least two parts, and the last two are type and ID: with
            // the scheme followed by view/12, the parts are view and 12, which opens a
            // ConceptualFragment for 12.
            if (pathComponent.length >= 2 && pathComponent.length % 2 == 0)
            {
                String type = pathComponent[pathComponent.length-2];
                String aID = pathComponent[pathComponent.length-1];

                if (type.equalsIgnoreCase("view"))
                {
                    vc = (ViewFragment) ConceptualFragment.newInstance(aID);
                }
                else
                {
                    Module subModule = ContentItemList.getModuleByID(aID);
                    if (subModule != null)
                    {
                        // Link, HTML and video modules open in a web view and gallery and lookbook
                        // modules in a lookbook at index 0; other types push nothing.
                        switch (subModule.type)
                        {
                            case LINK:
                            case HTML:
                            case VIDEO:
                            {
                                vc = (ViewFragment) WebViewFragment.newInstance("module", subModule);
                                break;
                            }
                            case GALLERY:
                            case LOOKBOOK:
                            {
                                vc = (ViewFragment) LookBookFragment.newInstance(subModule, 0);
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
            }
            if (vc != null)
            {
                // Set before the push because pushing makes viewDidDisappear run, and that method
                // reads the flag to keep video positions.
                _childControllerPushed = true;
                // Cancel any other interactions happening before handling the link (eg. photo saving)
                cancelOverlay();
                getNavigationFragment().pushViewFragment(vc);
                // True tells the caller the tap opened something; the in-app web view branch below
                // pushes a fragment but leaves it false.
                allowsHide = true;
            }
        }
        // Otherwise use the link in the WebView
        else if (content.link.toLowerCase().startsWith("http"))
        {
            // The lowercase http prefix test also matches https links.
            if (content.isExternalLink)
            {
                App.openURL(getActivity(), content.link);
                allowsHide = true;
            }
            else
            {
                // A synthetic link module is built around the URL so WebViewFragment can show it
                // like any module.
                ImageType imageType = new ImageType();
                imageType.link = content.link;

                Module module = new Module();
                module.type = Module.Type.LINK;
                module.moduleData = imageType;
                WebViewFragment webViewVC = (WebViewFragment) WebViewFragment.newInstance("module", module);
                getNavigationFragment().pushViewFragment(webViewVC);
            }
        }

        return allowsHide;
    }

    ///////////////////////////////////////////////////////////////////////////////////
    // Delegate
    @Override
    public boolean doInitTrackers()
    {
        // Indicate if the trackers were initialized correctly
        boolean result = true;

        // Initialises the image tracker; a null tracker means initialisation failed.
        TrackerManager tManager = TrackerManager.getInstance();
        Tracker tracker = tManager.initTracker(ImageTracker.getClassType());
        if (tracker == null)
        {
            result = false;
        }

        return result;
    }

    /**
     * Gets the image tracker, creates a data set, loads the configured target file and activates
     * it; each failure is logged and returns false.
     */
    @Override
    public boolean doLoadTrackersData()
    {
        // Indicate if the trackers were loaded correctly
        boolean result = true;

        // Get the image tracker:
        TrackerManager tManager = TrackerManager.getInstance();
        // Requires doInitTrackers to have succeeded; otherwise there is no tracker to load into.
        ImageTracker imageTracker = (ImageTracker) tManager.getTracker(ImageTracker.getClassType());
        if (imageTracker == null)
        {
            App.log("Failed to load tracking data set because the ImageTracker has not been initialized.");
            result = false;
        }
        else
        {
            // Create the data sets:
            _targetDataSet = imageTracker.createDataSet();
            if (_targetDataSet == null)
            {
                App.log("Failed to create new tracking data set.");
                result = false;
            }
            else
            {
                // Load targets from the archive if the configured file exists there,
                // otherwise from the app resources.
                String fileName = App.getSharedPreferences().getString("ARConfigPath", "ar_targets_empty.xml");
                // An archive copy of the target file takes precedence, loaded by absolute path;
                // else the name as given loads from the app resources.
                String selectedPath = Archiver.getArchivePath() + App.getLastPathComponent(fileName);
                // An archive copy of the target file is loaded by absolute path; otherwise the
                // stored name is loaded from app resources.
                int fileType = DataSet.STORAGE_TYPE.STORAGE_ABSOLUTE;
                if (!new File(selectedPath).exists())
                {
                    selectedPath = fileName;
                    fileType = DataSet.STORAGE_TYPE.STORAGE_APPRESOURCE;
                }
                // Falls back to ar_targets_empty.xml from resources when no path is stored.
                boolean loaded = _targetDataSet.load(selectedPath, fileType);

                // If data could not be loaded, log error and leave method:
                if (!loaded)
                {
                    // A data set that failed to load is destroyed and the field nulled, so the
                    // unload step has nothing to release.
                    imageTracker.destroyDataSet(_targetDataSet);
                    _targetDataSet = null;
                    App.log("Failed to load data set.");
                    result = false;
                }
                else
                {
                    // Activate the data set:
                    if (!imageTracker.activateDataSet(_targetDataSet))
                    {
                        App.log("Failed to activate data set.");
                        result = false;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Starts the image tracker and sets the simultaneous target hint to the number of targets in
     * the data set.
     */
    @Override
    public boolean doStartTrackers()
    {
        // Indicate if the trackers were started correctly
        boolean result = true;

        Tracker imageTracker = TrackerManager.getInstance().getTracker(ImageTracker.getClassType());
        if (imageTracker != null)
        {
            imageTracker.start();
            // targetCount reads _targetDataSet, so the data set must be loaded before the trackers
            // start.
            Vuforia.setHint(Vuforia.HINT.HINT_MAX_SIMULTANEOUS_IMAGE_TARGETS, this.targetCount());
        }
        else
        {
            result = false;
        }

        return result;
    }


    /**
     * Stops the image tracker; a missing tracker is reported as failure.
     */
    @Override
    public boolean doStopTrackers()
    {
        // Indicate if the trackers were stopped correctly
        boolean result = true;

        Tracker imageTracker = TrackerManager.getInstance().getTracker(ImageTracker.getClassType());
        if (imageTracker != null)
        {
            // Stopping leaves the data set loaded; it is released in doUnloadTrackersData.
            imageTracker.stop();
        }
        else
        {
            result = false;
        }
        return result;
    }


    /**
     * Deactivates the data set if it is the active one, then destroys it; the field is nulled
     * whether or not these calls succeeded.
     */
    @Override
    public boolean doUnloadTrackersData()
    {
        // Indicate if the trackers were unloaded correctly
        boolean result = true;

        // Get the image tracker:
        TrackerManager tManager = TrackerManager.getInstance();
        ImageTracker imageTracker = (ImageTracker) tManager.getTracker(ImageTracker.getClassType());
        if (imageTracker == null)
        {
            App.log("Failed to unload the tracking data set because the ImageTracker has not been initialized.");
            result = false;
        }
        else
        {
            // Destroy the data sets:
            if (_targetDataSet != null)
            {
                // Deactivation is attempted only when this data set is active; when it fails,
                // destroying is skipped.
                if (imageTracker.getActiveDataSet() == _targetDataSet && !imageTracker.deactivateDataSet(_targetDataSet))
                {
                    App.log("Failed to unload the tracking data set because it could not be deactivated.");
                    result = false;
                }
                else if (!imageTracker.destroyDataSet(_targetDataSet))
                {
                    App.log("Failed to unload the tracking data set.");
                    result = false;
                }
                // Nulled on every path, so a later unload does not try the same data set again.
                _targetDataSet = null;
            }
        }
        return result;
    }


    /**
     * Deinitialises the image tracker and always reports success.
     */
    @Override
    public boolean doDeinitTrackers()
    {
        TrackerManager tManager = TrackerManager.getInstance();
        // Runs after the data set is unloaded.
        tManager.deinitTracker(ImageTracker.getClassType());

        return true;
    }

    /**
     * Runs once the session has finished initialising, with a null error on success; it hides the
     * initialising indicator and, on success, builds the ARView and starts the camera.
     */
    @Override
    public void onInitARDone(Error e)
    {
        // Hidden on both success and failure, so a failed start does not leave the loading
        // indicator up.
        showInitialisingAnimation(false);

        if (e == null)
        {
            // The ARView is built before the camera starts and stays invisible if startAR fails.
            configureARView();

            // Prefers the rear camera and falls back to the front one.
            _currentCamera = (_hasRearCamera ? CameraDevice.CAMERA_DIRECTION.CAMERA_DIRECTION_BACK : CameraDevice.CAMERA_DIRECTION.CAMERA_DIRECTION_FRONT);
            // The CameraDevice direction is the map key, while flash support is queried with the
            // matching Camera.CameraInfo facing.
            _flashSupported.put(_currentCamera, Device.isFlashAvailableForCamera(_hasRearCamera ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT));
            // Sets the button icon and torch off with the new camera before starting AR.
            setFlashEnabled(false);
            try
            {
                // A start failure is kept in e and logged at the end, along with any
                // initialisation error.
                _arSession.startAR(_currentCamera);
            }
            catch (Error ex)
            {
                e = ex;
            }
            if (e == null)
            {
                try
                {
                    CameraDevice.getInstance().setFocusMode(CameraDevice.FOCUS_MODE.FOCUS_MODE_CONTINUOUSAUTO);
                }
                catch (Exception ex)
                {
                }
                // The view is shown and _arInitialized set only after the camera has started.
                _arView.setVisibility(View.VISIBLE);
                _arInitialized = true;
            }
        }
        if (e != null)
        {
            App.log("Error initializing AR: "+e);
        }
    }

    /**
     * Called for each tracked frame; once every tracked target has loaded content and the chrome
     * has neither auto-hidden nor been forced back, it schedules the auto-hide.
     */
    @Override
    public void onQCARUpdate(State state) {
        // Hide the chrome only once every tracked target has its content downloaded
        int numResults = state.getNumTrackableResults();
        // Frames with no tracked target leave the chrome as it is.
        if (numResults > 0)
        {
            // Get if all the trackables that are on have loaded their media content
            boolean mediaLoaded = true;
            for (int tIdx = 0; tIdx < numResults; tIdx++)
            {
                TrackableResult result = state.getTrackableResult(tIdx);
                String targetName = result.getTrackable().getName();

                ARContent content = this.getContent(targetName);
                // getContent returns null for hidden modules, unloaded media or while a captured
                // image is shown, so any such target keeps the chrome; for example, with two
                // targets tracked and one download missing, nothing hides.
                mediaLoaded &= (content != null && content.mediaLoaded);
            }
            // Drop chrome if media is loaded if it's visible and it wasn't toggled by the player
            if (mediaLoaded)
            {
                // Checked here and again in autoHideChromeOnTargetMatch, which also requires an
                // active environment.
                if (_chromeVisible && !_chromeVisibilityForced)
                {
                    // The hide animates views, so it is posted to the main thread.
                    Async.doOnMainThread(getActivity(), new Async.Task() {
                        @Override
                        public void execute(Context c)
                        {
                            autoHideChromeOnTargetMatch();
                        }
                    });
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////
    // TargetDataSource
    @Override
    public int targetCount() {
        // Number of trackables in the loaded data set; requires _targetDataSet to be non-null.
        return _targetDataSet.getNumTrackables();
    }

    /**
     * Returns the data set index of the trackable named key, or -1 when the key has no loaded
     * content or no trackable matches.
     */
    @Override
    public int getTargetIndex(String key) {
        if (this.getContent(key) != null)
        {
            for(int i = 0; i < _targetDataSet.getNumTrackables(); i++)
            {
                String targetKey = _targetDataSet.getTrackable(i).getName();
                if (targetKey.equals(key))
                {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Returns content only while no captured image or overlay is shown, for a visible module whose
     * key matches and whose media has loaded; otherwise null.
     */
    @Override
    public ARContent getContent(String targetName) {
        ARContent content = null;
        // Only search for content while the camera environment is active.
        if (this.environmentIsActive())
        {
            // moduleForTarget skips hidden modules, so hiding by location takes effect here at
            // once.
            Module module = this.moduleForTarget(targetName);
            if (module != null && module.moduleData != null)
            {
                content = (ARContent) module.moduleData;
                // Only return it if its media is loaded
                if (!content.mediaLoaded)
                {
                    content = null;
                }
            }
        }
        return content;
    }

    /**
     * Turns an index into a trackable name, then applies the same checks as the name lookup;
     * negative, out-of-range or inactive-data-set cases return null.
     */
    @Override
    public ARContent getContent(int targetIndex) {
        ARContent content = null;
        // Checks _targetDataSet for null, unlike targetCount, so this lookup tolerates an unloaded
        // data set.
        if (targetIndex >= 0 && _targetDataSet != null && _targetDataSet.isActive() && targetIndex < _targetDataSet.getNumTrackables())
        {
            String targetName = _targetDataSet.getTrackable(targetIndex).getName();
            content = this.getContent(targetName);
        }
        return content;
    }

    /**
     * After loadContentCompletion this is the local archive path, not the remote URL.
     */
    @Override
    public String getMediaURL(int targetIndex) {
        ARContent arContent = this.getContent(targetIndex);
        return (arContent != null) ? arContent.mediaURL : null;
    }

    /**
     * Finds the module owning this exact content object by reference, then returns its render
     * state by moduleID; null when there is no content.
     */
    @Override
    public RenderState getRenderState(int targetIndex) {
        RenderState state = null;
        ARContent arContent = this.getContent(targetIndex);
        if (arContent != null)
        {
            Iterator<Module> i = _arModules.iterator();
            while (i.hasNext())
            {
                Module module = i.next();
                // A reference comparison is used because content objects are shared with their
                // modules, not copied.
                if (module.moduleData == arContent)
                {
                    state = _targetRenderState.get(module.moduleID);
                    break;
                }
            }
        }
        return state;
    }

    /**
     * Null when the target has no content or its poster failed to load.
     */
    @Override
    public Texture getPosterTexture(int targetIndex) {
        RenderState state = this.getRenderState(targetIndex);
        return (state != null) ? state.posterImageTexture : null;
    }

    @Override
    public VideoPlayer getVideoPlayer(int targetIndex) {
        RenderState state = this.getRenderState(targetIndex);
        return (state != null) ? state.videoPlayer : null;
    }

    /**
     * Acts only while the environment is active and the target has content with a link; locked
     * modules ignore taps, and the result reports whether the tap opened something.
     */
    @Override
    public boolean handleTapOnTarget(int targetIndex)
    {
        // Get the target description
        if (this.environmentIsActive())
        {
            ARContent arContent = this.getContent(targetIndex);
            if (arContent != null && arContent.link != null)
            {
                // Get the module to find whether it is locked:
                Iterator<Module> i = _arModules.iterator();
                while (i.hasNext())
                {
                    Module module = i.next();
                    // The module found by content reference must also be unlocked before the link
                    // is followed.
                    if (module.moduleData == arContent && !module.isLocked)
                    {
                        return this.handleTapOnContent(arContent);
                    }
                }
            }
        }
        return false;
    }

    /**
     * False while either the captured image or the overlay holds a drawable; every data source
     * lookup goes through this check.
     */
    @Override
    public boolean environmentIsActive() {
        return !((_capturedImageView != null && _capturedImageView.getDrawable() != null) ||
                (_overlayImageView != null && _overlayImageView.getDrawable() != null));
    }

    /**
     * Requests high-accuracy updates once the client connects; updates stop when viewDidDisappear
     * disconnects.
     */
    @Override
    public void onConnected(Bundle bundle)
    {
        // Updates come at most every 5 seconds normally and as often as every second when other
        // apps request locations.
        LocationRequest request = LocationRequest.create();
        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Set the update interval to 5 seconds
        request.setInterval(5000);
        // Set the fastest update interval to 1 second
        request.setFastestInterval(1000);
        _locationClient.requestLocationUpdates(request, this);
    }

    /**
     * Nothing to release; the next viewDidAppear connects again.
     */
    @Override
    public void onDisconnected() {

    }

    /**
     * Re-applies location controls to AR and overlay modules for fixes with better than 200 metres
     * accuracy, and rebuilds the label picker when an overlay's visibility or lock state changed.
     */
    @Override
    public void onLocationChanged(Location location)
    {
        // Location.getAccuracy is in metres; a fix at or above 200 is ignored.
        if (location != null && location.getAccuracy() < 200.0f)
        {
            // Apply location controls to AR modules whose media is loaded.
            Iterator<Module> i = _arModules.iterator();
            while (i.hasNext())
            {
                Module module = i.next();
                // Only AR modules with loaded media and location controls are updated; no view
                // rebuild is needed because lookups check isHidden each time.
                if (module.moduleData != null && ((ARContent)module.moduleData).mediaLoaded)
                {
                    // A module without location controls keeps the flags set at load time.
                    if (module.locationControls != null && module.locationControls.size() > 0)
                    {
                        module.isHidden = module.shouldHideLock(location, "hide");
                        if (!module.isHidden)
                        {
                            module.isLocked = module.shouldHideLock(location, "lock");
                        }
                    }
                }
            }
            // Overlays need to be reloaded if their hidden/locked state changed
            boolean updateOverlays = false;

            // Overlay modules are evaluated on every accepted fix, whether or not they have
            // location controls.
            i = _overlayModules.iterator();
            while (i.hasNext())
            {
                Module module = i.next();
                boolean wasHidden = module.isHidden;
                boolean wasLocked = module.isLocked;

                // When hidden, isLocked keeps its earlier value because lock is evaluated only for
                // visible modules.
                module.isHidden = module.shouldHideLock(location, "hide");

                if (!module.isHidden)
                {
                    module.isLocked = module.shouldHideLock(location, "lock");
                }
                // Any change in either flag marks the picker for rebuilding.
                if (module.isHidden != wasHidden || module.isLocked != wasLocked)
                {
                    updateOverlays = true;
                }
            }

            // reloadLabels rebuilds the picker, reopening it if it was open.
            if (updateOverlays)
            {
                reloadLabels();
            }
        }
    }

    /**
     * Connection failures are ignored, so location controls keep their load-time results.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    ///////////////////////////////////////////////////////////////////////////////////
    // Photo library
    private void photoLibraryImageChosen(Uri imageUri)
    {
        //Get the image from data
        try
        {
            // Loads the full image from the chosen URI, then scales and crops it to the square
            // canvas before treating it as a capture.
            Bitmap image = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), imageUri);
            if (image != null)
            {
                // The ratio decides which side is stretched past the canvas so the shorter side
                // fills it exactly.
                float currentRatio = (float)image.getWidth() / (float)image.getHeight();

                float resizeWidth = _cameraSquareCanvas.getWidth();
                if (currentRatio > 1)
                {
                    resizeWidth *= currentRatio;
                }

                float resizeHeight = _cameraSquareCanvas.getHeight();
                if (currentRatio < 1)
                {
                    resizeHeight /= currentRatio;
                }

                // Example: a 4000 by 3000 image with a 1080 canvas has ratio 1.333 and scales to
                // 1440 by 1080; a 3000 by 4000 image scales to 1080 by 1440.
                Bitmap resized = Bitmap.createScaledBitmap(image, (int)resizeWidth, (int)resizeHeight, true);
                // createScaledBitmap may return the same bitmap when no scaling is needed, so the
                // original is recycled only when a new one was made.
                if (image != resized)
                {
                    image.recycle();
                    image = resized;
                }

                // The crop is centred: in the 1440 wide example x is 180 and y is 0; a square
                // image takes the else branch with a y of 0.
                int x = 0, y = 0;
                if (currentRatio > 1)
                {
                    x = Math.round((resizeWidth - _cameraSquareCanvas.getWidth()) / 2.0f);
                }
                else
                {
                    y = Math.round((resizeHeight - _cameraSquareCanvas.getHeight()) / 2.0f);
                }

                // A square of canvas width on each side is cut from the scaled image at the
                // centred offset.
                Bitmap cropped = Bitmap.createBitmap(image, x, y, _cameraSquareCanvas.getWidth(), _cameraSquareCanvas.getWidth(), null, true);
                if (image != cropped)
                {
                    image.recycle();
                }
                // The cropped image goes through the same path as a camera capture, so saving and
                // overlays behave the same.
                imageCaptured(cropped);
            }
        }
        catch (Exception ex)
        {
            App.log(" Couldn't load image: " + ex);
        }
    }
}
