/*
 * Empty abstract AppWidgetProvider base shared by the cycle and notes widgets.
 */
package com.ik.ovu.widget;

import android.appwidget.AppWidgetProvider;

public abstract class MyWidgetProvider extends AppWidgetProvider{

}
