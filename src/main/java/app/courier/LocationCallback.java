/*
 * Takes latitude, longitude and accuracy as boxed numbers, stores them on the activity as a
 * three-element double array, then has the activity send the location.
 */
package app.courier;

import ir.bidarfood.app.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Lambda;

public final class LocationCallback extends Lambda implements Function3 {
    public final MainActivity activity;

    public LocationCallback(MainActivity mainActivity) {
        super(3);
        this.activity = mainActivity;
    }

    @Override
    public final Object invoke(Object latitude, Object longitude, Object accuracy) {
        // Accuracy is read through floatValue before widening, so it keeps only float precision.
        double[] location = {((Number) latitude).doubleValue(), ((Number) longitude).doubleValue(), ((Number) accuracy).floatValue()};
        MainActivity mainActivity = this.activity;
        mainActivity.lastLocation = location;
        MainActivity.sendLocation(mainActivity);
        return Unit.INSTANCE;
    }
}
