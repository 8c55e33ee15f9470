/*
 * Stand-in for a Google Play services task: it ends once, with a result or a failure, and then
 * calls its listeners on the main looper, including listeners added after it ended.
 */
package tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

import results.ResultListener;

/**
 * Ends once and posts its listeners to the main looper. The Activity passed with a listener is
 * ignored in this stub, whereas Google Play services removes such a listener when that activity
 * stops.
 */
public class PendingTask {
    public final ArrayList<ResultListener> successListeners = new ArrayList<>();
    public final ArrayList<ResultListener> failureListeners = new ArrayList<>();
    public boolean ended;
    public Object result;
    public Exception exception;

    public synchronized void addOnSuccessListener(Activity activity, ResultListener listener) {
        successListeners.add(listener);
        dispatchIfEnded();
    }

    public synchronized void addOnFailureListener(Activity activity, ResultListener listener) {
        failureListeners.add(listener);
        dispatchIfEnded();
    }

    public void complete(Object result) {
        end(result, null);
    }

    public void setException(Exception exception) {
        end(null, exception);
    }

    private synchronized void end(Object result, Exception exception) {
        if (ended) return;
        ended = true;
        this.result = result;
        this.exception = exception;
        dispatchIfEnded();
    }

    private void dispatchIfEnded() {
        if (!ended) return;
        final ArrayList<ResultListener> listeners =
                new ArrayList<>(exception == null ? successListeners : failureListeners);
        successListeners.clear();
        failureListeners.clear();
        final Object result = this.result;
        final Exception exception = this.exception;
        new Handler(Looper.getMainLooper()).post(() -> {
            for (ResultListener listener : listeners) {
                if (exception == null) {
                    listener.onFusedResult(result);
                } else {
                    listener.onFusedFailure(exception);
                }
            }
        });
    }
}
