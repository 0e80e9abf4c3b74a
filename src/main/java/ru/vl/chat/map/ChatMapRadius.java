/*
 * Lets the user set a viewing radius around their own position with a seek bar and a circle on the
 * map, and hands the choice back as an activity result. The incoming radius is read in onCreate,
 * and the circle is first drawn in onResume through setRadius, centred on the device location or
 * the default point. From then on, seek bar moves change the radius and location updates move the
 * circle's centre. The ready menu item returns the device position when known, plus the radius in
 * metres, where 0 means no limit.
 */
package ru.vl.chat.map;

import android.app.ActionBar;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;

import ru.vl.chat.R;
import ru.vl.chat.com.xabber.android.data.SettingsManager;
import ru.vl.chat.com.xabber.android.ui.helper.ManagedActivity;
import ru.vl.chat.com.xabber.android.utils.ChatUtils;
import ru.vl.chat.map.util.GeoUtils;
import ru.vl.chat.util.ImageUtils;

public class ChatMapRadius extends ManagedActivity {

	public final static String MAP_LAT = "map_lat";
	public final static String MAP_LON = "map_lon";
	public final static String MAP_SHOW_ROOMS = "map_show_rooms";
	public final static String MAP_ZOOM = "map_zoom"; // масштаб
	public final static String MAP_RADIUS = "map_radius"; // радиус обзора
	public final static double DEFAULT_LAT = 43.12208;
	public final static double DEFAULT_LON = 131.89765;
	public final static float DEFAULT_ZOOM = 10; // масштаб
	public final static int REQUEST_CODE_MAP_RADIUS = 1;

	final int RADIUS_MIN_VALUE = 1; // в единицах по 100 м (минимально допустимый радиус
									// обзора)
	final int RADIUS_MAX_VALUE = 199; // в единицах по 100 м (максимально допустимый радиус
										// обзора)
	final int RADIUS_MULTIPLE_COOF = 100; // коофецент радиуса

