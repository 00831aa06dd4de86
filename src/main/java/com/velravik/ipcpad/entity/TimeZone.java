/*
 * Holds a time zone with its area label, and builds the list of them from the time_area string
 * array resource.
 */
package com.velravik.ipcpad.entity;

import android.content.Context;

import com.velravik.ipcpad.R;

import java.util.ArrayList;
import java.util.List;

public class TimeZone {
	private String timeZone;
	private String area;

	public final static String TAG = TimeZone.class.getSimpleName();

	public TimeZone(String timeZone, String area) {
		this.timeZone = timeZone;
		this.area = area;
	}

	public String getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}

	public String getArea() {
		return area;
	}

	public void setArea(String area) {
		this.area = area;
	}

	public static List<TimeZone> getTimeZones(Context context) {

		List<TimeZone> data = new ArrayList<TimeZone>();

		String[] resource = context.getResources().getStringArray(R.array.time_area);
		for (String s : resource) {
			// Splits at spaces, e.g. "GMT+8 Beijing" gives zone "GMT+8" and area "Beijing". An
			// entry without a space uses the same text for both, and any parts after the second
			// are dropped.
			String[] parts = s.split(" ");
			if (parts.length == 1) {
				data.add(new TimeZone(parts[0], parts[0]));
			} else {
				data.add(new TimeZone(parts[0], parts[1]));
			}
		}
		return data;
	}
}
