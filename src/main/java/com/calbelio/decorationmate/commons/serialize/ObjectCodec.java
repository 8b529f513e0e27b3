/*
 * Round-trips one Serializable through a byte array with Java object streams. serialize writes the
 * object and returns the bytes, and deserialize reads one object back and casts it. Both close
 * their stream in finally, even when the write or read throws.
 */
package com.calbelio.decorationmate.commons.serialize;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Turns Serializable objects into bytes and back with Java serialization.
 */
public class ObjectCodec {

	public static byte[] serialize(Serializable value) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		try {
			out.writeObject(value);
		} finally {
			// Closing flushes the object stream's buffered block data, so the bytes are read only
			// after it.
			out.close();
		}
		return bytes.toByteArray();
	}

	public static Serializable deserialize(byte[] data) throws IOException, ClassNotFoundException {
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
		try {
			return (Serializable) in.readObject();
		} finally {
			in.close();
		}
	}
}