	private GoogleMap map;
	private MapFragment mapFragment;
	private SeekBar seekBar = null;
	private Circle circle = null;
	/**
	 * Radius in steps of 100 m: 1 to 199 give 100 to 19900 m, and 200 stands for no limit.
	 */
	private int currentRadius = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_fragment_radius);

		// ActionBar
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);
		}

		// настраиваем карту
		mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
		seekBar = (SeekBar) findViewById(R.id.seekBar);
		seekBar.setMax(RADIUS_MAX_VALUE);

		map = mapFragment.getMap();
		map.setMyLocationEnabled(true);
		map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
			@Override
			public void onMyLocationChange(Location location) {
				setCenter(location);
			}
		});

		// читаем все из интента (установленые параметры)
		Intent intent = getIntent();
		if (intent != null) {

			// The extra is taken as a step count; a value above 200, such as the default 600, is
			// reset to 1 (100 m) by the next setRadius.
			currentRadius = intent.getIntExtra(MAP_RADIUS, 600);

			// A passed 0 maps to step 200, the no-limit step, so it comes back out as 0 in the
			// result.
			if (currentRadius == 0)
				currentRadius = 200;

			setIntent(null); // была отработка интента , удаляем
		}

		// вешаем обработчик событий
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

				// Progress runs 0 to 199, so this gives steps 1 to 200; the top of the bar is the
				// no-limit step.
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

	@Override
	public void onResume() {
		super.onResume();
		// настраиваем блокировку экрана
		ImageUtils.setLockScreenOn(this, SettingsManager.getKeepScreenBlocked());

		// настраиваем вид
		setRadius();
		// setRadius runs first so an out-of-range step is already reset before it is turned into
		// bar progress, e.g. 600 becomes 1 and progress 0.
		if (seekBar != null)
			seekBar.setProgress(currentRadius - 1);

		// The camera is moved on every resume, using the default point when the map has no fix
		// yet.
		Location currlocation = map.getMyLocation();
		if (currlocation == null)
			currlocation = GeoUtils.newlocation(DEFAULT_LAT, DEFAULT_LON);
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(currlocation.getLatitude(), currlocation.getLongitude()),
				DEFAULT_ZOOM));
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Latitude and longitude are only saved when the device has a fix; restore then falls back
		// to the default point.
		if (map != null) {
			Location location = map.getMyLocation();
			if (location != null) {
				savedInstanceState.putDouble(MAP_LAT, location.getLatitude());
				savedInstanceState.putDouble(MAP_LON, location.getLongitude());
			}
			savedInstanceState.putFloat(MAP_ZOOM, map.getCameraPosition().zoom);
		}
		savedInstanceState.putInt(MAP_RADIUS, currentRadius);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// Only the radius and camera are restored here; the circle itself is redrawn with this
		// radius when onResume calls setRadius.
		if (savedInstanceState != null && map != null) {
			Location currlocation = GeoUtils.newlocation(savedInstanceState.getDouble(MAP_LAT, DEFAULT_LAT),
					savedInstanceState.getDouble(MAP_LON, DEFAULT_LON));
			float zoom = savedInstanceState.getFloat(MAP_ZOOM, DEFAULT_ZOOM);
			currentRadius = savedInstanceState.getInt(MAP_RADIUS, 600);
			map.animateCamera(CameraUpdateFactory.newLatLngZoom(
					new LatLng(currlocation.getLatitude(), currlocation.getLongitude()), zoom));
		}
	}

	/**
	 * Установка центра круга радиуса
	 * 
	 * @param location
	 */
	public void setCenter(Location location) {
		// Location updates can arrive before the first setRadius; until the circle exists they are
		// ignored.
		if (circle != null)
			circle.setCenter(new LatLng(location.getLatitude(), location.getLongitude()));
	}

	/**
	 * Установка радиуса круга
	 * 
	 */
	public void setRadius() {

		// Example: step 5 sets 500 m; step 200 passes the 199 limit and sets 0.
		int radiusForSet; // радиус, который непосредственно устанавливается (в
							// метрах)
		// значение за пределами шкалы сбрасываем на минимум
		if (currentRadius > RADIUS_MAX_VALUE + RADIUS_MIN_VALUE)
			currentRadius = RADIUS_MIN_VALUE;

		radiusForSet = currentRadius * RADIUS_MULTIPLE_COOF;

		if (currentRadius > RADIUS_MAX_VALUE)
			radiusForSet = 0; // бесконечность

		// The circle is created once, on the first call, at the current device location or the
		// default point; later calls only change its radius.
		if (circle == null) {

			Location currlocation = map.getMyLocation();
			if (currlocation == null)
				currlocation = GeoUtils.newlocation(DEFAULT_LAT, DEFAULT_LON);

			CircleOptions coptions = new CircleOptions();
			coptions.center(new LatLng(currlocation.getLatitude(), currlocation.getLongitude()))
					.radius(radiusForSet).fillColor(0x11FF0000).strokeWidth(1).strokeColor(0xFF222222);

			circle = map.addCircle(coptions);

		} else
			circle.setRadius(radiusForSet);

		// A zero radius shows the all-messages text instead of a distance.
		if (radiusForSet != 0)
			((TextView) findViewById(R.id.textViewSelectedValue)).setText(ChatUtils.getSelectedRadiusString(this,
					R.string.panel_radius_selected_string_short, RADIUS_MULTIPLE_COOF * currentRadius));
		else
			((TextView) findViewById(R.id.textViewSelectedValue))
					.setText(R.string.panel_radius_selected_string_allmsgs);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate our menu from the resources by using the menu inflater.
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.map_select_radius_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		boolean handled = true;

		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.raduis_choose_ready:
			setResult(RESULT_OK, createResultIntent());
			finish();
			break;
		default:
			handled = false;
			break;
		}
		return handled;
	}

	/**
	 * Создает Intent и кладет туда значения из формы
	 */
	private Intent createResultIntent() {

		// The result carries the device position, not the circle centre, and has no coordinates
		// when there is no fix.
		Location currlocation = map.getMyLocation();

		Intent intent = new Intent();

		if (currlocation != null) {
			intent.putExtra(MAP_LAT, currlocation.getLatitude());
			intent.putExtra(MAP_LON, currlocation.getLongitude());
		}
		// Step 200 is sent as 0; any other step is sent in metres, e.g. 12 gives 1200.
		if (currentRadius > RADIUS_MAX_VALUE)
			intent.putExtra(MAP_RADIUS, 0); // устанавливает бесконечность
		else
			intent.putExtra(MAP_RADIUS, currentRadius * RADIUS_MULTIPLE_COOF);

		return intent;
	}

}
