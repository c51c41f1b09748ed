package com.nortafen.m2m.internal.util;

import android.content.Context;

import com.nortafen.m2m.internal.log.Log;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Background thread that serializes pojo into the app-private file fileName. Set context, fileName
 * and pojo before start().
 */
final class InternalStorageUtility$1
extends Thread {
    Context context;
    String fileName;
    Serializable pojo;

    InternalStorageUtility$1() {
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
