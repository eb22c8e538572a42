package com.galberia.utilities;

import android.content.Context;

import com.galberia.R;
import com.galberia.application.GalberiaApplication;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * Reads the dates the loyalty server sends (ISO 8601, with or without time and zone) and the dates
 * the app's screens show, and writes them in a screen format in the device's time zone.
 */
public class DateUtility {

	/** Server date-times in UTC ("Z"), with and without milliseconds. */
	private static final String FORMAT_UTC_MILLIS = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
	private static final String FORMAT_UTC = "yyyy-MM-dd'T'HH:mm:ss'Z'";
	/** Server date-times with an offset such as -05:00, with and without milliseconds. */
	private static final String FORMAT_OFFSET_MILLIS = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";
	private static final String FORMAT_OFFSET = "yyyy-MM-dd'T'HH:mm:ssXXX";
	/** Server dates without a time (birthday, anniversary). */
	private static final String FORMAT_DATE = "yyyy-MM-dd";

	private static final Pattern PATTERN_UTC_MILLIS = Pattern.compile("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}\\.\\d{3}Z");
	private static final Pattern PATTERN_UTC = Pattern.compile("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}Z");
	private static final Pattern PATTERN_OFFSET_MILLIS = Pattern.compile("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}\\.\\d{3}[+-]\\d{2}:\\d{2}");
	private static final Pattern PATTERN_OFFSET = Pattern.compile("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}[+-]\\d{2}:\\d{2}");
	private static final Pattern PATTERN_DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");

	private final Context context;

	public DateUtility(Context context) {
		this.context = context;
	}

	/**
	 * The pattern a server date string is written in, for parsing it or text produced with it.
	 * Text in none of the server shapes gets R.string.date_NewsAndoffersExpiryTimeFormat.
	 */
	public String getFormat(String date) {
		String value = date == null ? "" : date.trim();
		if (PATTERN_UTC_MILLIS.matcher(value).matches())
			return FORMAT_UTC_MILLIS;
		if (PATTERN_UTC.matcher(value).matches())
			return FORMAT_UTC;
		if (PATTERN_OFFSET_MILLIS.matcher(value).matches())
			return FORMAT_OFFSET_MILLIS;
		if (PATTERN_OFFSET.matcher(value).matches())
			return FORMAT_OFFSET;
		if (PATTERN_DATE.matcher(value).matches())
			return FORMAT_DATE;
		return context.getString(R.string.date_NewsAndoffersExpiryTimeFormat);
	}

	/**
	 * An offer's end date (server format) written in the given pattern, in the device's time zone.
	 * Unreadable input is returned unchanged.
	 */
	public String setExpiryDateOnScreen(Context context, String endDate, String outputFormat) {
		return format(endDate, outputFormat);
	}

	/**
	 * An offer's start date (server format) written in the given pattern, in the device's time
	 * zone. Unreadable input is returned unchanged.
	 */
	public String setStartDateOnScreen(String startDate, String outputFormat) {
		return format(startDate, outputFormat);
	}

	/**
	 * True when the server date lies after the current time; false when it is now, past or
	 * unreadable.
	 */
	public boolean isFutureDate(Context context, String date) {
		Date parsed = parse(date);
		return parsed != null && parsed.after(new Date());
	}

	/**
	 * A date from the server or from a screen written in the given pattern, in the device's time
	 * zone. Unreadable input is returned unchanged; null stays null.
	 */
	public String convertDate(Context context, String date, String outputFormat) {
		return format(date, outputFormat);
	}

	/**
	 * A date from the server or from a screen as a Date; null when it is null or unreadable.
	 */
	public Date convertDateStringIntoDateObject(Context context, String date) {
		return parse(date);
	}

	private String format(String date, String outputFormat) {
		Date parsed = parse(date);
		if (parsed == null) {
			return date;
		}
		return new SimpleDateFormat(outputFormat, Locale.getDefault()).format(parsed);
	}

	/**
	 * Server shapes first; then the app's own screen patterns (dateFormat5, dateFormat7,
	 * date_EditBirthDayFormat and the offers' expiry formats) and M/d/yyyy, which the date
	 * pickers write. The whole text must match a pattern.
	 */
	private Date parse(String date) {
		if (date == null) {
			return null;
		}
		String value = date.trim();
		if (value.length() == 0) {
			return null;
		}
		if (PATTERN_UTC_MILLIS.matcher(value).matches() || PATTERN_UTC.matcher(value).matches()
				|| PATTERN_OFFSET_MILLIS.matcher(value).matches() || PATTERN_OFFSET.matcher(value).matches()) {
			Date parsed = parseExactly(value, getFormat(value), TimeZone.getTimeZone("UTC"));
			if (parsed != null)
				return parsed;
		}
		if (PATTERN_DATE.matcher(value).matches()) {
			return parseExactly(value, FORMAT_DATE, TimeZone.getDefault());
		}
		int[] screenFormats = {R.string.dateFormat5, R.string.dateFormat7, R.string.date_EditBirthDayFormat,
				R.string.date_offersExpiryTimeFormat, R.string.date_NewsAndoffersExpiryTimeFormat,
				R.string.date_UserNotificationFormat};
		for (int formatId : screenFormats) {
			Date parsed = parseExactly(value, context.getString(formatId), TimeZone.getDefault());
			if (parsed != null)
				return parsed;
		}
		return parseExactly(value, "M/d/yyyy", TimeZone.getDefault());
	}

	private Date parseExactly(String value, String pattern, TimeZone timeZone) {
		try {
			SimpleDateFormat parser = new SimpleDateFormat(pattern, Locale.US);
			parser.setLenient(false);
			parser.setTimeZone(timeZone);
			ParsePosition position = new ParsePosition(0);
			Date parsed = parser.parse(value, position);
			if (parsed != null && position.getIndex() == value.length() && position.getErrorIndex() < 0) {
				return parsed;
			}
		} catch (Exception e) {
			if (GalberiaApplication.getAppliation() != null && !GalberiaApplication.getAppliation().isRelease())
				e.printStackTrace();
		}
		return null;
	}
}
