/*
 * Saves Serializable objects to files named key + ".archive" and reads them back with Java
 * serialization. retrieve, persist and exist all build the same path from getArchivePath, so a key
 * written by persist is found by the other two. Failures are logged and swallowed: persist gives
 * no signal, and retrieve returns null.
 */
package com.galvarex.cottonon.handy;

import android.os.Environment;

import com.galvarex.cottonon.App;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class Archiver {
    /**
     * Returns null when the file is missing or when opening, reading or casting fails; callers
     * cast the result to their own type.
     */
    public static Serializable retrieve(String key) {
        String archivePath = Archiver.getArchivePath() + key + ".archive";
        if (new File(archivePath).exists()) {
            try (ObjectInputStream input = new ObjectInputStream(new FileInputStream(archivePath))) {
                Object obj = input.readObject();
                return (Serializable) obj;
            }
            catch (Exception exception) {
                App.log("Archiver failed to retrieve " + archivePath + ":\n" + exception.getMessage());
            }
        }

        return null;
    }

    public static void persist(String key, Serializable object) {
        String archivePath = Archiver.getArchivePath() + key + ".archive";
        // FileOutputStream truncates an existing archive, so persisting the same key again
        // replaces the earlier object.
        try (ObjectOutputStream os = new ObjectOutputStream(new FileOutputStream(archivePath))) {
            os.writeObject(object);
        }
        catch (Exception exception) {
            App.log("Archiver failed to persist " + archivePath + ":\n" + exception.getMessage());
        }
    }

    public static boolean exist(String key) {
        String archivePath = getArchivePath() + key + ".archive";
        return new File(archivePath).exists();
    }

    public static String getArchivePath() {
        return Archiver.getDocumentPath();
    }
    
    /**
     * The path ends in "/", so a caller can append a name directly: key "cart" becomes
     * <dir>/cart.archive.
     */
    public static String getDocumentPath() {
    	String state = Environment.getExternalStorageState();
    	return Environment.MEDIA_MOUNTED.equals(state) && Environment.MEDIA_MOUNTED_READ_ONLY.equals(state) ? App.CONTEXT.getExternalFilesDir(null).getAbsolutePath() + "/" : App.CONTEXT.getFilesDir().getAbsolutePath() + "/";
    }
    
    /**
     * Uses the same storage-state test as getDocumentPath, but its internal fallback is the cache
     * directory.
     */
    public static String getCachePath() {
    	String state = Environment.getExternalStorageState();
    	return Environment.MEDIA_MOUNTED.equals(state) && Environment.MEDIA_MOUNTED_READ_ONLY.equals(state) ? App.CONTEXT.getExternalFilesDir(null).getAbsolutePath() + "/" : App.CONTEXT.getCacheDir().getAbsolutePath() + "/";
    }
}
