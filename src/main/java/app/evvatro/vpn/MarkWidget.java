/*
 * Home-screen widget provider that sends every update to one shared helper, given only the
 * context.
 */
package app.evvatro.vpn;

import adblock.AppUtils;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

public final class MarkWidget extends AppWidgetProvider {

    @Override public void onUpdate(Context c, AppWidgetManager m, int[] ids) { AppUtils.updateWidget(c); }
}
