/*
 * Converts objects to Java-serialized bytes and back; both directions print failures and return
 * null, and unserialize(null) returns null.
 */
package com.renreto.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Java serialization to and from bytes, as stored in Redis. Failures are printed and give null.
 */
public class SerializeUtil {

	public static byte[] serialize(Object object) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try (ObjectOutputStream oos = new ObjectOutputStream(baos)) {
			oos.writeObject(object);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		// Taken after try-with-resources closed the stream, which flushes its buffered block data
		// into baos.
		return baos.toByteArray();
	}

	public static Object unserialize(byte[] bytes) {
		if (bytes == null) {
			return null;
		}
		try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
			return ois.readObject();
		} catch (IOException | ClassNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}
}
