package com.nortafen.m2m.internal.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Background thread that reads one serialized object from fileName and reports the outcome only
 * through handler.
 */
final class InternalStorageUtility$2
extends Thread {
    Context context;
    String fileName;
    Handler handler;

    InternalStorageUtility$2() {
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
