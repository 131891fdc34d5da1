/*
 * Downloads the pictures of a news response's first day into the app cache and rewrites each
 * item's src to its local file path. fetchImages runs one job per day item on a pool sized to the
 * processor count. It then shuts the pool down and waits on the calling thread for every job to
 * end before calling the listener with the response and an error flag. The listener must be set
 * before fetchImages. Jobs stop early once the owning FetchDataTask or this object is cancelled.
 */
package at.rma.digital.Bezirkszeitung.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import at.rma.digital.Bezirkszeitung.App;
import at.rma.digital.Bezirkszeitung.OnImageCompleteListener;
import at.rma.digital.Bezirkszeitung.rest.DayItem;
import at.rma.digital.Bezirkszeitung.rest.Item;
import at.rma.digital.Bezirkszeitung.rest.NewsResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public class ImageTask {

    private static final String TAG = "ImageTask";
    private ExecutorService executor;
    private OnImageCompleteListener listener;
    private Context context;
    private FetchDataTask fetchDataTask;
    /**
     * Volatile because pool threads read these flags while the caller or other jobs write them;
     * once error is set, jobs that start later skip their downloads.
     */
    private volatile boolean cancelled;
    private volatile boolean error;

    public ImageTask(Context context, FetchDataTask fetchDataTask) {
        this.context = context;
        this.fetchDataTask = fetchDataTask;
        this.error = false;
    }

    public void fetchImages(NewsResponse newsResponse) {
        executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());

        // Pictures go to cache/pictures/<item id of the first day>. The parent folder is created
        // first because mkdir creates only one level.
        File folder = new File(context.getCacheDir(), "pictures");
        File imageFolder = new File(folder, String.valueOf(newsResponse.getDays().get(0).getItem_id()));

        if(!folder.exists()){
            folder.mkdir();
        }

        if(!imageFolder.exists()){
            imageFolder.mkdir();
        }

        for(int i = 0; i < newsResponse.getDays().get(0).getDays_items().size(); i++){
            DayItem dayItem = newsResponse.getDays().get(0).getDays_items().get(i);
            // A job that sees cancellation shuts the pool down. No further jobs are submitted
            // after that, and a job rejected by a shutdown in between is skipped.
            if(!executor.isShutdown()) {
                try {
                    executor.execute(new ImageThread(dayItem, imageFolder));
                } catch (RejectedExecutionException e) {
                }
            }
        }

        // Shutdown still lets queued jobs run; the loop below waits for them before reporting.
        if(!executor.isShutdown()){
            executor.shutdown();
        }

        // Wait until all downloads have finished
        while(!executor.isTerminated()){

        }

        Log.d(TAG, "ImageTask Error " + error);
        // Runs on the caller's thread, so FetchDataTask.onComplete receives the same response
        // object whose src fields the jobs rewrote.
        listener.onComplete(newsResponse, error);
    }

    public void setOnCompleteListener(OnImageCompleteListener listener) {
        this.listener = listener;
    }

    public void cancel() {
        this.cancelled = true;
        Log.d(TAG, "Set Cancelled to true");
    }

    public boolean isCancelled() {
        return cancelled;
    }

    private class ImageThread implements Runnable{

        DayItem dayItem;
        File imageFolder;

        public ImageThread(DayItem dayItem, File imageFolder) {
            this.dayItem = dayItem;
            this.imageFolder = imageFolder;
        }

        @Override
        public void run() {
            Log.d(TAG, "Started Image Thread.");

            // Cancellation shuts the pool down. Jobs already queued still run, but each one takes
            // this branch and returns, leaving its items with their remote src.
            if((fetchDataTask != null && fetchDataTask.isCancelled()) || cancelled){
                Log.d(TAG, "ImageThread cancelled");
                if(!executor.isShutdown()){
                    executor.shutdown();
                }
            } else {

                if(!error){
                    if (dayItem.getItems_items() != null) {
                        for (int j = 0; j < dayItem.getItems_items().size(); j++) {
                            Item item = dayItem.getItems_items().get(j);

                            try {
                                if (item.getSrc() != null && !item.getSrc().isEmpty()) {
                                    File f = new File(imageFolder, String.valueOf(item.getItem_id()));

                                    // Any older file for this item is removed before the new
                                    // download replaces it.
                                    f.delete();

                                    // Picasso's get() loads synchronously, which blocks only this
                                    // pool thread.
                                    Bitmap bitmap = App.picasso.load(item.getSrc()).get();
                                    f.createNewFile();
                                    FileOutputStream os = new FileOutputStream(f);
                                    // PNG is lossless, so the quality value 90 has no effect here.
                                    bitmap.compress(Bitmap.CompressFormat.PNG, 90, os);

                                    os.close();

                                    // After a successful write the item points at the local file,
                                    // and that path is what FetchDataTask serializes into the
                                    // cache.
                                    item.setSrc(f.getAbsolutePath());
                                }

                            } catch (IOException e) {
                                // Only IOException is caught. The failing item keeps its remote
                                // src, and the flag is reported through onComplete.
                                error = true;
                            }
                        }
                    }
                }

            }
        }
    }

}
