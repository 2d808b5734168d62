package com.ZaltaZa.slingShotPortfolio;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;

import lib.vendor.firebase.ComponentContainer;

public class PortfolioApplication extends Application {
    public static Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();
        // as the Firebase SDK does at start: the Firebase app, which starts crash reporting
        ComponentContainer.initializeApp(this);
    }
}
