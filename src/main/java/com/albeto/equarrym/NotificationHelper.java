/*
 * Shows one ongoing download notification under id 1, updates its text with a percentage, and
 * removes it when done. createNotification must run first, because it creates the manager and
 * notification that progressUpdate and completed use. Calling either of those earlier throws a
 * NullPointerException. Each notify with the same id replaces the shown notification rather than
 * adding another.
 */
package com.albeto.equarrym;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class NotificationHelper {

    private int NOTIFICATION_ID = 1;// declaring an ID for notification

    private Notification mNotification;// variable for Notification

    private NotificationManager mNotificationManager;// Notification manager

    private PendingIntent mContentIntent;// pending intent for Notification

    private CharSequence mContentTitle;// title for Notification

    private Context mContext;

    public NotificationHelper(Context context) {// constructor
        mContext = context;
    }

    public void createNotification() {
        // Method to create notification

        String ns = Context.NOTIFICATION_SERVICE;

        mNotificationManager = (NotificationManager) mContext.getSystemService(ns);

        int icon = android.R.drawable.stat_sys_download;// icon for
        // notification

        CharSequence tickerText = "Download";// ticker-text

        long when = System.currentTimeMillis();

        mNotification = new Notification(icon, tickerText, when);
        mContentTitle = "Downloading...";
        Intent notificationIntent = new Intent();

        // pending intent
        mContentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent,
                0);

        // An ongoing notification cannot be swiped away by the user, so completed must cancel it.
        mNotification.flags = Notification.FLAG_ONGOING_EVENT;
        mNotification.contentIntent = mContentIntent;
        mNotification.extras.putCharSequence(Notification.EXTRA_TITLE, mContentTitle);

        mNotificationManager.notify(NOTIFICATION_ID, mNotification);

    }

    /**
     * For example, 30 becomes the text "30% complete", reposted over the same notification.
     */
    public void progressUpdate(int percentageComplete) {

        String contentText = percentageComplete + "% complete";
        mNotification.extras.putCharSequence(Notification.EXTRA_TEXT, contentText);

        mNotificationManager.notify(NOTIFICATION_ID, mNotification);

    }

    public void completed() {
        mNotificationManager.cancel(NOTIFICATION_ID);
    }
}
