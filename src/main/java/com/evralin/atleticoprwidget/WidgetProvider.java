/*
 * Answers each widget update from the host by starting UpdateService once, whatever ids are
 * passed; the ids and AppWidgetManager go unused here.
 */
package com.evralin.atleticoprwidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

public class WidgetProvider extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// UpdateService refreshes every placed widget at once.
		context.startService(new Intent(context, UpdateService.class));
	}
}
