/*
 * Adds date helpers on top of the base library's Utils: conversion of a Date to epoch seconds, and
 * a localized "in N units" phrase for a future date.
 */
package sk.quavania.android.purchase.app;

import android.content.Context;

import java.util.Date;

import sk.quavania.android.purchase.R;

/**
 * Date helpers of the purchase library, besides those of the base library's Utils.
 */
public class Utils extends sk.quavania.library.utils.Utils {

	/**
	 * Durations in milliseconds, the unit of Date.getTime.
	 */
	private static final long MINUTE = 60 * 1000;
	private static final long HOUR = 60 * MINUTE;
	private static final long DAY = 24 * HOUR;

	/**
	 * Seconds since the epoch, the form convertTimestamp takes.
	 */
	public static int getTimestampFromDate(Date date) {
		// Milliseconds are divided by 1000, which drops the fractional second.
		return (int) (date.getTime() / 1000);
	}

	/**
	 * How far the date lies ahead of now, in the largest whole unit: e.g. "in 3 days" for 3 days
	 * and 5 hours, "in 5 hours", "in 10 minutes". Less than a minute counts as one minute. A date
	 * that is not ahead of now gives the past phrase, and a null date an empty string.
	 */
	public static String convertToFutureString(Context context, Date date) {
		if (date == null) {
			return "";
		}
		long difference = date.getTime() - System.currentTimeMillis();
		// A date exactly at the current moment already counts as past.
		if (difference <= 0) {
			return context.getString(R.string.model_future_string_past);
		}

		long count;
		int oneResId;
		int manyResId;
		// Only the largest unit that fits is used, and the remainder is dropped. For example, 77
		// hours gives count 3 with the days text.
		if (difference >= DAY) {
			count = difference / DAY;
			oneResId = R.string.model_future_string_day;
			manyResId = R.string.model_future_string_days;
		} else if (difference >= HOUR) {
			count = difference / HOUR;
			oneResId = R.string.model_future_string_hour;
			manyResId = R.string.model_future_string_hours;
		} else {
			// Anything under a minute still gives count 1. For example, 30 000 ms gives 30 000 /
			// 60 000 = 0, raised to 1, so the text reads "1 minute" and not "0 minutes".
			count = Math.max(1, difference / MINUTE);
			oneResId = R.string.model_future_string_minute;
			manyResId = R.string.model_future_string_minutes;
		}
		// The singular string is used only for a count of exactly 1.
		String text = context.getString(count == 1 ? oneResId : manyResId);
		// The string resources carry a "{count}" placeholder, which is filled with the number.
		return text.replace("{count}", String.valueOf(count));
	}
}
