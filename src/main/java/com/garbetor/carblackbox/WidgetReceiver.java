package com.garbetor.carblackbox;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

/**
 * Home-screen widget: one image, play while idle and pause while recording (RecorderBlackBox
 * updates it on start and stop). A tap while idle opens DialogActivity, which starts recording
 * once the preview exists; a tap while recording stops the service.
 */
public class WidgetReceiver extends AppWidgetProvider {
    /**
     * onReceive acts only on broadcasts carrying this action.
     */
    static final String ACTION_CLICK_WIDGET = "com.carblackbox.clickWidget";

    static PendingIntent clickIntent(Context context) {
        Intent intent = new Intent(context, WidgetReceiver.class).setAction(ACTION_CLICK_WIDGET);
        // With request code 0 and FLAG_UPDATE_CURRENT, every call returns the same PendingIntent.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
        // The icon follows the recorder's state at the moment of the update.
        views.setImageViewResource(R.id.imageWidget,
                RecorderBlackBox.isRecording() ? R.mipmap.ic_launcher_pause : R.drawable.play);
        views.setOnClickPendingIntent(R.id.imageWidget, clickIntent(context));
        // One RemoteViews, with the same click intent, serves every widget id.
        appWidgetManager.updateAppWidget(appWidgetIds, views);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Called first so the standard widget broadcasts still reach onUpdate.
        super.onReceive(context, intent);
        if (ACTION_CLICK_WIDGET.equals(intent.getAction())) {
            if (RecorderBlackBox.isRecording()) {
                context.stopService(new Intent(context, RecorderBlackBox.class));
            } else {
                Intent dialog = new Intent(context, DialogActivity.class);
                dialog.putExtra("click_widget", true);
                // A receiver's context has no task of its own, so the activity needs a new one.
                dialog.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(dialog);
            }
        }
    }
}
