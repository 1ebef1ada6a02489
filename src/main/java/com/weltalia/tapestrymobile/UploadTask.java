/*
 * Runs one UploadRequest on whichever thread executes it, then reports the outcome to an optional
 * callback: success when execute returns true and failure otherwise, each with the request and its
 * parsed JSON reply. cancel sets a flag that stops both callbacks from firing; the callback must
 * be set before run reaches its result.
 */
package com.weltalia.tapestrymobile;

import android.content.Context;

import org.json.simple.JSONObject;

public class UploadTask implements Runnable {

    private Context context;
    private ResultCallback callback;
    private UploadRequest request;
    /**
     * volatile so a cancel made on another thread is seen by the thread running run().
     */
    private volatile boolean cancelled = false;

    public UploadTask(Context context, UploadRequest request) {
        this.request = request;
        this.context = context;
    }

    @Override
    public void run() {
        if (this.request != null) {
            if (this.request.execute()) {
                this.notifySuccess(this.request.getJsonResponse());
            } else {
                this.notifyFailure(this.request.getJsonResponse());
            }
            // The context reference is cleared once the request finishes, so the task no longer
            // holds it.
            this.context = null;
        }
    }

    public void setCallback(ResultCallback callback) {
        this.callback = callback;
    }

    public void cancel() {
        this.cancelled = true;
        this.request.cancel();
    }

    public void notifySuccess(JSONObject data) {
        if (this.callback != null && !this.cancelled) {
            this.callback.onSuccess(this.request, data);
        }
    }

    public void notifyFailure(JSONObject data) {
        if (this.callback != null && !this.cancelled) {
            this.callback.onFailure(this.request, data);
        }
    }

    /**
     * Both methods receive the request itself, so a callback can read its type, payload and raw
     * response; json is null if no reply was ever parsed.
     */
    public static abstract class ResultCallback {
        public abstract void onSuccess(UploadRequest request, JSONObject json);
        public abstract void onFailure(UploadRequest request, JSONObject json);
    }
}
