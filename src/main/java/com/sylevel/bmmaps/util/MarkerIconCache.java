package com.sylevel.bmmaps.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import androidx.core.content.res.ResourcesCompat;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.sylevel.bmmaps.AppSettings;
import com.sylevel.bmmaps.R;
import com.sylevel.bmmaps.classes.Condition;
import com.sylevel.bmmaps.classes.MarkType;
import com.sylevel.bmmaps.classes.Orientation;
import com.sylevel.bmmaps.classes.Station;

import java.util.HashMap;

/**
 * A utility to cache marker icons for use in both the map and list view
 */
public class MarkerIconCache {
    /**
     * Both caches are keyed by display code, have no size limit, and are never cleared for the
     * life of the process.
     */
    private static HashMap<String, BitmapDescriptor> iconCache;
    private static HashMap<String, Bitmap> bitmapCache;

    static {
        iconCache = new HashMap<>();
        bitmapCache = new HashMap<>();
    }

    /**
     * Returns a colored marker icon.
     * @return A {@link BitmapDescriptor} marker icon.
     */
    public static BitmapDescriptor getIcon(Station station, Context context) {
        BitmapDescriptor icon = null;
        // The display code has the form color or color:symbol; equal codes share one cached icon
        // and bitmap.
        String key = station.getDisplayCode(context);

        // get bitmap if already in cache, otherwise build it
        if (iconCache.containsKey(key))
            icon = iconCache.get(key);
        else
            icon = buildIcon(key, context);

        return icon;
    }

    public static Bitmap getBitmap(Station station, Context context) {
        Bitmap bitmap = null;
        String key = station.getDisplayCode(context);

        // get bitmap if already in cache, otherwise build it
        if (bitmapCache.containsKey(key))
            bitmap = bitmapCache.get(key);
        else {
            // building the icon also fills the bitmap cache
            buildIcon(key, context);
            // buildIcon always stores into both caches, so this lookup finds the bitmap it just
            // built.
            bitmap = bitmapCache.get(key);
        }

        return bitmap;
    }

