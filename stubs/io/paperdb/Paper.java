// Stand-in for the Paper key-value store (not served by any registry): each value is kept,
// Java-serialized, in a file of the app's files folder, so that a later start reads it.
package io.paperdb;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class Paper {

    private static File folder;

    public static void init(Context context) {
        folder = new File(context.getFilesDir(), "io.paperdb");
        folder.mkdirs();
    }

    public static Book book() {
        return new Book();
    }

    public static class Book {

        public <T> T read(String key) {
            File file = new File(folder, key + ".pt");
            if (!file.exists()) return null;
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                return (T) in.readObject();
            } catch (Exception e) {
                throw new RuntimeException("Couldn't read key " + key, e);
            }
        }

        public <T> Book write(String key, T value) {
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(folder, key + ".pt")))) {
                out.writeObject(value);
            } catch (Exception e) {
                throw new RuntimeException("Couldn't write key " + key, e);
            }
            return this;
        }
    }
}
