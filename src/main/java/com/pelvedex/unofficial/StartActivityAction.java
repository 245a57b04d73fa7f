package com.pelvedex.unofficial;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an activity when run; AdLoader.showInterstitial runs it once the interstitial is done.
 */
public class StartActivityAction implements Runnable {

    private final Activity activity;
    private final Intent intent;

    public StartActivityAction(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        this.activity.startActivity(this.intent);
    }
}
