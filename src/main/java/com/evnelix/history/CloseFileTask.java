/*
 * Closes a RandomAccessFile inside an AsyncTask's background method, off the thread that starts
 * the task.
 */
package com.evnelix.history;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.RandomAccessFile;

public class CloseFileTask extends AsyncTask<Void, Void, Void>{

    private RandomAccessFile raf = null;

    public CloseFileTask(RandomAccessFile r) {
        raf = r;
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (raf != null) {
            try {
                raf.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            // The reference is dropped even when close threw, so a second run skips closing.
            raf = null;
        }
        return null;
    }
}
