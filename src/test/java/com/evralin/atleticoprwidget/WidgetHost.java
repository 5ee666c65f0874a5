/*
 * Helpers drive the widget end to end under Robolectric. place creates a widget, which makes
 * WidgetProvider start UpdateService, and run then executes that service and polls until it stops
 * itself. text and icon read the resulting views, alarm peeks at the next scheduled alarm, and
 * fire replays an alarm intent through run to get the posted notification. The run test prints
 * each stage instead of asserting.
 */
package com.evralin.atleticoprwidget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Date;
import java.util.concurrent.locks.LockSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/**
 * The start: Robolectric plays the Android host. It places the widget, runs what the host starts, prints what the
 * widget shows, then fires the reminder's alarm and prints the notification. Run only when named (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetHost {

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Places the widget, so the host's APPWIDGET_UPDATE reaches WidgetProvider, and runs the service it started. */
	static View place() {
		AppWidgetManager manager = AppWidgetManager.getInstance(app());
		// createWidget makes the shadow manager deliver the update to WidgetProvider, which only
		// records a start of UpdateService rather than running it.
		int id = shadowOf(manager).createWidget(WidgetProvider.class, R.layout.widget);
		// getNextStartedService just takes the recorded intent; nothing has run yet, hence the
		// assertion and the explicit run below.
		Intent started = shadowOf(app()).getNextStartedService();
		assertEquals(UpdateService.class.getName(), started.getComponent().getClassName());
		run(started);
		return shadowOf(manager).getViewFor(id);
	}

	/** Starts the service and waits, up to 10 s, until its work is done and it stops itself. */
	static void run(Intent intent) {
		// startCommand with flags 0 and start id 1 calls onStartCommand on this thread; the
		// polling below covers work that finishes after it returns.
		UpdateService service = Robolectric.buildService(UpdateService.class, intent).create().startCommand(0, 1).get();
		// Polls every 10 ms for at most 1000 rounds, so 10 s; on timeout it returns without
		// failing and callers see whatever state exists then.
		for (int i = 0; i < 1000 && !shadowOf(service).isStoppedBySelf(); i++)
			LockSupport.parkNanos(10000000);
	}

	static String text(View widget, int id) {
		return ((TextView) widget.findViewById(id)).getText().toString();
	}

	static int icon(View widget) {
		Drawable drawable = ((ImageView) widget.findViewById(R.id.home)).getDrawable();
		// A missing drawable yields 0, which matches no resource id, so the run test prints none.
		return drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
	}

	static ScheduledAlarm alarm() {
		return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
	}

	/** Runs the service with the alarm's intent and returns the notification it posts. */
	static Notification fire(Intent alarm) {
		run(alarm);
		// Only the notification posted with id 0 is read.
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
	}

	@Test
	public void run() {
		View widget = place();
		System.out.println("viewData: " + text(widget, R.id.viewData));
		System.out.println("viewAdv:  " + text(widget, R.id.viewAdv));
		System.out.println("viewTime: " + text(widget, R.id.viewTime).replace("\n", " / "));
		System.out.println("icon:     " + (icon(widget) == R.drawable.home ? "home" : icon(widget) == R.drawable.out ? "out" : "none"));
		ScheduledAlarm alarm = alarm();
		// No alarm means there is no reminder to fire, so the output ends after the widget's
		// contents.
		if (alarm == null) {
			System.out.println("alarm:    none");
			return;
		}
		System.out.println("alarm:    " + new Date(alarm.getTriggerAtMs()));
		// The alarm's PendingIntent keeps the intent it was built from; running that intent
		// triggers what the alarm would start, without waiting for its time.
		Notification notification = fire(shadowOf(alarm.operation).getSavedIntent());
		System.out.println("notification: " + notification.extras.getString(Notification.EXTRA_TITLE) + " / "
				+ notification.extras.getString(Notification.EXTRA_TEXT));
	}
}
