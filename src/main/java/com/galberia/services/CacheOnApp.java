/*
 * Key-based cache behind a single shared instance. Ints, strings and booleans are stored in shared
 * preferences through the application's device resource handler. Larger strings are written with
 * Java serialization to a file named after the key under SERVER_CACHE_DIRECTORY. The check-in
 * timestamp is kept per user by appending the current user id to a fixed key. The readers pass
 * their own defaults when nothing is stored: false for booleans, 0 for integers and -1 for the
 * check-in time, and the file reader returns null.
 */
package com.galberia.services;

import com.galberia.application.GalberiaApplication;
import com.galberia.config.AppSpecificConstatnts;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class CacheOnApp {

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static CacheOnApp mCacheServerResponse;


    public void cache(int val, String key) {
        GalberiaApplication.getAppliation().getDeviceResourceHandler().addToSharedPref(key, val);
    }

    public synchronized void cache(String val, String key) {
        GalberiaApplication.getAppliation().getDeviceResourceHandler().addToSharedPref(key, val);
    }

    public synchronized void cache(boolean val, String key) {
        GalberiaApplication.getAppliation().getDeviceResourceHandler().addToSharedPref(key, val);
    }

    /**
     * Expects a current user; the key is the fixed prefix plus that user's id, so each user keeps
     * a separate timestamp in epoch milliseconds.
     */
    public synchronized void cacheCheckinTime() {
        GalberiaApplication.getAppliation().getDeviceResourceHandler().addToSharedPref("SP_CHECK_MULTIPLECHECKINS" + GalberiaApplication.getAppliation().getCurrentUser().getUserId(), System.currentTimeMillis());
    }

    /**
     * Returns false only if the file stream can't be opened or closed. A failure inside
     * writeObject is only logged, so true can still come back in that case.
     */
    public synchronized boolean cacheInFile(String data, String key) {

        File file = new File(AppSpecificConstatnts.SERVER_CACHE_DIRECTORY, key);

        // A failed createNewFile is only logged; the FileOutputStream below creates the file
        // itself if the directory exists.
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                if (!GalberiaApplication.getAppliation().isRelease())
                    e.printStackTrace();
            }
        }

        try {
            // FileOutputStream truncates the file, so each call replaces the whole stored value
            // for the key.
            ObjectOutputStream outputStream = new ObjectOutputStream(new FileOutputStream(file));
            try {
                outputStream.writeObject(data);
            } catch (Exception ex) {
                if (!GalberiaApplication.getAppliation().isRelease())
                    ex.printStackTrace();
            }
            outputStream.close();

        } catch (Exception ex) {
            if (!GalberiaApplication.getAppliation().isRelease())
                ex.printStackTrace();
            return false;
        }
        return true;
    }

    public synchronized String fetch(String key) {
        String data = GalberiaApplication.getAppliation().getDeviceResourceHandler().getDataFromSharedPref(key);
        return data;
    }

    public synchronized Boolean fetchBoolean(String key) {
        Boolean data = GalberiaApplication.getAppliation().getDeviceResourceHandler().getBooleanFromSharedPref(key, false);
        return data;
    }

    public synchronized long fetchCheckinTime() {
        // Stays -1 when nothing is stored or when the lookup throws, for example when there is no
        // current user.
        long data = -1;
        try {
            data = GalberiaApplication.getAppliation().getDeviceResourceHandler().getLongFromSharedPref("SP_CHECK_MULTIPLECHECKINS" + GalberiaApplication.getAppliation().getCurrentUser().getUserId(), -1);
        } catch (Exception ex) {
            if (!GalberiaApplication.getAppliation().isRelease())
                ex.printStackTrace();
        }
        return data;
    }

    /**
     * Reads back the single String that cacheInFile wrote. Returns null if the file is missing,
     * empty or unreadable, or if it holds something other than a String (that cast failure is
     * caught by the inner catch).
     */
    public synchronized String fetchFromFIle(String key) {
        File file = new File(AppSpecificConstatnts.SERVER_CACHE_DIRECTORY, key);
        String data = null;

        try {
            if (file.exists()) {
                try {
                    FileInputStream fileStream = new FileInputStream(file);
                    ObjectInputStream inputStream;
                    try {
                        inputStream = new ObjectInputStream(fileStream);
                    } catch (IOException ex) {
                        // Closes the raw stream when the header can't be read, then rethrows. An
                        // empty file throws EOFException, which the catch below handles; other
                        // IOExceptions reach the outer catch.
                        fileStream.close();
                        throw ex;
                    }
                    try {
                        data = (String) inputStream.readObject();
                    } catch (Exception ex) {
                        if (!GalberiaApplication.getAppliation().isRelease())
                            ex.printStackTrace();
                    }
                    inputStream.close();
                } catch (EOFException ex) {
                    if (!GalberiaApplication.getAppliation().isRelease())
                        ex.printStackTrace();
                }
            }
        } catch (Exception ex) {
            if (!GalberiaApplication.getAppliation().isRelease())
                ex.printStackTrace();
        }
        return data;
    }

    public synchronized int fetchInteger(String key) {
        // 0 when the key has no stored value.
        return GalberiaApplication.getAppliation().getDeviceResourceHandler().getIntegerFromSharedPref(key, 0);

    }

    /**
     * Creates the instance on the first call and returns the same one after that.
     */
    public static CacheOnApp getInstance() {
        if (mCacheServerResponse == null) {
            mCacheServerResponse = new CacheOnApp();
        }
        return mCacheServerResponse;
    }

}
