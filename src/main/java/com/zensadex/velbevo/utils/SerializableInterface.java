/*
 * Turns a Serializable object into bytes with Java object streams and back again, logging I/O and
 * class errors instead of throwing them.
 */
package com.zensadex.velbevo.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import com.zensadex.velbevo.scanner.utils.MSLogger;

/**
 * Java serialization of the event info maps stored in the analytics DB.
 */
public class SerializableInterface {

    public static byte[] serialize(Serializable object) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        } catch (IOException e) {
            MSLogger.error(e.toString());
        }
        // The bytes are read after try-with-resources has closed the stream, and closing flushes
        // its buffer into them. If writing failed, the error is logged and the bytes gathered so
        // far are returned rather than null.
        return bytes.toByteArray();
    }

    /**
     * Returns null for null input or when reading fails. The cast to T is unchecked, so a wrong
     * type shows up as a ClassCastException where the caller uses the result.
     */
    @SuppressWarnings("unchecked")
    public static <T> T deserialize(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return (T) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            MSLogger.error(e.toString());
            return null;
        }
    }
}
