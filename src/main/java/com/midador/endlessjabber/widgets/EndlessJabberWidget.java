/*
 * Draws a home-screen toggle button and turns each tap into a flip of the stored jabber mode. The
 * icon shows the mode and, while the mode is on, the state of the hub connection that
 * HubConnectionFactory hands out. A tap sends a broadcast back to this provider marked with the
 * "EJ" extra. onReceive may flip the mode and schedule a synchronizer run, and then the base class
 * passes the same update broadcast to onUpdate, which redraws every listed widget.
 */
package com.midador.endlessjabber.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.midador.endlessjabber.PreferenceStorage;
import com.midador.endlessjabber.R;
import com.midador.endlessjabber.signalR.HubConnectionFactory;
import com.midador.endlessjabber.synchronizers.Synchronizer;

import com.github.signalr4j.client.ConnectionState;

public class EndlessJabberWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        for (int appWidgetId : appWidgetIds) {

            Intent broadcastintent = new Intent(context,
                    EndlessJabberWidget.class);
            broadcastintent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            broadcastintent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                    appWidgetIds);
            broadcastintent.putExtra("EJ", true);

            // Request code 0 with FLAG_UPDATE_CURRENT gives every widget the same PendingIntent,
            // so each pass of the loop overwrites its extras; every pass puts the same id array,
            // so the final intent is unchanged.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                    broadcastintent, PendingIntent.FLAG_UPDATE_CURRENT);

            RemoteViews views = new RemoteViews(context.getPackageName(),
                    R.layout.appwidget_provider_layout);
            views.setOnClickPendingIntent(R.id.update, pendingIntent);

            // With the mode off, the launcher icon is shown whatever the connection is doing; with
            // it on, a hub connection that does not exist yet is shown as connecting.
            if (PreferenceStorage.GetJabberMode(context)) {

                if (HubConnectionFactory.getInstance().getHubConnection() == null)
                    views.setInt(R.id.update, "setImageResource", R.drawable.widget_connecting);

                else if (HubConnectionFactory.getInstance().getHubConnection() != null) {

                    // Connecting and Reconnecting share one icon, and a Disconnected connection
                    // shows the error icon.
                    if (HubConnectionFactory.getInstance().getHubConnection().getState() == ConnectionState.Disconnected)
                        views.setInt(R.id.update, "setImageResource", R.drawable.widget_error);

                    if (HubConnectionFactory.getInstance().getHubConnection().getState() == ConnectionState.Connecting)
                        views.setInt(R.id.update, "setImageResource", R.drawable.widget_connecting);

                    if (HubConnectionFactory.getInstance().getHubConnection().getState() == ConnectionState.Reconnecting)
                        views.setInt(R.id.update, "setImageResource", R.drawable.widget_connecting);

                    if (HubConnectionFactory.getInstance().getHubConnection().getState() == ConnectionState.Connected)
                        views.setInt(R.id.update, "setImageResource", R.drawable.widget_connected);
                }

            } else
                views.setInt(R.id.update, "setImageResource", R.drawable.ic_launcher);

            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();

        if (extras != null) {
            // Only broadcasts that carry "EJ" come from this widget's own tap; the code checks
            // only that the key is present and never reads its value.
            if (extras.containsKey("EJ")) {
                //Using EJ here to ignore other widget actions since onUpdate will fire there as well

                if (PreferenceStorage.GetIsPro(context)) {
                    // The mode flips only for pro users who have a stored token; otherwise the tap
                    // just redraws the unchanged icon.
                    if (PreferenceStorage.GetToken(context) != null) {

                        boolean mode = PreferenceStorage.GetJabberMode(context);
                        PreferenceStorage.SaveJabberMode(context, !mode);

                        Synchronizer.ScheduleRun();
                    }
                }
            }
        }

        // This runs after the flip, so the onUpdate call that the base class makes reads the new
        // mode.
        super.onReceive(context, intent);
    }
}
