/*
 * Shows group chat rooms that carry a geo point as clustered markers on a map. It also draws a
 * radius circle that the user sizes with a seek bar, and returns the chosen radius and the current
 * location to the caller. onCreate reads the starting radius and camera from the launching intent,
 * the retained instance or preferences; onResume builds the map settings, markers, circle and seek
 * panel. Tapping a multi-room cluster zooms in, or at maximum zoom opens a room list. Tapping a
 * room's info window opens that chat, and the camera is written to preferences on pause and save.
 */
package ru.vl.chat.map;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.algo.NonHierarchicalDistanceBasedAlgorithm;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;
import com.google.maps.android.ui.SquareTextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.vl.chat.Application;
import ru.vl.chat.R;
import ru.vl.chat.com.xabber.android.data.SettingsManager;
import ru.vl.chat.com.xabber.android.data.extension.muc.RoomChat;
import ru.vl.chat.com.xabber.android.data.extension.muc.RoomState;
import ru.vl.chat.com.xabber.android.data.message.AbstractChat;
import ru.vl.chat.com.xabber.android.data.message.MessageManager;
import ru.vl.chat.com.xabber.android.ui.ChatRoomsListWider;
import ru.vl.chat.com.xabber.android.ui.ChatViewer;
import ru.vl.chat.com.xabber.android.ui.helper.ManagedActivity;
import ru.vl.chat.com.xabber.android.ui.widget.RadiusSeekerPanelWidget;
import ru.vl.chat.map.util.GeoUtils;
import ru.vl.chat.util.ImageUtils;

/**
 * Acts as its own listener for cluster clicks, single-marker clicks and info-window clicks;
 * updateMarkers registers it with the cluster manager.
 */
