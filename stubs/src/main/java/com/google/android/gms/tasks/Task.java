// Stand-in for the Google Play services Tasks API (not available here): the result of an asynchronous call.
// It is completed once through TaskCompletionSource; every listener runs on the main Looper, after completion,
// also when it is added to a task that has already ended.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<TResult> {
    private final Object mLock = new Object();
    private final List<Runnable> mListeners = new ArrayList<>();
    private boolean mComplete;
    private TResult mResult;
    private Exception mException;

    Task() {
    }

    public boolean isSuccessful() {
        synchronized (mLock) {
            return mComplete && mException == null;
        }
    }

    public TResult getResult() {
        synchronized (mLock) {
            checkComplete();
            if (mException != null) {
                // A failure comes wrapped in a plain RuntimeException here, in both getResult
                // overloads; the real Task throws RuntimeExecutionException, so a catch of that
                // type misses it.
                throw new RuntimeException(mException);
            }
            return mResult;
        }
    }

    public <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X {
        synchronized (mLock) {
            checkComplete();
            if (exceptionType.isInstance(mException)) {
                throw exceptionType.cast(mException);
            }
            if (mException != null) {
                throw new RuntimeException(mException);
            }
            return mResult;
        }
    }

    public Exception getException() {
        synchronized (mLock) {
            return mException;
        }
    }

    public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener) {
        addListener(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Task.this);
            }
        });
        return this;
    }

    // The activity is not watched: the listener runs on the main Looper like the one without an activity.
    public Task<TResult> addOnCompleteListener(Activity activity, OnCompleteListener<TResult> listener) {
        return addOnCompleteListener(listener);
    }

    public Task<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener) {
        addListener(new Runnable() {
            @Override
            public void run() {
                if (isSuccessful()) {
                    listener.onSuccess(mResult);
                }
            }
        });
        return this;
    }

    public Task<TResult> addOnFailureListener(final OnFailureListener listener) {
        addListener(new Runnable() {
            @Override
            public void run() {
                Exception e = getException();
                if (e != null) {
                    listener.onFailure(e);
                }
            }
        });
        return this;
    }

    boolean complete(TResult result, Exception exception) {
        List<Runnable> toRun;
        synchronized (mLock) {
            if (mComplete) {
                return false;
            }
            mComplete = true;
            mResult = result;
            mException = exception;
            toRun = new ArrayList<>(mListeners);
            mListeners.clear();
        }
        for (Runnable r : toRun) {
            post(r);
        }
        return true;
    }

    private void addListener(Runnable r) {
        synchronized (mLock) {
            if (!mComplete) {
                mListeners.add(r);
                return;
            }
        }
        post(r);
    }

    private void checkComplete() {
        if (!mComplete) {
            throw new IllegalStateException("Task is not yet complete");
        }
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
