package ru.vl.chat.map;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import ru.vl.chat.Application;
import ru.vl.chat.R;
import ru.vl.chat.com.xabber.android.data.SettingsManager;
import ru.vl.chat.com.xabber.android.data.extension.muc.MUCManager;
import ru.vl.chat.com.xabber.android.data.extension.muc.RoomChat;
import ru.vl.chat.com.xabber.android.data.message.AbstractChat;
import ru.vl.chat.com.xabber.android.data.message.MessageManager;
import ru.vl.chat.com.xabber.android.ui.helper.ManagedActivity;
import ru.vl.chat.map.osmdroid.org.osmdroid.util.GeoPoint;
import ru.vl.chat.map.util.GeoUtils;
import ru.vl.chat.util.ImageUtils;

/**
 * Shows a map in one of two modes: picking an event point (CHOOSE_TYPE_SELECT_LOCATION) or showing
 * the stored point of a room (CHOOSE_TYPE_DISPLAY_ROOM). The mode is fixed at creation and decides
 * which marker, listeners and saved state are used.
 */
public class ChatMapChooseLocation extends ManagedActivity {
	
	final private static String TAG_ACTIVITY_NAME = "Выбор или просмотр локации события";	

	public final static String CHOOSE_TYPE = "map_display_type";
	public final static int CHOOSE_TYPE_DISPLAY_ROOM = 2;
	public final static int CHOOSE_TYPE_SELECT_LOCATION = 1;
	
	public final static String ACCOUNT = "map_room_account";
	public final static String ROOMJID = "map_room_jid";
	
	public final static int REQUEST_CODE_MAP_LOCATION = 2;

	public final static String MAP_LAT = "map_lat";
	public final static String MAP_LON = "map_lon";
	public final static String MAP_ZOOM = "map_zoom";
	private final static String MAP_CHANGED = "map_changed";
	public final static double DEFAULT_LAT = 43.12208;
	public final static double DEFAULT_LON = 131.89765;
	public final static float  DEFAULT_ZOOM = 10;

	private GoogleMap map;
	private MapFragment mapFragment;

	private Location choosedLocation = null; // место выбора
	private Marker locationMarker = null; //маркер выбранной позиции (иконка)

	private GeoPoint roomLocation = null; // позиция комнаты
	private Marker roomMarker = null; //маркер позиции комнаты (иконка)
	
	private String addressLine = null;
	private String addressLineResult = null;

	private boolean isLocationWasChange = false;

	private AddressesGetterTask addressesGetterTask = null;
	// The choice whose failed lookup was already started again once.
	private Location retriedLocation = null;

	private String account;
	private String roomJid;

	private int selectType = CHOOSE_TYPE_SELECT_LOCATION;