public class ChatMapShowRooms extends ManagedActivity implements ClusterManager.OnClusterClickListener<ChatMapShowRooms.MyItem>,
        ClusterManager.OnClusterItemClickListener<ChatMapShowRooms.MyItem>, ClusterManager.OnClusterItemInfoWindowClickListener<ChatMapShowRooms.MyItem> {
    /**
     * Keys shared by the launching intent, the saved-instance bundle and the result intent built
     * by createResultIntent.
     */
    public static final String MAP_LAT = "map_lat";
    public static final String MAP_LON = "map_lon";
    public static final String MAP_ZOOM = "map_zoom";
    public static final String MAP_RADIUS = "map_radius";

    public static final int REQUEST_CODE_MAP_LOCATION = 2;
    public static final int REQUEST_CODE_MAP_RADIUS = 1;

    /**
     * Fallback centre for the camera and the radius circle when the map has no location fix and
     * nothing is stored.
     */
    public static final double DEFAULT_LAT = 43.12208;
    public static final double DEFAULT_LON = 131.89765;
    public static final float DEFAULT_ZOOM = 10;
    public static final float DEFAULT_TILT = 0;
    public static final float DEFAULT_BEARING = 0;

    private static final String TAG_ACTIVITY_NAME = "Карта Событий";
    private static final String TAG_PREFERENCES_NAME = "mapshowrooms";

    /**
     * Created lazily on the first updateMarkers call and reused afterwards, so its renderer and
     * icon cache live as long as the activity.
     */
    private ClusterManager<MyItem> mClusterManager;
    private GoogleMap map;
    private MapFragment mapFragment;

    /**
     * After onCreate this holds either the camera retained across a configuration change or the
     * one loaded from preferences; onResume moves the camera to it.
     */
    CameraPosition savedCameraPosition;

    /**
     * Keys inside the private "mapshowrooms" preferences file, written by
     * saveCameraPositionToPreferences and read back by loadCameraPositionFromPreferences.
     */
    public final String PREFERENCES_ZOOM = "roomsmap_zoom";
    public final String PREFERENCES_LAT = "roomsmap_lat";
    public final String PREFERENCES_LON = "roomsmap_lon";
    public final String PREFERENCES_TILT = "roomsmap_tilt";
    public final String PREFERENCES_BEARING = "roomsmap_bearing";

    private RadiusSeekerPanelWidget radiusSeekerPanelWidget = null;

    private Circle circle = null;
    /**
     * Holds the seek-bar value, not metres; setRadius turns it into metres through
     * RadiusSeekerPanelWidget.getRealRadiusBySeekValue.
     */
    private int currentRadius = 1;

    /**
     * Cleared when the launching intent passes 0 under ChatMapRadius.MAP_SHOW_ROOMS; onResume then
     * skips the room markers and only the radius circle is shown.
     */
    private boolean showRooms = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_show_rooms);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.back);
        }

        mapFragment = ((MapFragment) getFragmentManager().findFragmentById(R.id.map));
        // getMap can return null, so every later use of map is guarded by a null check.
        map = mapFragment.getMap();

        // A camera retained across rotation takes priority; otherwise the last position stored in
        // preferences is used, falling back to the default point and zoom.
        if (getLastCustomNonConfigurationInstance() != null) {
            savedCameraPosition = (CameraPosition) getLastCustomNonConfigurationInstance();
        } else {
            savedCameraPosition = loadCameraPositionFromPreferences();
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra and an explicit 0 both end up as the widget's default value, so the
            // radius always starts from a non-zero seek value.
            currentRadius = intent.getIntExtra(MAP_RADIUS, RadiusSeekerPanelWidget.RADIUS_SEEKER_DEFAULT_VALUE);
            if (currentRadius == 0) currentRadius = RadiusSeekerPanelWidget.RADIUS_SEEKER_DEFAULT_VALUE;
            if (intent.hasExtra(ChatMapRadius.MAP_SHOW_ROOMS)) {
                // Only an explicit 0 hides the rooms; a missing extra or any other value keeps
                // showRooms true.
                if (intent.getIntExtra(ChatMapRadius.MAP_SHOW_ROOMS, 1) == 0) {
                    showRooms = false;
                }
            }
            // Clears the intent once its extras have been read, so this instance's later getIntent
            // calls return null.
            setIntent(null);
        }

        if (null != map) {
            // Keeps the radius circle centred on the user while location updates arrive; setCenter
            // does nothing until setRadius has created the circle.
            map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
                @Override
                public void onMyLocationChange(Location location) {
                    ChatMapShowRooms.this.setCenter(location);
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Application.getInstance().reportActivity(TAG_ACTIVITY_NAME, this);
        ImageUtils.setLockScreenOn(this, SettingsManager.getKeepScreenBlocked());
        // Runs on every resume: turns on the location layer and limits gestures before the markers
        // and circle are added.
        initMap();

        // Clears and rebuilds all markers from the current chat list each time the activity
        // resumes.
        if (showRooms) {
            updateMarkers();
        }

        // The panel is created once and kept; it must exist before setRadius, which updates its
        // radius text.
        if (null == radiusSeekerPanelWidget) {
            radiusSeekerPanelWidget = new RadiusSeekerPanelWidget(findViewById(R.id.panel_chat_radius_seek_bar), new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Seek progress starts at 0 while the radius value starts at 1, so progress 0
                    // maps to radius value 1 and progress 4 to 5.
                    currentRadius = progress + 1;
                    setRadius();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
        }

        // Creates the circle on the first resume with a map and only resizes it on later ones.
        setRadius();

        if (null != radiusSeekerPanelWidget) {
            // Moves the seek bar to match the radius read from the intent or restored state.
            radiusSeekerPanelWidget.setSeekRadiusSeekValue(currentRadius);


        }

        // Without a location fix the default point is used for the camera.
        Location currlocation = null != map ? map.getMyLocation() : null;
        if (currlocation == null) {
            currlocation = GeoUtils.newlocation(DEFAULT_LAT, DEFAULT_LON);
        }

        if (null != (map)) {
            // With no saved position the camera centres on the fix at DEFAULT_ZOOM; otherwise the
            // stored target, zoom, tilt and bearing are restored exactly.
            if (null == savedCameraPosition) {
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(currlocation.getLatitude(), currlocation.getLongitude()), DEFAULT_ZOOM));
            } else {
                map.moveCamera(CameraUpdateFactory.newCameraPosition(savedCameraPosition));
            }
        }
    }


    private void initMap() {
        if (null != map) {
            map.setMyLocationEnabled(true);

            UiSettings mapSettings;
            mapSettings = map.getUiSettings();
            // All gestures are switched off first and only scroll and zoom are switched back on,
            // so rotate and tilt stay disabled.
            mapSettings.setAllGesturesEnabled(false);
            mapSettings.setScrollGesturesEnabled(true);
            mapSettings.setZoomGesturesEnabled(true);
        }
    }


    /**
     * Creates our own {@link com.google.maps.android.clustering.view.DefaultClusterRenderer} to configure how we want our
     * items to display.
     * MyItems are individually displayed with the blue event marker icon.
     * Clusters are displayed with a custom icon that has a solid color
     */

    private class MyInfoMarkerRenderer extends DefaultClusterRenderer<MyItem> {
        /**
         * Renders cluster bubbles: a SquareTextView holding the count, drawn on the two-layer
         * circle from makeClusterBackground.
         */
        private final IconGenerator mClusterIconGenerator = new IconGenerator(getApplicationContext());
        ShapeDrawable mColoredCircleBackground;
        private float mDensity = 1.0f;
        /**
         * Cluster icons keyed by size bucket, so every cluster in the same bucket shares one
         * bitmap and each bucket is drawn once.
         */
        private SparseArray<BitmapDescriptor> mIcons = new SparseArray<>();

        private final ImageView mImageView;
        public BitmapDescriptor itemIcon = BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_event_blue);
        BitmapDescriptor descriptor;


        public MyInfoMarkerRenderer(Context context, GoogleMap map, ClusterManager<MyItem> clusterManager) {
            super(context, map, clusterManager);
            mDensity = context.getResources().getDisplayMetrics().density;
            SquareTextView squareTextView = makeSquareTextView(context);
            mClusterIconGenerator.setContentView(squareTextView);
            mClusterIconGenerator.setTextAppearance(R.style.ClusterIcon_TextAppearance);
            mClusterIconGenerator.setBackground(makeClusterBackground());

            mImageView = new ImageView(getApplicationContext());
        }

        @Override
        protected void onBeforeClusterItemRendered(MyItem item, MarkerOptions markerOptions) {
            // Single rooms all share the blue event icon; the title set here is the room's display
            // name, shown in the info window when the marker is tapped.
            markerOptions.icon(itemIcon).title(item.roomChat.getPublicNameForDisplay());
        }

        @Override
        protected void onBeforeClusterRendered(Cluster<MyItem> cluster, MarkerOptions markerOptions) {

            // Icons are cached per bucket.
            int bucket = getBucket(cluster);
            BitmapDescriptor descriptor = mIcons.get(bucket);
            if (descriptor == null) {
                // The fill colour is set on the shared inner circle before makeIcon draws it,
                // since that circle is a layer of the generator's background.
                mColoredCircleBackground.getPaint().setColor(getResources().getColor(R.color.chat_blue));
                descriptor = BitmapDescriptorFactory.fromBitmap(mClusterIconGenerator.makeIcon(getClusterText(bucket)));
                mIcons.put(bucket, descriptor);
            }
            markerOptions.icon(descriptor);
        }


        @Override
        protected boolean shouldRenderAsCluster(Cluster cluster) {
            // Render as a cluster only when it holds more than one item.
            return cluster.getSize() > 1;
        }


        /**
         * The outline circle is the bottom layer and the coloured circle is inset over it by 6 dp
         * on every side, leaving a lighter ring; at density 2.0 the inset is 12 px.
         */
        private LayerDrawable makeClusterBackground() {
            mColoredCircleBackground = new ShapeDrawable(new OvalShape());
            ShapeDrawable outline = new ShapeDrawable(new OvalShape());
            outline.getPaint().setColor(getResources().getColor(R.color.chat_blue_lighher));
            LayerDrawable background = new LayerDrawable(new Drawable[]{outline, mColoredCircleBackground});
            int strokeWidth = (int) (mDensity * 6);
            background.setLayerInset(1, strokeWidth, strokeWidth, strokeWidth, strokeWidth);
            return background;
        }


        /**
         * The text view gets the id R.id.text and 12 dp padding on every side, which at density
         * 1.5 is 18 px.
         */
        private SquareTextView makeSquareTextView(Context context) {
            SquareTextView squareTextView = new SquareTextView(context);
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            squareTextView.setLayoutParams(layoutParams);
            squareTextView.setId(R.id.text);
            int twelveDpi = (int) (12 * mDensity);
            squareTextView.setPadding(twelveDpi, twelveDpi, twelveDpi, twelveDpi);
            return squareTextView;
        }

    }

    public class MyDefaultAlgorithm extends NonHierarchicalDistanceBasedAlgorithm<ChatMapShowRooms.MyItem> {
        public static final int MAX_DISTANCE_AT_ZOOM = 10;
    }

    /**
     * Safe to call repeatedly: the cluster manager is built once, and each call rebinds the map
     * listeners and replaces all items with the current geo-tagged rooms.
     */
    public void updateMarkers() {
        if (null != map) {
            if (null == mClusterManager) {
                mClusterManager = new ClusterManager<>(this, map);

                MyInfoMarkerRenderer myInfoMarkerRenderer = new MyInfoMarkerRenderer(this, map, mClusterManager);
                mClusterManager.setRenderer(myInfoMarkerRenderer);
            }

            // The map forwards camera, marker and info-window events to the cluster manager, which
            // reclusters on camera moves and routes clicks to the listeners set just below.
            map.setOnCameraChangeListener(mClusterManager);
            map.setOnMarkerClickListener(mClusterManager);
            map.setOnInfoWindowClickListener(mClusterManager);

            mClusterManager.setOnClusterClickListener(this);
            mClusterManager.setOnClusterItemClickListener(this);
            mClusterManager.setOnClusterItemInfoWindowClickListener(this);


            // The chat collection is iterated while holding MessageManager.lockGetChats, and
            // clearItems runs inside the same block so the items are swapped in one step.
            synchronized (MessageManager.lockGetChats) {
                mClusterManager.clearItems();
                for (AbstractChat abstractChat : MessageManager.getInstance().getChats()) {
                    if (abstractChat instanceof RoomChat) {
                        if (((RoomChat) abstractChat).getGeoPoint() != null) {
                            // Geo points store micro-degrees, so dividing by 1E6 gives degrees;
                            // for example 43122080 becomes 43.12208.
                            MyItem item = new MyItem((((RoomChat) abstractChat).getGeoPoint().getLatitudeE6() / 1E6), (((RoomChat) abstractChat).getGeoPoint().getLongitudeE6() / 1E6), (RoomChat) abstractChat);
                            mClusterManager.addItem(item);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returning true consumes the tap; returning false for a one-item cluster leaves the map's
     * default marker handling in place.
     */
    @Override
    public boolean onClusterClick(Cluster<MyItem> cluster) {
        if (cluster.getSize() > 1) {
            // At the map's maximum zoom the rooms cannot be split further, so they are passed to
            // Application.fillRoomList and ChatRoomsListWider is opened instead.
            if (map.getMaxZoomLevel() == map.getCameraPosition().zoom) {
                List<RoomChat> roomChatList = new ArrayList<>();
                Collection<ChatMapShowRooms.MyItem> itemsInClaster = cluster.getItems();
                RoomChat curRoomChat;
                for (ChatMapShowRooms.MyItem item : itemsInClaster) {
                    curRoomChat = item.roomChat;
                    if (null != curRoomChat) {
                        roomChatList.add(curRoomChat);
                    }
                }

                // Items whose roomChat is null are skipped, and the list screen opens only if at
                // least one room remains.
                if (roomChatList.size() > 0) {
                    Application.getInstance().fillRoomList(roomChatList);
                    Intent intent = new Intent(this, ChatRoomsListWider.class);
                    startActivity(intent);
                }
            } else {
                // Zooms to 1.2 times the current level around the cluster, for example from 10 to
                // 12, keeping bearing and tilt, so repeated taps step toward maximum zoom.
                CameraPosition cameraPosition = CameraPosition.builder().target(cluster.getPosition())
                        .zoom(map.getCameraPosition().zoom * 1.2f)
                        .bearing(map.getCameraPosition().bearing)
                        .tilt(map.getCameraPosition().tilt)
                        .build();
                map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean onClusterItemClick(ChatMapShowRooms.MyItem item) {
        // Returning false lets the map apply its default marker behaviour, which includes showing
        // the room's info window.
        return false;
    }

    @Override
    public void onClusterItemInfoWindowClick(ChatMapShowRooms.MyItem item) {
        RoomChat roomChat = item.roomChat;
        if (null != roomChat) {
            if (roomChat.getState() == RoomState.unavailable) {}
            // Opens the chat screen for the room's account and user whatever state the room is in.
            startActivity(ChatViewer.createIntent(getApplicationContext(), roomChat.getAccount(),
                    roomChat.getUser()));
        }
    }

    /**
     * Cluster item pairing a fixed position with the room it stands for; the position is set once
     * in the constructor and not changed.
     */
    public class MyItem implements ClusterItem {
        private final LatLng mPosition;
        RoomChat roomChat;

        public MyItem(double lat, double lng, RoomChat roomChat) {
            mPosition = new LatLng(lat, lng);
            this.roomChat = roomChat;
        }

        @Override
        public LatLng getPosition() {
            return mPosition;
        }
    }

    /**
     * Converts dp to pixels, rounding to nearest by adding 0.5 before truncating; 10 dp at density
     * 1.5 gives 15.5, truncated to 15.
     */
    public static int convertToPixels(Context context, int nDP) {
        final float conversionScale = context.getResources().getDisplayMetrics().density;

        return (int) ((nDP * conversionScale) + 0.5f);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (null != map) {
            Location location = map.getMyLocation();
            if (location != null) {
                outState.putDouble(MAP_LAT, location.getLatitude());
                outState.putDouble(MAP_LON, location.getLongitude());
            }
            outState.putFloat(MAP_ZOOM, map.getCameraPosition().zoom);
            outState.putInt(MAP_RADIUS, currentRadius);
            saveCameraPositionToPreferences(map.getCameraPosition());
        }
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
        if (null != savedInstanceState) {
            if ((null != map) &&
                    savedInstanceState.containsKey(MAP_LAT) &&
                    savedInstanceState.containsKey(MAP_LON)
                    ) {
                // Animates to the saved fix at the saved zoom; the defaults are not used because
                // both keys were checked first.
                Location currlocation = GeoUtils.newlocation(savedInstanceState.getDouble(MAP_LAT, DEFAULT_LAT), savedInstanceState.getDouble(MAP_LON, DEFAULT_LON));

                float mapZoom = savedInstanceState.getFloat(MAP_ZOOM, DEFAULT_ZOOM);

                map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(currlocation.getLatitude(), currlocation.getLongitude()), mapZoom));
            }
        }
        currentRadius = savedInstanceState.getInt(MAP_RADIUS, RadiusSeekerPanelWidget.RADIUS_SEEKER_DEFAULT_VALUE);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Hands the live camera to the next instance after a configuration change; onCreate reads
        // it back through getLastCustomNonConfigurationInstance.
        return null != map ? map.getCameraPosition() : null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.map_show_rooms_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        // Only the two handled items report true; every other id returns false.
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.raduis_choose_ready:
                // The ready action returns RESULT_OK with the location and radius, then closes the
                // screen.
                setResult(RESULT_OK, createResultIntent());
                finish();
                break;
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                result = false;
                break;

        }
        return result;
    }

    /**
     * The radius is always included; lat/lon are included only when the map has a location fix, so
     * callers must expect them to be missing.
     */
    private Intent createResultIntent() {
        Location currlocation = null != map ? map.getMyLocation() : null;

        Intent intent = new Intent();
        if (null != currlocation) {
            intent.putExtra(MAP_LAT, currlocation.getLatitude());
            intent.putExtra(MAP_LON, currlocation.getLongitude());
        }
        intent.putExtra(MAP_RADIUS, currentRadius);
        return intent;
    }

    /**
     * Only recentres an existing circle; before setRadius creates it, location updates are
     * ignored.
     */
    public void setCenter(Location location) {
        if (null != circle) {
            circle.setCenter(new LatLng(location.getLatitude(), location.getLongitude()));
        }
    }

    /**
     * Converts the seek value to metres; the first call with a map adds the circle and later calls
     * only resize it.
     */
    public void setRadius() {
        int radiusForSetIntMeters = RadiusSeekerPanelWidget.getRealRadiusBySeekValue(currentRadius);
        // The circle is added once a map exists, centred on the current fix or the default point.
        // Later calls change only its radius, and setCenter moves it.
        if (null != map && null == circle) {
            Location location = map.getMyLocation();
            if (location == null) {
                location = GeoUtils.newlocation(DEFAULT_LAT, DEFAULT_LON);
            }
            CircleOptions coptions = new CircleOptions();
            coptions.center(new LatLng(location.getLatitude(), location.getLongitude()))
                    .radius(radiusForSetIntMeters)
                    .strokeWidth(4)
                    .strokeColor(0xff28d71c);

            circle = map.addCircle(coptions);
        } else if (null != circle) {
            circle.setRadius(radiusForSetIntMeters);
        }

        // Requires radiusSeekerPanelWidget to be non-null, which onResume ensures before calling
        // here.
        radiusSeekerPanelWidget.updateTextRadiusInfo(currentRadius);
    }

    @Override
    public void onPause() {
        // Writes the camera to preferences before the superclass pause so the next onCreate starts
        // from where the user left off.
        if (null != map) {
            if (null != map.getCameraPosition()) {
                saveCameraPositionToPreferences(map.getCameraPosition());
            }
        }
        super.onPause();
    }

    public void saveCameraPositionToPreferences(CameraPosition cameraPosition) {
        SharedPreferences sp =  getSharedPreferences(TAG_PREFERENCES_NAME,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putFloat(PREFERENCES_ZOOM,cameraPosition.zoom);
        // Coordinates are stored as floats, so the restored target keeps only float precision.
        editor.putFloat(PREFERENCES_LAT,(float)cameraPosition.target.latitude);
        editor.putFloat(PREFERENCES_LON,(float)cameraPosition.target.longitude);
        editor.putFloat(PREFERENCES_BEARING,cameraPosition.bearing);
        editor.putFloat(PREFERENCES_TILT,cameraPosition.tilt);
        // apply writes the values in the background without blocking the UI thread.
        editor.apply();
    }

    public CameraPosition loadCameraPositionFromPreferences() {
        SharedPreferences sp = getSharedPreferences(TAG_PREFERENCES_NAME,Context.MODE_PRIVATE);
        LatLng latLng;
        // Any missing key falls back to its default, so a first launch starts at the default
        // point, zoom 10, no tilt and no bearing.
        latLng = new LatLng(sp.getFloat(PREFERENCES_LAT,(float)DEFAULT_LAT),sp.getFloat(PREFERENCES_LON,(float)DEFAULT_LON));
        return new CameraPosition(latLng, sp.getFloat(PREFERENCES_ZOOM,DEFAULT_ZOOM),sp.getFloat(PREFERENCES_TILT,DEFAULT_TILT),sp.getFloat(PREFERENCES_BEARING,DEFAULT_BEARING));
    }
}
