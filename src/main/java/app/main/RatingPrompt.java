/*
 * Shows a thumbs-up/down rating panel once a stored reminder date has passed, and handles the
 * panel's two buttons. The constructor reads the reminder date from the app's private preferences.
 * If none is stored, it writes one seven days ahead and keeps the panel hidden. Otherwise it
 * reveals the panel after 15 seconds when that date is already past. Tapping either thumb opens a
 * dialog leading to the store page or to feedback, logs the choice to the analytics tracker if
 * there is one, pushes the reminder about 25 years ahead and slides the panel out.
 */
package app.main;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.CountDownTimer;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.ZaltaZa.slingShotPortfolio.PortfolioApplication;
import com.ZaltaZa.slingShotPortfolio.PortfolioMain;
import com.ZaltaZa.slingShotPortfolio.R;
import com.google.android.gms.analytics.Tracker;

import app.util.AppUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class RatingPrompt implements View.OnClickListener
{

    public View            thumbPanel;
    public Activity        activity;
    public Tracker         tracker;

    /**
     * Preference key holding the next reminder date as dd/MM/yyyy text; postponeRating writes it
     * and the constructor reads it.
     */
    public String remindKey = "remindMeToRateOn";
    public RatingPrompt(Activity activity)
    {

        this.activity = activity;
        // May be null; every event send below checks it first.
        tracker = PortfolioApplication.tracker;


        thumbPanel = activity.findViewById(R.id.thumbUpDownPanel);

        //Remind me to rate assistance
        SharedPreferences prefs = activity.getSharedPreferences("com.ZaltaZa.slingShotPortfolio", Context.MODE_PRIVATE);
        // Null means no reminder has been stored yet.
        String remindMe = prefs.getString(remindKey, null);

        //No reminder stored yet: schedule the first one 7 days ahead
        boolean remind = false;
        if (remindMe == null) {
            remind = false;
            postponeRating(7);
        }
        else {
            //Calculate days from today to the day of reminder
            try {
                Calendar today = Calendar.getInstance();

                SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
                Date date = formatter.parse(remindMe);
                Calendar reminderDate = Calendar.getInstance();
                reminderDate.setTime(date);

                long diff = reminderDate.getTimeInMillis() - today.getTimeInMillis();
                // The parsed date is midnight of the stored day, and integer division truncates
                // toward zero, so days turns negative only a full day after that midnight; e.g. 10
                // hours after gives 0 and no prompt, while 34 hours after gives -122,400,000 ms,
                // days -1, and the prompt.
                int days = (int) (diff / (24L * 60L * 60L * 1000L));
                if (days < 0) {
                    remind = true;
                }
            }
            catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // The panel starts hidden on every construction; only the timer below can reveal it.
        thumbPanel.setVisibility(View.GONE);
        if (remind) {

            // An interval equal to the 15,000 ms total means onFinish fires once after 15 seconds,
            // and the empty onTick does nothing in between.
            new CountDownTimer(15000, 15000) {

                @Override
                public void onFinish()
                {
                    thumbPanel.startAnimation(AnimationUtils.loadAnimation(activity,
                            android.support.v7.appcompat.R.anim.abc_slide_in_bottom));
                    thumbPanel.setVisibility(View.VISIBLE);
                    // The buttons are wired only when the panel is shown, so clicks can reach
                    // onClick only after the reveal.
                    thumbPanel.findViewById(R.id.thumbDownButton).setOnClickListener(RatingPrompt.this);
                    thumbPanel.findViewById(R.id.thumbUpButton).setOnClickListener(RatingPrompt.this);
                }

                public void onTick(long millisUntilFinished)
                {
                }
            }.start();
        }
    }

    public final void postponeRating(int days)
    {
    	// Multiplying by 24L makes the product a long, so the 9,125-day postponement, about
    	// 788,400,000,000 ms, does not overflow int.
    	long nextDate = System.currentTimeMillis() + (days * 24L * 60L * 60L * 1000L);
    	Date theDate = new Date(nextDate);
    	// Only the calendar day is kept; the time of day is dropped, and the constructor later
    	// compares against midnight of that day.
    	String dateText = new SimpleDateFormat("dd/MM/yyyy").format(theDate);
    	
    	SharedPreferences prefs = activity.getSharedPreferences("com.ZaltaZa.slingShotPortfolio", Context.MODE_PRIVATE);
    	Editor editor = prefs.edit();
    	editor.putString(remindKey, dateText);
    	// commit writes the preference synchronously and returns whether it succeeded.
    	editor.commit();
    }
    
    @Override
    public void onClick(View view)
    {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        // Only the two thumb buttons are matched; any other view id skips the dialog but still
        // postpones the reminder and hides the panel.
        switch (view.getId()) {
            case R.id.thumbUpButton:
                DialogInterface.OnClickListener thumbUpClickListener = new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        final String appName = activity.getPackageName();
                        try {
                            // The store app's URI is tried first; if no activity can handle it,
                            // the ActivityNotFoundException branch opens the web store page with
                            // the same package name.
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" +
                                    appName)));
                        } catch (ActivityNotFoundException anfe) {
                            activity.startActivity(new Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("http://play.google.com/store/apps/details?id=" + appName)));
                        }

                        if (tracker != null)
                            AppUtils.sendEvent("Feedback", "Thumb up", "App store", tracker);
                    }

                };

                DialogInterface.OnClickListener thumbUpCancelClickListener = new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (tracker != null)
                            AppUtils.sendEvent("Feedback", "Thumb up", "Not now", tracker);
                    }

                };

                // The positive button opens the store and the negative one only logs the decline.
                dialogBuilder
                        .setMessage("Awesome! Would you mind rating us on Google Play? Thank you!")
                        .setPositiveButton("Rate Portfolio", thumbUpClickListener)
                        .setNegativeButton("Not now", thumbUpCancelClickListener);

                dialogBuilder.show();
                break;

            case R.id.thumbDownButton:
                DialogInterface.OnClickListener thumbDownClickListener = new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                    	// Passes true to the activity's static feedback helper, then logs the
                    	// choice.
                    	PortfolioMain.openFeedback(activity, true);
                        if (tracker != null)
                            AppUtils.sendEvent("Feedback", "Thumb down", "Contact", tracker);
                    }
                };

                DialogInterface.OnClickListener thumbDownCloseClickListener = new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (tracker != null)
                            AppUtils.sendEvent("Feedback", "Thumb down", "Close", tracker);
                    }

                };

                dialogBuilder.setMessage(
                        "Sorry to hear you haven't enjoyed using Portfolio. We appreciate your feedback.")
                        .setPositiveButton("Send feedback", thumbDownClickListener)
                        .setNegativeButton("Close", thumbDownCloseClickListener);

                dialogBuilder.show();
                break;
        }
        //Remind me after 25 years
        postponeRating(25 * 365);

        //Make rating panel disappear
        thumbPanel.startAnimation(AnimationUtils.loadAnimation(activity, android.support.v7.appcompat.R.anim.abc_slide_out_bottom));
        // Postponing and hiding happen as soon as a thumb is tapped, not when a dialog button is
        // pressed, so the panel leaves even if the dialog is dismissed without a choice.
        thumbPanel.setVisibility(View.GONE);
    }
}
