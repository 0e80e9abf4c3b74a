/*
 * Immutable record of one incident photo: its location, its time in epoch milliseconds, and one of
 * four type codes, with helpers that turn the time and type into display text.
 */
package ru.vl.chat.CameraEventsNew;

import java.text.SimpleDateFormat;
import java.util.Date;

import ru.vl.chat.map.osmdroid.org.osmdroid.util.GeoPoint;

public class PhotoInfo {

	private GeoPoint geoPoint;
	private long time;
	private int type;
	
	public static final int DTP = 1;
	public static final int POLICE = 2;
	public static final int DEER = 3;
	public static final int WORK = 4;
	
	public PhotoInfo(GeoPoint geoPoint, long time, int type) {
		super();
		this.geoPoint = geoPoint;
		this.time = time;
		this.type = type;
	}

	public GeoPoint getGeoPoint() {
		return geoPoint;
	}
	
	public long getTime() {
		return time;
	}
	
	public int getType() {
		return type;
	}
	
	public String getTimeString(){
		// Creates a new formatter on each call; it uses the device's default locale and time zone,
		// so the month name and the hour depend on the device.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMMM yyyy, HH:mm");
		return simpleDateFormat.format(new Date(time));
	}
	
	/**
	 * Returns null for any code outside 1 to 4, including 0, which the fragment uses for "no type
	 * chosen".
	 */
	public String getTypeString(){
		String typeS = null; 
		switch (type) {
		case DTP:
			typeS = "ДТП";
			break;
		case POLICE:
			typeS = "ДПС";
			break;
		case DEER:
			typeS = "Бензин";
			break;
		case WORK:
			typeS = "Дорожные работы";
			break;
		default:
			break;
		}
		return typeS;
	}
		
}
