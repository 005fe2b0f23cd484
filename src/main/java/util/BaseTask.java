package util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs doInBackground on one shared worker thread, so tasks run one after another, and
 * onPreExecute / onPostExecute on the calling (main) thread. A task cancelled before its turn
 * neither runs doInBackground nor reaches onPostExecute.
 */
public abstract class BaseTask<Params, Progress, Result> {

    public enum Status { PENDING, RUNNING, FINISHED }

    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();

    private volatile Status status = Status.PENDING;
    private volatile boolean cancelled;

    public final Status getStatus() {
        return status;
    }

    public final void cancel(boolean mayInterruptIfRunning) {
        cancelled = true;
    }

    @SafeVarargs
    public final BaseTask<Params, Progress, Result> execute(final Params... params) {
        status = Status.RUNNING;
        onPreExecute();
        final Handler handler = new Handler(Looper.getMainLooper());
        WORKER.execute(new Runnable() {
            public void run() {
                final Result result = cancelled ? null : doInBackground(params);
                handler.post(new Runnable() {
                    public void run() {
                        if (!cancelled) {
                            onPostExecute(result);
                        }
                        status = Status.FINISHED;
                    }
                });
            }
        });
        return this;
    }

    protected void onPreExecute() {
    }

    protected abstract Result doInBackground(Params... params);

    protected void onProgressUpdate(Progress... values) {
    }

    protected void onPostExecute(Result result) {
    }
}
