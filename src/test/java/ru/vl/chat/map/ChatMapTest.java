/*
 * Exercises the map screens ChatMapShowRooms, ChatMapChooseLocation and ChatMapRadius under
 * Robolectric. Rooms are created through MUCManager under one account. Screens are started from
 * intents, and the map is driven by synthetic touches at screen points projected from geographic
 * points. Nested shadow classes replace Geocoder or MapFragment in each test to supply an address,
 * no address, or no map at all. Results are read back from the activity's result intent and from
 * the RoomChat objects that the screens update.
 */
package ru.vl.chat.map;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;

import ru.vl.chat.R;
import ru.vl.chat.com.xabber.android.data.extension.muc.MUCManager;
import ru.vl.chat.com.xabber.android.data.extension.muc.RoomChat;
import ru.vl.chat.com.xabber.android.data.intent.AccountIntentBuilder;
import ru.vl.chat.com.xabber.android.data.intent.EntityIntentBuilder;
import ru.vl.chat.com.xabber.android.ui.ChatViewer;
import ru.vl.chat.map.osmdroid.org.osmdroid.util.GeoPoint;
import ru.vl.chat.map.util.GeoUtils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChatMapTest {
    /**
     * Every room is created and looked up under this account, and the intents for choosing or
     * showing a room, as well as the opened-chat check, all compare against it.
     */
    private static final String ACCOUNT = "ivan@messenger.example";

    /**
     * Robolectric's ShadowGeocoder answers only for an instance the test holds; the screen makes its own.
     */
    @Implements(Geocoder.class)
    public static class AddressGeocoder {
        /**
         * Ignores the coordinates and the count and always returns one fixed address, so any
         * chosen point gives the same address line.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.getDefault());
            address.setAddressLine(0, "Светланская улица, 1");
            return Collections.singletonList(address);
        }
    }

    /** Offline or at sea: no address; counts the lookups. */
    @Implements(Geocoder.class)
    public static class NoAddressGeocoder {
        /**
         * Static, so a test can reset and read it. failedAddressLookupIsNotRestartedOverAndOver
         * sets it to 0 before starting the screen.
         */
        static int lookups;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            lookups++;
            // An empty list, not null, is what a geocoder with no match returns, so the screen
            // takes its no-address path.
            return Collections.emptyList();
        }
    }

    /** Map services unavailable: the fragment hands out no map. */
    @Implements(MapFragment.class)
    public static class NoMap {
        @Implementation
        public GoogleMap getMap() {
            // With null here, every screen finds no GoogleMap, and map(activity) also returns
            // null.
            return null;
        }

        @Implementation
        public View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle state) {
            // A plain View stands in for the fragment's own view, so the layout still inflates
            // without map services.
            return new View(inflater.getContext());
        }
    }

    /**
     * Builds the JID from the name plus the conference domain, so each name gives a separate room.
     * It creates the room with the given place, which may be null, and a radius argument of 300,
     * then fetches the RoomChat that MUCManager now holds.
     */
    private static RoomChat room(String name, GeoPoint place) {
        String jid = name + "@conference.messenger.example";
        MUCManager.getInstance().createRoom(ACCOUNT, jid, "ivan", "", name, false, place, 300, false, false,
                "", 0, 0, "", false, false);
        return MUCManager.getInstance().getRoomChat(ACCOUNT, jid);
    }

    private static <T extends Activity> T start(Class<T> cls, Intent intent) {
        // Sets the intent's component to the requested class before building, so callers pass only
        // extras. setup() runs the lifecycle through to resumed.
        return Robolectric.buildActivity(cls, intent.setClass(RuntimeEnvironment.getApplication(), cls)).setup().get();
    }

    private static GoogleMap map(Activity activity) {
        // Reads the map from the fragment at R.id.map. Under the NoMap shadow this is null.
        return ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    /**
     * Sends a DOWN and an UP at the same point, 50 ms apart, so the gesture counts as a tap rather
     * than a long press. The main looper is then advanced by one second so that delayed handlers
     * run before the caller checks anything.
     */
    private static void tap(Activity activity, Point at) {
        View view = activity.getFragmentManager().findFragmentById(R.id.map).getView();
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at.x, at.y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static Point onScreen(Activity activity, GeoPoint place) {
        // GeoPoint keeps microdegrees. Dividing by 1E6 turns, for example, 43122080 back into
        // 43.12208 degrees for LatLng.
        return map(activity).getProjection().toScreenLocation(new LatLng(place.getLatitudeE6() / 1E6, place.getLongitudeE6() / 1E6));
    }

    @Test
    public void showRoomsClustersRoomMarkersOpensARoomAndReturnsPlaceAndRadius() throws Exception {
        // near and jam differ by 0.00001° on each axis, close enough to form one cluster. police
        // is 0.15244° of longitude east, about 12 km at this latitude, so it stands alone. noplace
        // has no place.
        GeoPoint near = new GeoPoint(43.12208, 131.89765);
        room("crash", near);
        room("jam", new GeoPoint(43.12209, 131.89766));
        RoomChat far = room("police", new GeoPoint(43.12208, 132.05));
        room("noplace", null);
        // The simulated GPS fix at 43.1, 131.9 is supplied before the activity starts, and it is
        // what the result later returns as MAP_LAT and MAP_LON.
        Location here = GeoUtils.newlocation(43.1, 131.9);
        here.setProvider(LocationManager.GPS_PROVIDER);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        ChatMapShowRooms activity = start(ChatMapShowRooms.class, new Intent().putExtra(ChatMapShowRooms.MAP_RADIUS, 300));
        // The activity starts with MAP_RADIUS 300, and this is the radius label the screen must
        // show for that extra.
        assertEquals("Сообщения в радиусе 10 км", ((TextView) activity.findViewById(R.id.textRadius)).getText().toString());

        // Clustering runs on the library's threads: tap the lone room's marker, then its info window, until it opens.
        Intent opened = null;
        // Retries for up to 20 seconds, sleeping 100 ms between passes. Each pass recomputes the
        // marker's screen point, because the camera may have moved. It taps the marker, then taps
        // 26 px above it to hit the info window, and stops once an activity start has been
        // recorded.
        for (long end = System.currentTimeMillis() + 20000; opened == null && System.currentTimeMillis() < end; Thread.sleep(100)) {
            Point marker = onScreen(activity, far.getGeoPoint());
            tap(activity, marker);
            tap(activity, new Point(marker.x, marker.y - 26));
            opened = shadowOf(activity).getNextStartedActivity();
        }
        // Opening the lone room must start ChatViewer, carrying the account and the room's user
        // JID.
        assertEquals(ChatViewer.class.getName(), opened.getComponent().getClassName());
        assertEquals(ACCOUNT, AccountIntentBuilder.getAccount(opened));
        assertEquals(far.getUser(), EntityIntentBuilder.getUser(opened));

        // The two close rooms are one cluster: a tap zooms in.
        tap(activity, onScreen(activity, near));
        // A tap on the two-room cluster must leave the camera at zoom 12.
        assertEquals(12, map(activity).getCameraPosition().zoom, 0.01);

        ((SeekBar) activity.findViewById(R.id.seekBar)).setProgress(199);
        assertEquals("Сообщения в радиусе 1 км", ((TextView) activity.findViewById(R.id.textRadius)).getText().toString());
        shadowOf(activity).clickMenuItem(R.id.raduis_choose_ready);
        // The result carries the radius plus the simulated current position, not any point on the
        // map.
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(200, result.getIntExtra(ChatMapShowRooms.MAP_RADIUS, -1));
        assertEquals(43.1, result.getDoubleExtra(ChatMapShowRooms.MAP_LAT, 0), 1E-9);
        assertEquals(131.9, result.getDoubleExtra(ChatMapShowRooms.MAP_LON, 0), 1E-9);
    }

    @Test
    @Config(shadows = AddressGeocoder.class)
    public void chooseLocationPlacesTheMarkerStoresPlaceAndAddressAndDisplaysTheRoom() {
        // An executor that runs each command on the calling thread makes background tasks, such as
        // the address lookup, finish inside the tap and before the menu click.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            public void execute(Runnable command) {
                command.run();
            }
        });
        // The room starts with no place, so the stored place and address can only come from this
        // choice.
        RoomChat room = room("fire", null);
        ChatMapChooseLocation activity = start(ChatMapChooseLocation.class, new Intent()
                .putExtra(ChatMapChooseLocation.CHOOSE_TYPE, ChatMapChooseLocation.CHOOSE_TYPE_SELECT_LOCATION)
                .putExtra(ChatMapChooseLocation.ACCOUNT, ACCOUNT).putExtra(ChatMapChooseLocation.ROOMJID, room.getUser()));
        LatLng point = new LatLng(43.15, 131.95);
        // The tap goes to the projected screen point of 43.15, 131.95. The 0.002° tolerance below
        // allows for pixel rounding in that projection.
        tap(activity, map(activity).getProjection().toScreenLocation(point));
        shadowOf(activity).clickMenuItem(R.id.raduis_choose_ready);

        // Confirming must finish the activity and hand back the chosen location in the result
        // intent.
        assertTrue(activity.isFinishing());
        Location result = GeoUtils.getLocationFromIntent(shadowOf(activity).getResultIntent());
        assertEquals(point.latitude, result.getLatitude(), 0.002);
        assertEquals(point.longitude, result.getLongitude(), 0.002);
        // Choosing also writes the result to the room, both as a GeoPoint and as the
        // AddressGeocoder address line.
        assertEquals(new GeoPoint(result), room.getGeoPoint());
        assertEquals("Светланская улица, 1", room.getAddressLine());

        // The room is reopened in display mode, and the camera must be centred on the stored point
        // to within 1E-5°.
        ChatMapChooseLocation display = start(ChatMapChooseLocation.class, new Intent()
                .putExtra(ChatMapChooseLocation.CHOOSE_TYPE, ChatMapChooseLocation.CHOOSE_TYPE_DISPLAY_ROOM)
                .putExtra(ChatMapChooseLocation.ACCOUNT, ACCOUNT).putExtra(ChatMapChooseLocation.ROOMJID, room.getUser()));
        LatLng centre = map(display).getCameraPosition().target;
        assertEquals(result.getLatitude(), centre.latitude, 1E-5);
        assertEquals(result.getLongitude(), centre.longitude, 1E-5);
    }

    @Test
    public void radiusIsReturnedInMetresAndZeroWhenUnlimited() {
        // The pairs checked here are: radius 35 gives progress 34, and progress 49 shows the 5 km
        // label and returns 5000 m. Radius 0 means unlimited, shown with the all-messages label
        // and returned as 0.
        ChatMapRadius activity = start(ChatMapRadius.class, new Intent().putExtra(ChatMapRadius.MAP_RADIUS, 35));
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekBar);
        assertEquals(34, seekBar.getProgress());
        seekBar.setProgress(49);
        assertEquals("Радиус 5 км", ((TextView) activity.findViewById(R.id.textViewSelectedValue)).getText().toString());
        shadowOf(activity).clickMenuItem(R.id.raduis_choose_ready);
        assertEquals(5000, shadowOf(activity).getResultIntent().getIntExtra(ChatMapRadius.MAP_RADIUS, -1));

        activity = start(ChatMapRadius.class, new Intent().putExtra(ChatMapRadius.MAP_RADIUS, 0));
        assertEquals("Все сообщения", ((TextView) activity.findViewById(R.id.textViewSelectedValue)).getText().toString());
        shadowOf(activity).clickMenuItem(R.id.raduis_choose_ready);
        assertEquals(0, shadowOf(activity).getResultIntent().getIntExtra(ChatMapRadius.MAP_RADIUS, -1));
    }

    @Test
    @Config(shadows = NoAddressGeocoder.class)
    public void failedAddressLookupIsNotRestartedOverAndOver() {
        NoAddressGeocoder.lookups = 0;
        // A one-element array lets the anonymous executor count its calls.
        final int[] runs = {0};
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            public void execute(Runnable command) {
                // Runs only the first eight submitted tasks and drops any later ones, so an
                // endless restart loop cannot hang the test.
                if (++runs[0] < 9) command.run();
            }
        });
        // The screen starts on a preset point from the GeoUtils.MAP_LAT and MAP_LON extras, with
        // no choose type, account or room.
        start(ChatMapChooseLocation.class, new Intent().putExtra(GeoUtils.MAP_LAT, 43.15).putExtra(GeoUtils.MAP_LON, 131.95));
        shadowOf(Looper.getMainLooper()).idle();
        // Started once more for the same choice, then no more.
        assertEquals(2, NoAddressGeocoder.lookups);
    }

    @Test
    public void displayingARoomWithoutAPlaceOpens() {
        // A room with a null place must not crash display mode. The test passes if start returns
        // without throwing.
        RoomChat room = room("noplace2", null);
        start(ChatMapChooseLocation.class, new Intent().putExtra(ChatMapChooseLocation.CHOOSE_TYPE, ChatMapChooseLocation.CHOOSE_TYPE_DISPLAY_ROOM)
                .putExtra(ChatMapChooseLocation.ACCOUNT, ACCOUNT).putExtra(ChatMapChooseLocation.ROOMJID, room.getUser()));
    }

    @Test
    @Config(shadows = NoMap.class, instrumentedPackages = "com.google.android.gms.maps")
    public void choosingALocationWithoutAMapOpens() {
        // An empty intent carries no choose type and no account. The test only checks that the
        // screen opens without a map.
        start(ChatMapChooseLocation.class, new Intent());
    }

    @Test
    @Config(shadows = NoMap.class, instrumentedPackages = "com.google.android.gms.maps")
    public void showingRoomsWithoutAMapOpens() {
        start(ChatMapShowRooms.class, new Intent());
    }
}