    /**
     * Builds and color and symbol together in to a marker icon and saves it to the cache.
     * @param key Display code of the mark
     * @param context Calling context
     * @return A {@link BitmapDescriptor} marker icon.
     */
    private static BitmapDescriptor buildIcon(String key, Context context) {
        // parse the given display code
        String[] args = key.split(":");
        String color = args[0];
        // With more than one colon the symbol is dropped, since only exactly two parts keep it.
        String symbol = (args.length == 2 ? args[1] : "");

        LayerDrawable layers = null;
        Drawable colorGraphic = null;
        Drawable symbolGraphic = null;

        // determine the properties after the color
        switch (color) {
            // handle default colors
            case "OO":
                colorGraphic = ResourcesCompat.getDrawable(context.getResources(), R.drawable.mapmarker_color_blue, null);
                break;
            case "DD":
                colorGraphic = ResourcesCompat.getDrawable(context.getResources(), R.drawable.mapmarker_color_reddark, null);
                break;
            case "FF":
                colorGraphic = ResourcesCompat.getDrawable(context.getResources(), R.drawable.mapmarker_color_darkgreen, null);
                break;

            // handle all other possible values
            default:
                // With no matching case, or no matching condition or orientation, colorGraphic
                // stays null and becomes the first layer as it is.
                switch (AppSettings.getMapMarkerColor(context)) {
                    case Green:
                        colorGraphic = ResourcesCompat.getDrawable(context.getResources(), R.drawable.mapmarker_color_green, null);
                        // falls through: a matching condition still picks its own color
                    case Status:
                        if (color.equals(Condition.First_Observed.toString()))
                            colorGraphic = ResourcesCompat.getDrawable(context.getResources(), R.drawable.mapmarker_color_white, null);
                        else if (color.equals(Condition.Mounmented.toString()))
                            colorGraphic = ResourcesCompat.getDrawable(context.getResources(), R.drawable.mapmarker_color_white, null);
                        else if (color.equals(Condition.Good.toString()))
                            colorGraphic = ResourcesCompat.getDrawable(context.getResources(), R.drawable.mapmarker_color_green, null);
                        else if (color.equals(Condition.Poor.toString()))
                            colorGraphic = ResourcesCompat.getDrawable(context.getResources(), R.drawable.mapmarker_color_green, null);
                        else if (color.equals(Condition.Not_Found.toString()))
                            colorGraphic = ResourcesCompat.getDrawable(context.getResources(), R.drawable.mapmarker_color_red, null);
                        else if (color.equals(Condition.Other.toString()))
                            colorGraphic = ResourcesCompat.getDrawable(context.getResources(), R.drawable.mapmarker_color_yellow, null);
                        break;
                    case Order:
                        if (color.equals(Orientation.Both.toString()))
                            colorGraphic = ResourcesCompat.getDrawable(context.getResources(), R.drawable.mapmarker_color_yellow, null);
                        else if (color.equals(Orientation.Horiz.toString()))
                            colorGraphic = ResourcesCompat.getDrawable(context.getResources(), R.drawable.mapmarker_color_green, null);
                        else if (color.equals(Orientation.Vert.toString()))
                            colorGraphic = ResourcesCompat.getDrawable(context.getResources(), R.drawable.mapmarker_color_red, null);
                        else
                            colorGraphic = ResourcesCompat.getDrawable(context.getResources(), R.drawable.mapmarker_color_white, null);
                        break;
                }
        }

        // determine the symbol to place on top of the colored marker, if it exists
        if (symbol != null && !symbol.isEmpty()) {
            // A symbol is drawn only when the symbol setting is Order or Type and the value
            // matches; otherwise the icon has just the color layer.
            switch (AppSettings.getMapMarkerSymbol(context)) {
                case Order:
                    if (symbol.equals(Orientation.Both.toString()))
                        symbolGraphic = ResourcesCompat.getDrawable(context.getResources(), R.drawable.mapmarker_symbol_plus, null);
                    else if (symbol.equals(Orientation.Horiz.toString()))
                        symbolGraphic = ResourcesCompat.getDrawable(context.getResources(), R.drawable.mapmarker_symbol_minus, null);
                    else if (symbol.equals(Orientation.Vert.toString()))
                        symbolGraphic = ResourcesCompat.getDrawable(context.getResources(), R.drawable.mapmarker_symbol_pipe, null);
                    break;
                case Type:
                    if (symbol.equals(MarkType.Intersection.toString()))
                        symbolGraphic = ResourcesCompat.getDrawable(context.getResources(), R.drawable.mapmarker_symbol_int, null);
                    else if (symbol.equals(MarkType.SurveyMark.toString()))
                        symbolGraphic = ResourcesCompat.getDrawable(context.getResources(), R.drawable.mapmarker_symbol_disk, null);
                    break;
            }
        }

        // The layer array holds one entry without a symbol so LayerDrawable gets no null second
        // layer.
        Drawable[] layerDrawables = new Drawable[(symbolGraphic == null ? 1 : 2)];
        layerDrawables[0] = colorGraphic;
        if (symbolGraphic != null)
            layerDrawables[1] = symbolGraphic;

        // compose all drawables into an icon
        layers = new LayerDrawable(layerDrawables);

        // build the icon as a bitmap
        Bitmap bitmap = Bitmap.createBitmap(
                layers.getIntrinsicWidth(),
                layers.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The bitmap takes the intrinsic size of the combined layers; bounds must be set before
        // draw or nothing is rendered.
        layers.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        layers.draw(canvas);

        // build the icon
        BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(bitmap);

        // save the icon to cache
        bitmapCache.put(key, bitmap);
        iconCache.put(key, icon);

        return icon;
    }
}