	RoomChat roomChat = null;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_fragment_location);
		
		// ActionBar
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(R.string.back);
		}
		
		// настраиваем карту
		mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
		map = mapFragment.getMap();
		if (map != null) {
			map.setMyLocationEnabled(true);
		}
		
		// читаем все из интента (установленые параметры)
		Intent intent = getIntent();
		if (intent != null) {
			
			selectType = intent.getIntExtra(CHOOSE_TYPE, CHOOSE_TYPE_SELECT_LOCATION);
			
			if (selectType == CHOOSE_TYPE_DISPLAY_ROOM) {
				// открываем чат комнаты и запрашиваем у нее позицию события
				account = intent.getStringExtra(ACCOUNT);
				roomJid = intent.getStringExtra(ROOMJID);
				
				AbstractChat abstractChat = MessageManager.getInstance().getChat(account, roomJid);
				// If the chat is missing or is not a room, onCreate returns here. roomLocation
				// stays null and the intent is not cleared.
				if (abstractChat == null || !(abstractChat instanceof RoomChat)) {
					return;
				}
				// комната существует
				roomChat = (RoomChat) abstractChat;
				roomLocation = roomChat.getGeoPoint();
			} else {
				
				account = intent.getStringExtra(ACCOUNT);
				roomJid = intent.getStringExtra(ROOMJID);
					
				// получаем координаты выбранной точки
				choosedLocation = GeoUtils.getLocationFromIntent(intent);
						
				if (choosedLocation != null) {
					// установлена локация (выбрана раньше)
					updateMarker();
					startAddressesTask();
				}
			}
			// After this, getIntent() returns null, so the extras are read only once.
			setIntent(null); // была отработка интента , удаляем
		}

		// Only the picking mode reacts to taps. The display mode just draws the room marker.
		if (selectType == CHOOSE_TYPE_SELECT_LOCATION) {
		
			if (map != null) {
				// установка на карте действий при нажатии и удержании
				map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
					@Override
					public void onMapClick(LatLng latLng) {
						choosedLocation = GeoUtils.newlocation(latLng);
						updateMarker();
						startAddressesTask();
						isLocationWasChange = true;
						// Makes onPrepareOptionsMenu run again, so the ready item appears now that
						// isLocationWasChange is true.
						invalidateOptionsMenu();
					}
				});
				
				map.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
					@Override
					public void onMapLongClick(LatLng latLng) {
						choosedLocation = GeoUtils.newlocation(latLng);
						updateMarker();
						startAddressesTask();
						isLocationWasChange = true;
						invalidateOptionsMenu();
					}
				});
			}
		} else {
			// просто указываем точку
			updateMarker();
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// говорим чему равна активити
		Application.getInstance().reportActivity(TAG_ACTIVITY_NAME, this);
		// настраиваем блокировку экрана
		ImageUtils.setLockScreenOn(this, SettingsManager.getKeepScreenBlocked());
		
		// The camera is recentred on every resume that has a map: on the device location or the
		// default point when picking, and on the room marker when displaying.
		if (map == null)
			return;
		if (selectType == CHOOSE_TYPE_SELECT_LOCATION) {
			
			// центрируем карту на текущем местоположении или в точке по умолчанию
			Location currlocation = map.getMyLocation();
			if (currlocation == null)
				currlocation = GeoUtils.newlocation(DEFAULT_LAT, DEFAULT_LON);
	
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(
					new LatLng(currlocation.getLatitude(), currlocation.getLongitude()), DEFAULT_ZOOM));
		} else {
			// центрируем карту на точке в которой создавалась комната события
			if (roomMarker != null)
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(
					new LatLng(roomMarker.getPosition().latitude, roomMarker.getPosition().longitude), DEFAULT_ZOOM));
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Saves the room keys only in display mode. In picking mode it saves the chosen point, if
		// any, and the zoom, but only while the map exists.
		savedInstanceState.putInt(CHOOSE_TYPE, selectType);
		if (selectType == CHOOSE_TYPE_DISPLAY_ROOM) {
			savedInstanceState.putString(ACCOUNT, account);
			savedInstanceState.putString(ROOMJID, roomJid);
		}

		if (map != null) {
			if (selectType == CHOOSE_TYPE_SELECT_LOCATION) {
				if (choosedLocation != null) {
					savedInstanceState.putDouble(MAP_LAT, choosedLocation.getLatitude());
					savedInstanceState.putDouble(MAP_LON, choosedLocation.getLongitude());
				}
				savedInstanceState.putFloat(MAP_ZOOM, map.getCameraPosition().zoom);
				savedInstanceState.putBoolean(MAP_CHANGED, isLocationWasChange);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// A missing key reads as 0, which matches neither mode and so takes the else branch.
		selectType = savedInstanceState.getInt(CHOOSE_TYPE);
		if (selectType == CHOOSE_TYPE_SELECT_LOCATION) {
			if (savedInstanceState != null && map != null) {
				// Both coordinates must have been saved; otherwise the state from onCreate is
				// kept.
				if (!savedInstanceState.containsKey(MAP_LAT) || !savedInstanceState.containsKey(MAP_LON))
					return;
				
				Location currlocation = GeoUtils.newlocation(
						savedInstanceState.getDouble(MAP_LAT, DEFAULT_LAT),
						savedInstanceState.getDouble(MAP_LON, DEFAULT_LON));
				choosedLocation= currlocation;
				isLocationWasChange = savedInstanceState.getBoolean(MAP_CHANGED);
				updateMarker();
			
				float zoom = savedInstanceState.getFloat(MAP_ZOOM, DEFAULT_ZOOM);
				map.animateCamera(CameraUpdateFactory.newLatLngZoom(
						new LatLng(currlocation.getLatitude(), currlocation.getLongitude()), zoom));
			}
		} else {
			account = savedInstanceState.getString(ACCOUNT);
			roomJid = savedInstanceState.getString(ROOMJID);
		}
	}

	/**
	 * обновляем информацию о избранной на карте точке
	 */
	private void updateMarker() {
		if (map == null)
			return;
		if (selectType == CHOOSE_TYPE_SELECT_LOCATION) {
			if (choosedLocation != null) {
				// The selection marker is created once and then only moved, so at most one exists.
				if (locationMarker == null) {
					locationMarker = map.addMarker(new MarkerOptions()
							.position(new LatLng(choosedLocation.getLatitude(), choosedLocation.getLongitude()))
							.icon(BitmapDescriptorFactory.fromResource(R.drawable.googlemarker)));
				} else {
					locationMarker.setPosition(new LatLng(choosedLocation.getLatitude(),
							choosedLocation.getLongitude()));
				}
				locationMarker.showInfoWindow();
			}
		} else {
			if (roomMarker == null && roomLocation != null) {
				// The room marker is created once, if the room has a place. Its coordinates are
				// stored as millionths of a degree, e.g. 43122080 / 1E6 = 43.12208.
				roomMarker = map.addMarker(new MarkerOptions()
						.position(new LatLng(roomLocation.getLatitudeE6()/1E6f, roomLocation.getLongitudeE6()/1E6f))
						.title(roomChat.getPublicNameForDisplay())
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.googlemarker)));
				roomMarker.showInfoWindow();
			}
		}
	}

	/**
	 * обновляет текст метке
	 */
	private void updateMarkerCapion() {
		// Sets the marker title to the last geocoded address and reopens the info window so the
		// new text shows.
		if (selectType == CHOOSE_TYPE_SELECT_LOCATION) {
			if (locationMarker != null) {
				locationMarker.setTitle(addressLine);
				locationMarker.showInfoWindow();
			}
		} else {
			if (roomMarker != null) {
				roomMarker.setTitle(addressLine);
				roomMarker.showInfoWindow();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate our menu from the resources by using the menu inflater.
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.map_select_location_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The ready item shows only after the user has picked a point in this activity.
		if (isLocationWasChange) {
			menu.findItem(R.id.raduis_choose_ready).setVisible(true);
		} else {
			menu.findItem(R.id.raduis_choose_ready).setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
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
			// Looks up the room from the account and room id read in onCreate. If they name a
			// room, the choice is stored in it and sent on. The result intent is returned either
			// way.
			final AbstractChat chat = MessageManager.getInstance().getChat(account, roomJid);
			if (chat instanceof RoomChat) {
				
				// запоминаем позицию и локацию события
				RoomChat room = (RoomChat) chat;
				// With no chosen point, the room's geo point is cleared.
				room.setGeoPoint(choosedLocation == null ? null : new GeoPoint(choosedLocation));
				// An empty or missing address leaves the room's current address line unchanged.
				if (addressLine != null && addressLine.length() > 0) {
					room.setAdressLine(addressLine);
				}
				// отсылаем новые значения комнаты на сервер
				MUCManager.getInstance().renameRoom(room);
			}
			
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

		Intent intent = new Intent();
		GeoUtils.putLocationToIntent(choosedLocation, intent);

		return intent;
	}

	/**
	 * Задаем процесс поиска адресов по текущей позиции, если он уже выполняется
	 * перезапускаем
	 */
	void startAddressesTask() {
		// A lookup still running is cancelled before a new one starts. A cancelled AsyncTask does
		// not get onPostExecute, so an older lookup cannot overwrite the caption.
		if (addressesGetterTask != null) {
			if (addressesGetterTask.getStatus() == AsyncTask.Status.RUNNING) {
				addressesGetterTask.cancel(true);
			}
		}
		addressesGetterTask = new AddressesGetterTask(this, choosedLocation);
		addressesGetterTask.execute();
	}

	/**
	 * Задача получения адреса (улица, дом) по геоположению
	 */
	public class AddressesGetterTask extends AsyncTask<Void, Integer, Boolean> {

		Location location;
		Context context;

		public AddressesGetterTask(Context context, Location location) {
			super();
			this.context = context;
			this.location = location;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected Boolean doInBackground(Void... params) {
			boolean ret = false;
			try {
				if (location == null)
					return false;

				// Both address fields are cleared before the lookup, so a failed lookup leaves no
				// old address behind.
				addressLineResult = null;
				addressLine = null;

				Geocoder geocoder = new Geocoder(context, Locale.getDefault());
				List<Address> addresses;

				try {
					// 10 - максимальное количество результатов
					addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(),
							10);
					if (addresses != null && addresses.size() > 0) {
						Address address = addresses.get(0);
						addressLineResult = address.getAddressLine(0);
						// If there is no formatted line, the address is built from the street and
						// the house number joined by a space; a missing house number is left out.
						if (addressLineResult == null && address.getThoroughfare() != null)
							addressLineResult = address.getThoroughfare()
									+ (address.getSubThoroughfare() == null ? "" : " " + address.getSubThoroughfare());
						ret = true;
					} else {
						return false;
					}
				} catch (IOException e) {
					return false;
				}
			} catch (Exception e) {
				return false;
			}
			return ret;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			// проверяем результаты своей работы
			if (result && addressLineResult != null) {
				addressLine = addressLineResult; // обновляем адрес
				updateMarkerCapion();
			} else {
				// A false result resets the address and starts the lookup for the same choice once
				// more; after that, a new lookup starts with the next choice.
				if (!result) { // ошибка ?
					addressLine = null; // сбрасываем в null адрес
					if (retriedLocation != location) {
						retriedLocation = location;
						startAddressesTask(); // заново запускаем процесс получения
											// адреса
					}
				}
			}
		}
	}

}
