package com.ZaltaZa.slingShotPortfolio;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;

public class PortfolioApplication extends Application {
    public static Tracker tracker;
}
