/*
 * Receives push messages through the GCM base service and turns an incoming invitation into an
 * activity launch plus a system notification. The registration callback forwards the id to
 * ServerUtilities, and the unregistration callback does so only when GCMRegistrar reports the
 * device registered on the server; errors are only logged. For a received message,
 * handleInvitation bumps the main screen's invited count when Utils.mApps and its main exist. It
 * copies the title, message, room title and connect code into both extras and a data URI, starts
 * InvitedMessages, then posts a notification that reopens the same intent.
 */
package com.zalleria.powwow.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.zalleria.powwow.android.ui.InvitedMessages;
import com.zalleria.powwow.android.util.Utils;
import com.zalleria.powwow.android.util.gcm.ServerUtilities;

import java.util.Calendar;
import java.util.Iterator;
import java.util.Random;

/**
 * IntentService responsible for handling GCM messages.
 */
public class GCMIntentService extends GCMBaseIntentService {
	public static final String NOTIFICATION_DATA = "NOTIFICATION_DATA";
	public static final String SEND_ID = "YOUR_GCM_SENDER_ID";

	/**
	 * The no-argument constructor passes the fixed SEND_ID sender id to the base service.
	 */
	public GCMIntentService() {
		this(SEND_ID);
	}

	public GCMIntentService(String senderId) {
		super(senderId);
	}

	@Override
	protected void onError(Context context, String errorId) {
		Log.d("GCMIntentService", "on_error. errorId : " + errorId);
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.d("GCMIntentService", "onRegistered. regId : " + registrationId);
		ServerUtilities.register(context, registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.i("GCMIntentService", "Device unregistered");
		if (GCMRegistrar.isRegisteredOnServer(context)) {
			ServerUtilities.unregister(context, registrationId);
		} else {
			Log.i("GCMIntentService", "Ignoring unregister callback");
		}
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		Log.d("GCMIntentService", "onRecoverableError. errorId : " + errorId);
		return super.onRecoverableError(context, errorId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		// Only the GCM receive action triggers the invitation path; every message, whatever its
		// action, then has its extras logged key by key.
		if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
			handleInvitation(context, intent);
		}

		Bundle bn = intent.getExtras();
		if (bn != null) {
			Iterator<String> list = bn.keySet().iterator();

			while (list.hasNext()) {
				String key = list.next();
				Object value = bn.get(key);

				// value.toString() is called directly, so an extra whose value is null throws a
				// NullPointerException here.
				Log.d("GCMIntentService", "onMessage. " + key + " : " + value.toString());
			}
		}
	}

	private void handleInvitation(Context context, Intent intent) {

		if (Utils.mApps != null && Utils.mApps.main != null) {
			Utils.mApps.main.updateInvitedCount();
		}

		final String title = intent.getStringExtra("title");
		final String msg = intent.getStringExtra("message");
		final String roomTitle = intent.getStringExtra("roomTitle");
		final String connectCode = intent.getStringExtra("connectCode");
		// The badge count is always 1, not a running total of invitations.
		final int badgeCount = 1;

		Intent notifyIntent = new Intent(context, InvitedMessages.class);

		Bundle bundle = new Bundle();
		bundle.putString("title", title);
		bundle.putString("msg", msg);
		bundle.putString("connectCode", connectCode);
		bundle.putString("roomTitle", roomTitle);
		bundle.putInt("badge", badgeCount);

		notifyIntent.putExtras(bundle);
		notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The same values also go into a data URI with a custom scheme and authority;
		// appendQueryParameter percent-encodes each value.
		notifyIntent.setData(new Uri.Builder().scheme("wenote").authority("invite.user.room").appendQueryParameter("title", title)
				.appendQueryParameter("msg", msg).appendQueryParameter("connectCode", connectCode).appendQueryParameter("roomTitle", roomTitle)
				.appendQueryParameter("badge", String.valueOf(badgeCount)).build());
		notifyIntent.setAction(Intent.ACTION_VIEW);

		// The activity starts at once, before the notification is posted; FLAG_ACTIVITY_NEW_TASK
		// is needed because the context is a service, not an activity.
		context.startActivity(notifyIntent);
		Calendar c = Calendar.getInstance();
		long when = c.getTimeInMillis();

		showNotification(context, notifyIntent, when, title, msg);
	}

	public void insertRegistrationID(String regID) {
	}

	private void showNotification(Context context, Intent notifyIntent, long when, String title, String message) {
		Random rand = new Random();
		// A random request code keeps each PendingIntent distinct, so FLAG_CANCEL_CURRENT replaces
		// only an earlier one with the same code, not every pending invitation.
		int notifyID = rand.nextInt(Integer.MAX_VALUE);

		Bitmap largeIcon = BitmapFactory.decodeResource(GCMIntentService.this.getResources(), R.drawable.ic_launcher);

		PendingIntent intent = PendingIntent.getActivity(getApplicationContext(), notifyID, notifyIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

		Notification n = new NotificationCompat.Builder(getApplicationContext()).setWhen(when).setContentText(message).setContentTitle(title)
				.setSmallIcon(R.drawable.ic_stat_wenote_launcher)

				.setAutoCancel(true).setTicker(title)
				.setLargeIcon(largeIcon)
				.setDefaults(Notification.DEFAULT_ALL).setContentIntent(intent).getNotification();

		// The notification id is the timestamp truncated to int, not notifyID, so two invitations
		// in the same millisecond share one notification slot.
		notificationManager.notify((int) when, n);
	}

}
