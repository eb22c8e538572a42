package com.galberia.services;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Turns a Serializable object into a String that fits in shared preferences (Java serialization,
 * then Base64) and back.
 */
public class Serializer {

	/**
	 * Returns null when the object is null or cannot be serialized.
	 */
	public static String serialize(Serializable object) {
		if (object == null)
			return null;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(object);
			out.close();
			return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns null for a null or empty string, and for a string that is not a serialized object
	 * of a class this app knows.
	 */
	public static Object deserialize(String serialized) {
		if (serialized == null || serialized.length() == 0)
			return null;
		try {
			ObjectInputStream in = new ObjectInputStream(
					new ByteArrayInputStream(Base64.decode(serialized, Base64.NO_WRAP)));
			try {
				return in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
