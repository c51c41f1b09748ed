package com.nortafen.m2m.internal.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.nortafen.m2m.internal.M2MServiceUtil;
import com.nortafen.m2m.internal.log.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.nio.channels.FileLock;
import java.util.ArrayList;

@SuppressLint(value={"NewApi"})
public final class IoUtil {
    private static final String TAG = "inmarket." + IoUtil.class.getCanonicalName();

    private IoUtil() {
    }

    // Reads one serialized object while holding an exclusive lock on the file, and returns null on
    // any of the caught errors. Opening with "rw" creates a missing file empty, which then fails
    // as an IOException.
    public static Object readObjectFromFile(File file) {
        FileLock lock = null;
        RandomAccessFile raf = null;
        FileInputStream inputStream = null;
        ObjectInputStream objectInputStream = null;
        try {
            Object result;
            try {
                raf = new RandomAccessFile(file, "rw");
                inputStream = new FileInputStream(file);
                // Blocks until the whole-file lock is free, and is taken before the stream header
                // is read.
                lock = raf.getChannel().lock();
                objectInputStream = new ObjectInputStream(inputStream);
                result = objectInputStream.readObject();
            }
            finally {
                if (objectInputStream != null) {
                    objectInputStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
                if (raf != null) {
                    raf.close();
                }
                // Closing raf closes the channel and invalidates the lock. The isValid() check
                // keeps release() off a closed channel, where it would throw.
                if (lock != null && lock.isValid()) {
                    lock.release();
                }
            }
            return result;
        }
        catch (ArrayIndexOutOfBoundsException e) {
            Log.errorWithThrowable(TAG, "ArrayIndexOutOfBoundsException", e);
        }
        catch (ClassNotFoundException e) {
            Log.errorWithThrowable(TAG, "ClassNotFoundException", e);
        }
        catch (StreamCorruptedException e) {
            Log.errorWithThrowable(TAG, "StreamCorruptedException", e);
        }
        catch (IOException e) {
            Log.errorWithThrowable(TAG, "IOException", e);
        }
        // Reached only after one of the caught errors was logged.
        return null;
    }

    // Reverses serialize. Returns null if the bytes are not a readable stream or name an unknown
    // class. bytes must not be null.
    public static Object deserialize(byte[] bytes) {
        Object o = null;
        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
            ObjectInputStream oi = new ObjectInputStream(bis);
            o = oi.readObject();
            oi.close();
        }
        catch (ArrayIndexOutOfBoundsException e) {
            Log.errorWithThrowable(TAG, "ArrayIndexOutOfBoundsException", e);
        }
        catch (ClassNotFoundException e) {
            Log.errorWithThrowable(TAG, "ClassNotFoundException", e);
        }
        catch (StreamCorruptedException e) {
            Log.errorWithThrowable(TAG, "StreamCorruptedException", e);
        }
        catch (IOException e) {
            Log.errorWithThrowable(TAG, "IOException", e);
        }
        return o;
    }

    // Replaces the file's contents with one serialized object. Errors are logged and are not
    // reported to the caller.
    public static void writeObjectToFile(File file, Serializable something) {
        FileOutputStream outputStream = null;
        ObjectOutputStream objectOutputStream = null;
        try {
            try {
                // This does nothing if the file exists. It is truncated once the lock is held.
                file.createNewFile();
                outputStream = new FileOutputStream(file, true);
                // the lock is released when the stream's channel is closed
                outputStream.getChannel().lock();
                outputStream.getChannel().truncate(0);
                objectOutputStream = new ObjectOutputStream(outputStream);
                objectOutputStream.writeObject(something);
            }
            finally {
                if (objectOutputStream != null) {
                    objectOutputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            }
        }
        catch (ArrayIndexOutOfBoundsException e) {
            Log.errorWithThrowable(TAG, "ArrayIndexOutOfBoundsException", e);
        }
        catch (IOException e) {
            Log.errorWithThrowable(TAG, "IOException", e);
        }
    }

    // Stores the list as Status_size plus Status_0 to Status_{n-1} in one commit, and returns
    // commit()'s result. Higher indexes from a longer earlier list stay, so readers must stop at
    // Status_size. For example, saving [a, b] after [x, y, z] leaves Status_2 = z with Status_size
    // = 2.
    public static boolean saveStatusList(Context context, ArrayList<String> statusMsgs) {
        SharedPreferences pref = M2MServiceUtil.getMiscPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("Status_size", statusMsgs.size());
        int i = 0;
        while (i < statusMsgs.size()) {
            editor.remove("Status_" + i);
            editor.putString("Status_" + i, statusMsgs.get(i));
            ++i;
        }
        return editor.commit();
    }

    // Returns obj's Java serialization bytes, or null after a logged I/O error.
    public static byte[] serialize(Serializable obj) {
        ObjectOutputStream oo = null;
        ByteArrayOutputStream bos = null;
        try {
            byte[] bytes;
            try {
                bos = new ByteArrayOutputStream();
                oo = new ObjectOutputStream(bos);
                oo.writeObject(obj);
                bytes = bos.toByteArray();
            }
            finally {
                if (oo != null) {
                    oo.close();
                }
                if (bos != null) {
                    bos.close();
                }
            }
            return bytes;
        }
        catch (ArrayIndexOutOfBoundsException e) {
            Log.errorWithThrowable(TAG, "ArrayIndexOutOfBoundsException", e);
        }
        catch (IOException e) {
            Log.errorWithThrowable(TAG, "IOException", e);
        }
        return null;
    }
}
