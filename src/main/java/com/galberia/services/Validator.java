/*
 * Input checks for forms: date order, email, name and phone formats, and empty fields or strings.
 * The date checks catch their errors and fall back to a fixed result, printing traces only in
 * non-release builds.
 */
package com.galberia.services;

import android.content.Context;
import android.util.Patterns;
import android.widget.EditText;

import com.galberia.application.GalberiaApplication;
import com.galberia.utilities.DateUtility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Validator {

    /**
     * Both dates are reduced to yyyy-MM-dd at midnight before comparing, so today gives false and
     * tomorrow true; an unparseable string also gives false.
     */
    public static boolean isFutureDate(String date) {
        Date currentDate = new Date();
        boolean isFuture = false;
        SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String currentDateString = dateformat.format(currentDate);
        try {
            if (dateformat.parse(date).after(dateformat.parse(currentDateString))) {
                isFuture = true;
            }
        } catch (ParseException e) {
            if (!GalberiaApplication.getAppliation().isRelease()) {
                e.printStackTrace();
            }
        }
        return isFuture;
    }

    /**
     * Returns true when either string is empty or any conversion fails. It returns false only
     * when, after both dates pass through DateUtility with dateFormat, the anniversary falls on or
     * before the birth date.
     */
    public static boolean isAnniversaryGreaterThanBirthday(Context mContext, String selectedAnniversary,
                                                           String selectedDOB, String dateFormat) {
        boolean isValidAnniversary = true;
        DateUtility dateUtility = new DateUtility(mContext);
        Date dob;
        try {
            if (!selectedAnniversary.equalsIgnoreCase("") && !selectedDOB.equalsIgnoreCase("")) {
                dob = dateUtility.convertDateStringIntoDateObject(mContext,
                        dateUtility.convertDate(mContext, selectedDOB, dateFormat));
                Date anniversary = dateUtility.convertDateStringIntoDateObject(mContext,
                        dateUtility.convertDate(mContext, selectedAnniversary, dateFormat));
                if (anniversary.compareTo(dob) <= 0) {
                    isValidAnniversary = false;
                }

            }
        } catch (Exception e) {
            if (!GalberiaApplication.getAppliation().isRelease()) {
                e.printStackTrace();
            }
        }
        return isValidAnniversary;
    }

   /*
	* Function to validate the email address
	*/

    public static Boolean isValidEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();

    }


    public static Boolean isValidName(String strName) {
        // Allows letters of any script plus whitespace, apostrophe, period and hyphen, with at
        // least one character: "Mary-Ann O'Neil" matches, "R2" does not.
        String regNamePattern = "^[\\p{L}\\s'.-]+$";
        Pattern nameRegexPattern = Pattern.compile(regNamePattern);
        Matcher matcherName = nameRegexPattern.matcher(strName);
        return matcherName.matches();
    }

    /*
     * FUNCTION TO VALIDATE PHONE NUMBER
     */

    public static Boolean isValidPhoneNumber(String number) {
        return Patterns.PHONE.matcher(number).matches();
    }

    /* function to validate the textView text */
    public Boolean isEditTextEmpty(EditText... edittext) {
        for (EditText editText : edittext) {
            String data = editText.getText().toString().trim();
            String hint = "";
            if (editText.getHint() != null)
                hint = editText.getHint().toString();
            if (data == null || data.length() == 0
                    || data.compareTo(hint) == 0) {
                return true;
            }
        }
        return false;
    }

    /* function to check whether any of the strings is null or empty */

    public Boolean isStringsNullEmpty(String... value) {
        // A whitespace-only string counts as non-empty here; passing no arguments gives false.
        for (String editText : value) {
            if (editText == null || editText.length() == 0)
                return true;
        }
        return false;
    }

}
