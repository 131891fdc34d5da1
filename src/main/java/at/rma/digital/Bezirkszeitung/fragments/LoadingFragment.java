/*
 * Starts FetchDataTask once when the fragment is created and, when the task reports a response,
 * replaces the whole task stack with MainActivity carrying that response under App.KEY_NEWS. The
 * fragment is retained, so re-creating the activity doesn't start a second fetch. The paused flag
 * blocks the launch between onPause and onResume, and onResume retries through onComplete() once
 * the task reports isCompleted. Errors hide the progress bar and show the message, either at once
 * or when the view is next created. The task is cancelled in onStop only when the activity is
 * finishing.
 */
package at.rma.digital.Bezirkszeitung.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import at.rma.digital.Bezirkszeitung.App;
import at.rma.digital.Bezirkszeitung.MainActivity;
import at.rma.digital.Bezirkszeitung.OnFetchingCompleteListener;
import at.rma.digital.Bezirkszeitung.R;
import at.rma.digital.Bezirkszeitung.rest.NewsResponse;
import at.rma.digital.Bezirkszeitung.tasks.FetchDataTask;

public class LoadingFragment extends Fragment implements OnFetchingCompleteListener {
    private static final String TAG = "LoadingFragment";

    private FetchDataTask fetchTask;
    private TextView errorMessageTextView;
    private ProgressBar progressBar;
    private String errorMessage;
    /**
     * Set in onPause and cleared in onResume; both onComplete variants check it before starting
     * MainActivity.
     */
    private boolean paused;
    /**
     * Last response from the task, possibly null, reused by onComplete() when it is called from
     * onResume.
     */
    private NewsResponse newsResponse;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_loading, container, false);
        errorMessageTextView = (TextView)view.findViewById(R.id.errorText);
        progressBar = (ProgressBar)view.findViewById(R.id.progressBar);
        // An error that arrived before the view existed replaces the spinner with the stored
        // message.
        if(errorMessage != null){
            progressBar.setVisibility(View.GONE);
        }
        // A null errorMessage leaves the text empty.
        errorMessageTextView.setText(errorMessage);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);

        // Created in onCreate, which a retained fragment runs once, so only one fetch runs per
        // fragment; the task gets the activity attached at that moment.
        fetchTask = new FetchDataTask(getActivity());
        fetchTask.setLoadingScreenListener(this);
        fetchTask.execute((Void) null);
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onComplete() {
        // Nothing happens while paused. onResume calls this again if the task has finished by
        // then, with the response kept from onComplete(NewsResponse), if any.
        if(getActivity() != null && !paused) {
            Intent intent = new Intent(getActivity(), MainActivity.class);
            // NEW_TASK together with CLEAR_TASK removes the existing task's activities, so Back
            // from MainActivity doesn't return to the loading screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra(App.KEY_NEWS, newsResponse);
            getActivity().startActivity(intent);
            // Zero animation resources suppress the transition animation for the switch.
            getActivity().overridePendingTransition(0, 0);
        }
    }

    @Override
    public void onComplete(NewsResponse newsResponse) {
        // A null response starts nothing. The response is kept for onResume in case this is paused.
        this.newsResponse = newsResponse;
        if(newsResponse != null && getActivity() != null && !paused) {
            Intent intent = new Intent(getActivity(), MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra(App.KEY_NEWS, newsResponse);
            getActivity().startActivity(intent);
            getActivity().overridePendingTransition(0, 0);
        }
    }

    @Override
    public void onError(String message) {
        // Before onCreateView, or while detached, the message is only stored, and onCreateView
        // shows it.
        if(errorMessageTextView == null || getActivity() == null){
            errorMessage = message;
        }else{
            errorMessage = message;
            // The view updates are posted to the UI thread whatever thread onError is called on.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                    errorMessageTextView.setText(errorMessage);
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        // Covers a task that finished while the fragment was paused and whose launch was skipped.
        if(fetchTask.isCompleted()){
            onComplete();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancelling only when the activity finishes lets the fetch continue through configuration
        // changes and backgrounding.
        if(getActivity().isFinishing()){
            fetchTask.cancel(true);
        }
    }
}
