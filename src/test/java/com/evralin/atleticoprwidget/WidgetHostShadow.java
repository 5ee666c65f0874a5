/*
 * Makes updateAppWidget by ComponentName reach placed widgets: it looks up every id placed for
 * that provider and hands the same views to the per-id overload, so getViewFor returns them
 * afterwards.
 */
package com.evralin.atleticoprwidget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The host's side of updateAppWidget(ComponentName, RemoteViews), which Robolectric leaves out: the views go to
 * every placed widget of that provider, as a launcher would apply them.
 */
@Implements(AppWidgetManager.class)
public class WidgetHostShadow extends ShadowAppWidgetManager {

	@Implementation
	protected void updateAppWidget(ComponentName provider, RemoteViews views) {
		updateAppWidget(getAppWidgetIds(provider), views);
	}
}
