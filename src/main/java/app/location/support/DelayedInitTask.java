/*
 * Runs the steps of a delayed startup chain. Action 1 posts action 2 to the main looper after a
 * delay, and action 2 hands action 3 to a one-thread background executor. Action 3 writes the
 * profile through ProfileWriter. Action 0 stands apart and clears the location handoff.
 */
package app.location.support;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.os.HandlerCompat;
import androidx.profileinstaller.ProfileInstallerInitializer;

import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import profile.DirectExecutor;
import profile.ProfileWriter;

public final class DelayedInitTask implements Runnable {
    public final int action;
    public final Context context;

    /**
     * The initializer argument is not kept; this constructor always starts the chain at action 1.
     */
    public DelayedInitTask(ProfileInstallerInitializer profileInstallerInitializer, Context context) {
        this.action = 1;
        this.context = context;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.action) {
            case 0:
                ParcelHelper.clearLocationHandoff(this.context);
                return;
            case 1:
                Handler handler;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    handler = HandlerCompat.createAsync(Looper.getMainLooper());
                } else {
                    handler = new Handler(Looper.getMainLooper());
                }
                Random random = new Random();
                // Run the next step after a randomized delay of 5 to 6 seconds
                handler.postDelayed(new DelayedInitTask(this.context, 2), random.nextInt(1000) + 5000);
                return;
            case 2:
                // Core size 0 with a maximum of 1 runs tasks one at a time, and with a zero
                // keep-alive the thread does not linger once the queue is empty.
                ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue());
                threadPoolExecutor.execute(new DelayedInitTask(this.context, 3));
                return;
            default:
                ProfileWriter.writeProfile(this.context, new DirectExecutor(), ProfileWriter.defaultCallback, false);
                return;
        }
    }

    public DelayedInitTask(Context context, int i) {
        this.action = i;
        this.context = context;
    }
}
