/*
 * Loads the day's news for the loading screen. doInBackground reads cached JSON from the App
 * preferences and decides whether it is current. It then either reports to the
 * OnFetchingCompleteListener or calls the REST service. A non-empty response goes to ImageTask,
 * which downloads the pictures, blocks until they are done and calls onComplete here; onComplete
 * stores the response and notifies the listener. The listener must be set before execute, and the
 * onCompleted flag keeps it from being told twice.
 */
package at.rma.digital.Bezirkszeitung.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import at.rma.digital.Bezirkszeitung.App;
import at.rma.digital.Bezirkszeitung.OnFetchingCompleteListener;
import at.rma.digital.Bezirkszeitung.OnImageCompleteListener;
import at.rma.digital.Bezirkszeitung.R;
import at.rma.digital.Bezirkszeitung.rest.NewsResponse;
import at.rma.digital.Bezirkszeitung.rest.RestInterface;

import com.google.gson.Gson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import retrofit.RetrofitError;

public class FetchDataTask extends AsyncTask<Void, Void, Boolean> implements OnImageCompleteListener{

    private static final String TAG = "FetchDataTask";
    private ImageTask imageTask;
    private OnImageCompleteListener imageListener;
    private Gson gson;
    private RestInterface service;
    private Context context;
    private OnFetchingCompleteListener loadingScreenListener;
    private boolean onCompleted = false;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Sent as project_id on every request; chosen once in the constructor from App.isDebug().
     */
    private int projectid;
    private NewsResponse localNewsData;

