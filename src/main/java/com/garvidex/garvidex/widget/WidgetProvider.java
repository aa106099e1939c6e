package com.garvidex.garvidex.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.garvidex.garvidex.broadCast.BroadcastWidgetsHandler;
import com.garvidex.garvidex.premium.R;
import com.garvidex.garvidex.utility.AppLogger;

/**
 * Classe che gestisce il Provider del widget.
 */
public class WidgetProvider extends AppWidgetProvider {

    /**
     * Aggiorna il widget. Questo metodo deve essere chiamato ogni qual volta si vuole aggiornare l'immagine e il testo.
     *
     * @param context   è il contesto dell'applicazione
     * @param view      è l'oggetto che rappresenta il widget sulla view
     * @param widgetId  è l'identificativo del widget
     */
    public static void updateWidget (Context context, RemoteViews view, int widgetId){
        //Intent inviato a BroadcastWidgetsHandler quando il widget viene cliccato
        Intent activityIntent = new Intent(context, BroadcastWidgetsHandler.class);

        // Costruzione del pending intent
        activityIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // Using the widget id as request code keeps one PendingIntent per widget. With a shared
        // code, FLAG_UPDATE_CURRENT would overwrite the extras and every widget would send the
        // last id.
        PendingIntent activityPending = PendingIntent.getBroadcast(context, widgetId, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        /*
        Quando il widget viene cliccato viene inviato il broadcast del PendingIntent
         */
        view.setOnClickPendingIntent(R.id.widget_image, activityPending);

        // Aggiornamento del widget con il nuovo pending intent creato
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Pushes the views with the new click intent to this one widget only.
        manager.updateAppWidget(widgetId, view);
    }

    public static void updateAllWidgets (Context context){
        try {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);
            int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

            // Nothing to redraw when no widget of this provider is placed.
            if (allWidgetIds.length > 0) {
                updateWidgets(context, allWidgetIds);
            }

        } catch (Exception ignored) {

        }
    }

    /**
     * The image resource and label are stored per widget under "widget/<id>" and
     * "widgetTime/<id>". A widget with nothing stored gets resource 0 and the text "0".
     */
    private static void updateWidgets (Context context, int[] appWidgetIds){
        int idImage =0;
        int l = appWidgetIds.length;
        for (int i = 0; i < l; i++) {
            int widgetId = appWidgetIds [i];
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
            //Recupera l'id della risorsa immagine dalla memoria e utilizza come key la widget id per salvare diverse immagini per i widget
            idImage = context.getSharedPreferences("widgetGarvidex", Context.MODE_PRIVATE).getInt("widget/" + String.valueOf(widgetId), 0);
            String textTime = context.getSharedPreferences("widgetGarvidex", Context.MODE_PRIVATE).getString("widgetTime/" + String.valueOf(widgetId), "0");

            views.setImageViewResource(R.id.widget_image, idImage);
            views.setTextViewText(R.id.widget_text, textTime);
            updateWidget(context, views, widgetId);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        AppLogger.logInfo(context,"WidgetsProvider", "onDeleted() => Widget instances deleted!!");

        // Removes both stored keys of each deleted widget, so a reused id starts without old
        // values.
        for (int widgetId:appWidgetIds) {
            (context.getSharedPreferences("widgetGarvidex", Context.MODE_PRIVATE).edit().remove("widget/" + String.valueOf(widgetId))).apply();
            (context.getSharedPreferences("widgetGarvidex", Context.MODE_PRIVATE).edit().remove("widgetTime/" + String.valueOf(widgetId))).apply();
        }
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onEnabled(Context context) {
        AppLogger.logInfo(context,"WidgetsProvider", "onEnabled() => Widget is instantiated!!");

        updateAllWidgets(context);
        super.onEnabled(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,int[] appWidgetIds) {
        AppLogger.logInfo(context,"WidgetsProvider", "onUpdate() => Widget updated!!");

        updateWidgets(context, appWidgetIds);
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
}
