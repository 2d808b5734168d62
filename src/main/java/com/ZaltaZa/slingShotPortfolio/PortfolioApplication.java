package com.ZaltaZa.slingShotPortfolio;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;

import com.google.firebase.FirebaseApp;

public class PortfolioApplication extends Application {
    public static Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();
        // as the Firebase SDK does at start: the Firebase app, which starts crash reporting
        FirebaseApp.initializeApp(this);
    }
}
