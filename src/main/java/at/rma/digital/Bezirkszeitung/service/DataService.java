/*
 * Starts one FetchDataTask with the application context for each start request and returns at
 * once. The task fetches and stores its result on its own, so the service keeps no state and
 * offers no binding.
 */
package at.rma.digital.Bezirkszeitung.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import at.rma.digital.Bezirkszeitung.tasks.FetchDataTask;

/**
 * Refreshes the stored news and images in the background; started by a push without text.
 */
public class DataService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without a loading-screen listener the task fetches, saves the images and stores the news.
        new FetchDataTask(getApplicationContext()).execute((Void) null);
        // With START_NOT_STICKY the system does not restart the service for this request if the
        // process is killed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
