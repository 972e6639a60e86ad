/*
 * Serves as the base for a task, run once or on repeat, on the thread whose Looper created it; a
 * subclass supplies the work in onAction. start posts the task. run calls onAction and, while
 * looping and still running, posts itself again after the set delay. stop only clears the flag, so
 * a run that is already posted still executes once but posts nothing more.
 */
package br.com.jaltatro.sdk;

import android.os.Handler;

import br.com.jaltatro.energia97fm.HomeActivity;

public abstract class WatchDog implements Runnable {

    private HomeActivity mActivity;
    private Handler mHandler;
    private boolean mRunning = false;
    private boolean mLoop = false;
    private long mDelay = 0;

    public WatchDog(HomeActivity activity) {
        this.mActivity = activity;
        this.mLoop = false;
        this.mDelay = 0;
        this.mHandler = new Handler();
    }

    /**
     * With loop true, the task repeats every milisegundos ms after its first run. With loop false,
     * it runs once, milisegundos after start.
     */
    public WatchDog(HomeActivity activity, boolean loop, long milisegundos) {
        this.mActivity = activity;
        this.mLoop = loop;
        this.mDelay = milisegundos;
        this.mHandler = new Handler();
    }

    @Override
    public void run() {
        action();

        if (mRunning && mLoop)
            mHandler.postDelayed(this, mDelay);
    }

    private void action() {
        onAction();
    }

    protected abstract void onAction();

    public HomeActivity getActivity() {
        return mActivity;
    }

    public void start() {
        mRunning = true;
        // A run still posted by an earlier start is dropped, so only one loop goes on.
        mHandler.removeCallbacks(this);

        // A looping task makes its first pass after 1 ms instead of mDelay; only the later passes
        // wait the full delay.
        if (mLoop)
            mHandler.postDelayed(this, 1);
        else
            mHandler.postDelayed(this, mDelay);
    }

    public void stop() {
        mRunning = false;
    }

    public boolean isRunning() {
        return mRunning;
    }

}
