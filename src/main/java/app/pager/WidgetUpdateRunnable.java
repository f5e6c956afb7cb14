/*
 * Runs on the UI thread after the vehicle shown on the widget is removed. It records the release
 * in a boolean preference, redraws the widget, then sets the current activity's result to an
 * update intent for that widget.
 */
package app.pager;

import static android.app.Activity.RESULT_OK;

import android.appwidget.AppWidgetManager;
import android.content.Intent;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.widgets.ChangeVehicleWidgetActivity;
import my.com.valletra.fobotire2.widgets.TireWidgetProvider;

class WidgetUpdateRunnable implements Runnable {
    final DeleteVehicleCallback outer;
    WidgetUpdateRunnable(DeleteVehicleCallback outer) { this.outer = outer; }
    @Override
    public void run() {
        FoboApplication.instance.putBooleanPreference("WIDGET_INCAR_RELEASE", true);
        // The manager is stored in a static field of ChangeVehicleWidgetActivity, then used with
        // the static widgetId of TireWidgetProvider.
        ChangeVehicleWidgetActivity.appWidgetManager = AppWidgetManager.getInstance(FoboApplication.instance.getCurrentActivity());
        TireWidgetProvider.updateAppWidget(FoboApplication.instance.getCurrentActivity(), ChangeVehicleWidgetActivity.appWidgetManager, TireWidgetProvider.widgetId);

        // The result intent holds that one widget id in EXTRA_APPWIDGET_IDS and "EXIT" set to
        // false, and is returned with RESULT_OK.
        Intent resultValue = new Intent();
        resultValue.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] appWidgetIds = new int[]{TireWidgetProvider.widgetId};
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        resultValue.putExtra("EXIT", false);
        FoboApplication.instance.getCurrentActivity().setResult(RESULT_OK, resultValue);
    }
}
