package com.nortafen.m2m.internal.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.nortafen.m2m.internal.log.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Background threads that write and read one serialized object in an app-private file.
 */
final class InternalStorageUtility {
    /**
     * Background thread that serializes pojo into the app-private file fileName. Set context, fileName
     * and pojo before start().
     */
    static final class WriteThread
        extends Thread {
        Context context;
        String fileName;
        Serializable pojo;

        WriteThread() {
        }

        public void run() {
            try {
                // Mode 0 replaces any existing file instead of appending to it.
                FileOutputStream fos = this.context.openFileOutput(this.fileName, 0);
                try {
                    ObjectOutputStream os = new ObjectOutputStream(fos);
                    os.writeObject(this.pojo);
                    os.close();
                }
                finally {
                    fos.close();
                }
                Log.verbose("TAG", "Success writing '" + this.fileName + "' to local storage directory");
            }
            catch (Exception e) {
                Log.errorWithThrowable("TAG", "Error writing " + this.pojo.getClass() + " to " + StringUtil.quote(this.fileName), e);
            }
        }
    }

    /**
     * Background thread that reads one serialized object from fileName and reports the outcome only
     * through handler.
     */
    static final class ReadThread
        extends Thread {
        Context context;
        String fileName;
        Handler handler;

        ReadThread() {
        }

        public void run() {
            Object extra = null;
            Message msg = null;
            FileInputStream fis = null;
            try {
                fis = this.context.openFileInput(this.fileName);
                ObjectInputStream is = new ObjectInputStream(fis);
                extra = is.readObject();
                is.close();
                // Success sends what 1 with the object as obj. Both failure paths send what 0 with the
                // exception, including a missing file.
                msg = Message.obtain(this.handler, 1, extra);
            }
            catch (FileNotFoundException e) {
                msg = Message.obtain(this.handler, 0, e);
            }
            catch (Exception e) {
                msg = Message.obtain(this.handler, 0, e);
            }
            finally {
                if (fis != null) {
                    try {
                        fis.close();
                    }
                    catch (IOException ignored) {
                    }
                }
            }
            this.handler.sendMessage(msg);
        }
    }
}