    public FetchDataTask(Context context) {
        gson = new Gson();
        this.context = context;
        service = App.getRestAdapter();

        if(App.isDebug()){
            projectid = 25;
        } else {
            projectid = 30;
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Set here rather than in the constructor. getNews hands it to ImageTask, so onComplete
        // runs on this background thread once the images are done.
        imageListener = this;
        Log.d(TAG, "FetchDataTask started...");
        if(App.isDebug()){
            debugFetch();
        } else {
            fetchData();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        Log.d(TAG, "OnPostExecute FetchDataTask");
    }

    @Override
    protected void onCancelled(Boolean result) {
        super.onCancelled(result);
        Log.d(TAG, "Cancelled FetchDataTask");
    }

    @Override
    public void onComplete(NewsResponse newsResponse, boolean error) {
        // If cached JSON exists, an image error does not stop the update: the new response, with
        // whatever local paths ImageTask set, is written. clearPref runs before setPref, so the
        // new JSON is stored after the clear instead of being erased by it.
        if(!this.isCancelled()){
            if(error && App.getPref(App.KEY_DATA) == null){
                showError(context.getResources().getString(R.string.internet_error));
            } else {
                Log.d(TAG, "Images Saved locally.");
                App.clearPref();

                App.clearImages(String.valueOf(newsResponse.getDays().get(0).getItem_id()));
                App.setPref(App.KEY_DATA, gson.toJson(newsResponse));
                // showMainActivity is called before onCompleted is set; in the reverse order its
                // guard would swallow the callback.
                showMainActivity();
                onCompleted = true;
            }
        }
    }

    public void setLoadingScreenListener(OnFetchingCompleteListener listener){
        this.loadingScreenListener = listener;
    }

    public boolean isCompleted(){
        return onCompleted;
    }

    /**
     * Each notifier passes only while a listener exists, no result has been reported yet and the
     * task is not cancelled.
     */
    private void showMainActivity(){
        if(loadingScreenListener != null && !onCompleted && !this.isCancelled()){
            loadingScreenListener.onComplete();
        }
    }

    /**
     * Variant that passes a freshly fetched response along; that response is null when
     * getNewsResponse got nothing back.
     */
    private void showMainActivity(NewsResponse newsResponse){
        if(loadingScreenListener != null && !onCompleted && !this.isCancelled()){
            loadingScreenListener.onComplete(newsResponse);
        }
    }

    private void showError(String error){
        if(loadingScreenListener != null && !onCompleted && !this.isCancelled()){
            loadingScreenListener.onError(error);
        }
    }

    /**
     * Debug path: the "news_date" preference, in dd.MM.yyyy form, is parsed and set to 07:00 for
     * comparison, while the raw string is sent as item_name. The "news_load" preference forces a
     * download. Otherwise, cached data whose first day matches that date is reused. With no date
     * stored, nothing is fetched or reported.
     */
    private void debugFetch(){
        String date = App.getPref("news_date");
        SimpleDateFormat debugDateFormat = new SimpleDateFormat("dd.MM.yyyy");
        SimpleDateFormat localDateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");

        try {
            if(date != null){
                Date cDate = debugDateFormat.parse(date);
                Calendar c = Calendar.getInstance();
                c.setTime(cDate);
                c.set(Calendar.HOUR_OF_DAY, 7);
                cDate = c.getTime();
                if(App.getPrefBoolean("news_load")){
                    getNews(date);
                } else if(App.getPref(App.KEY_DATA) != null){
                    localNewsData = gson.fromJson(App.getPref(App.KEY_DATA), NewsResponse.class);

                    try {
                        Date nDate = localDateFormat.parse(localNewsData.getDays().get(0).getDate());
                        if(App.checkCurrentDate(nDate, cDate)){
                            if(loadingScreenListener != null){
                                showMainActivity(getNewsResponse(date));
                                onCompleted = true;
                            } else {
                                getNews(date);
                            }
                        } else {
                            getNews(date);
                        }
                    } catch (ParseException e) {
                        // A cached date that cannot be parsed falls back to today's news rather
                        // than the chosen date.
                        getNews(App.getCurrentDate());
                    }
                } else {
                    getNews(date);
                }
            }
        } catch (ParseException e) {
            getNews(App.getCurrentDate());
        }
    }

    /**
     * Release path. When offline, cached data is shown, or an error is reported if there is none.
     * When online and the cache's first day matches today per App.checkCurrentDate, the listener
     * gets a fresh getNewsResponse result and no images are refreshed. Otherwise today's news is
     * downloaded through getNews.
     */
    private void fetchData(){

        if(App.getPref(App.KEY_DATA) != null){
            localNewsData = gson.fromJson(App.getPref(App.KEY_DATA), NewsResponse.class);
        }

        if(!App.isOnline(context)){
            if(localNewsData != null){
                if(loadingScreenListener != null){
                    showMainActivity();
                    onCompleted = true;
                }
            } else if(localNewsData == null){
                showError(context.getResources().getString(R.string.internet_error));
            }
        } else {
            if(localNewsData != null){
                try {
                    Date date = dateFormat.parse(localNewsData.getDays().get(0).getDate());
                    if(App.checkCurrentDate(date, new Date())){
                        if(loadingScreenListener != null){
                            showMainActivity(getNewsResponse(App.getCurrentDate()));
                            onCompleted = true;
                        } else {
                            // Without a listener there is nobody to show cached data to, so the
                            // task refreshes the cache and images in the background instead.
                            getNews(App.getCurrentDate());
                        }
                    } else {
                        getNews(App.getCurrentDate());
                    }
                } catch (ParseException e) {
                    getNews(App.getCurrentDate());
                }
            } else {
                getNews(App.getCurrentDate());
            }
        }
    }

    /**
     * Requests news for the given date at 640 by 480 with crop 1 and hands a non-empty response to
     * ImageTask. fetchImages blocks until every download ends, so this returns only after
     * onComplete has run. On a RetrofitError, cached data is shown if it exists; otherwise the
     * error string is reported.
     */
    private void getNews(String date){
        if(!isCancelled()){
            try {
                NewsResponse newsResponse = service.getNews(projectid, date, 640, 480, 1);

                if(App.isEmptyResponse(newsResponse)){
                    Log.d(TAG, "Received Empty Response.");
                } else {
                    Log.d(TAG, String.valueOf(newsResponse.getDays().get(0).getDays_items().size()) + " Items");
                }

                if(localNewsData == null && App.isEmptyResponse(newsResponse)){
                    showError(context.getResources().getString(R.string.internet_error));
                } else if(!App.isEmptyResponse(newsResponse)){
                    imageTask = new ImageTask(context, this);
                    imageTask.setOnCompleteListener(imageListener);
                    imageTask.fetchImages(newsResponse);
                }
            } catch(RetrofitError e){
                Log.e(TAG, e.getMessage());
                if(localNewsData == null){
                    showError(context.getResources().getString(R.string.internet_error));
                } else {
                    showMainActivity();
                }
            }
        }
    }

    /**
     * Sends the same request as getNews but returns the response directly, with no image download.
     * Returns null when cancelled, when the response is empty or on a RetrofitError.
     */
    private NewsResponse getNewsResponse(String date){
        if(!isCancelled()){
            try {
                NewsResponse newsResponse = service.getNews(projectid, date, 640, 480, 1);

                if(App.isEmptyResponse(newsResponse)){
                    Log.d(TAG, "Received Empty Response.");
                } else {
                    return newsResponse;
                }
            } catch(RetrofitError e){
                Log.e(TAG, e.getMessage());
            }
        }
        return null;
    }
}
