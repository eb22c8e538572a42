package com.galberia.config;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Gives a screen a context whose resources use a single locale, the first of the device's
 * locale list, which is also the locale the app reports to the server (Configuration.locale).
 * Used from API 24, where a configuration can carry a whole locale list.
 */
public class GalberiaLocaleContextWrapper extends ContextWrapper {

	public GalberiaLocaleContextWrapper(Context base) {
		super(base);
	}

	public static GalberiaLocaleContextWrapper wrap(Context context) {
		Configuration configuration = new Configuration(context.getResources().getConfiguration());
		Locale locale = configuration.getLocales().get(0);
		Locale.setDefault(locale);
		configuration.setLocale(locale);
		return new GalberiaLocaleContextWrapper(context.createConfigurationContext(configuration));
	}
}
