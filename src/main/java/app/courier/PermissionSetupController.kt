/*
 * Drives the location overlay and the chain of prompts that comes before a location fix, then
 * reports the first fix to host as latitude, longitude and accuracy. The location button asks for
 * location permission if needed and then calls requestLocation. When location is on,
 * requestLocation runs the extra permission request, the battery note and the full-screen note,
 * and finishes in startLocationUpdates; when it is off, the location settings are checked first.
 * pendingCallback carries that final step across the permission launcher's round trip, and prefs
 * flags make the battery and full-screen dialogs one-time. startLocationUpdates asks the fused
 * provider for a current fix and falls back to cached or direct LocationManager fixes, with
 * locationReceived letting only the first fix through.
 */
package app.courier

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.gms.location.CurrentLocationRequest
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.Priority
import ir.bidarfood.app.R

/**
 * Walks the user through the extra permissions, the battery and full-screen
 * intent prompts, and the location setup shown on the overlay.
 */
class PermissionSetupController(
    val activity: AppCompatActivity,
    val host: (Double, Double, Float) -> Unit,
) {
    /**
     * Set when the system location settings screen is opened, and cleared again if it could not be
     * started.
     */
    var settingsLaunched = false
    /**
     * Once true, onLocationFound ignores later fixes and startLocationUpdates only hides the
     * overlay.
     */
    var locationReceived = false
    var pendingSettings = false
    /**
     * Holds the callback given to requestExtraPermissions until checkBatteryExemption consumes it
     * after the permission dialog returns.
     */
    var pendingCallback: (() -> Unit)? = null

    @JvmField
    val prefs: SharedPreferences = activity.getSharedPreferences("bf", Context.MODE_PRIVATE)
    @JvmField
    val overlay: View = activity.findViewById(R.id.overlay)
    val statusText: TextView = activity.findViewById(R.id.status)

    /** When set, missing extra permissions are asked for again on every call. */
    @JvmField
    val forceAsk = true

    /** Whether the required setup includes location. */
    val useLocation = true

    /**
     * The launchers are property initialisers, so they register during construction; the activity
     * result API requires registration before the activity is started.
     */
    val locationPermissionLauncher: ActivityResultLauncher<Array<String>> =
        activity.registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            // Continues only if fine or coarse location was granted; a full denial leaves the
            // overlay as it is.
            if (hasLocationPermission()) requestLocation()
        }

    val settingsResolutionLauncher: ActivityResultLauncher<IntentSenderRequest> =
        activity.registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) {
            startLocationUpdates()
        }

    val permissionLauncher: ActivityResultLauncher<Array<String>> =
        activity.registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            // Runs whatever the user answered, so denied extras never stop the chain.
            checkBatteryExemption()
        }

    init {
        val secondaryButton: View = activity.findViewById(R.id.btn_later)
        activity.findViewById<View>(R.id.btn_location).setOnClickListener {
            if (hasLocationPermission()) {
                requestLocation()
            } else {
                locationPermissionLauncher.launch(
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                )
            }
        }
        // Hidden from the start; if it is made visible, a tap only hides the overlay.
        secondaryButton.visibility = View.GONE
        secondaryButton.setOnClickListener { hideOverlay() }
    }

    fun checkBatteryExemption() {
        // Taken and cleared first, so a later call cannot run the same callback twice; with
        // nothing pending it is a no-op.
        val callback = pendingCallback ?: {}
        pendingCallback = null
        if (Build.VERSION.SDK_INT < 23) return callback()
        val pm = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
        val exempt = pm.isIgnoringBatteryOptimizations(activity.packageName)

        // The battery dialog appears at most once per install, because the flag is saved before
        // the dialog is shown.
        if (exempt || prefs.getBoolean("battery_asked", false)) return checkFullScreenIntent(callback)

        prefs.edit().putBoolean("battery_asked", true).apply()
        AlertDialog.Builder(activity)
            .setTitle(R.string.dlg_battery_title)
            .setMessage(R.string.dlg_battery_body)
            .setCancelable(false)
            .setPositiveButton(R.string.dlg_got_it) { _: DialogInterface?, _: Int -> checkFullScreenIntent(callback) }
            .show()
    }

    /**
     * For example, on API 33 with the microphone granted but notifications not, missing holds only
     * POST_NOTIFICATIONS and that alone is requested.
     */
    fun requestExtraPermissions(callback: () -> Unit) {
        pendingCallback = callback
        val missing = ArrayList<String>()
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
            missing += Manifest.permission.RECORD_AUDIO
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) missing += Manifest.permission.POST_NOTIFICATIONS

        // An empty list skips the dialog and goes straight on to the battery check.
        if (missing.isEmpty() || (prefs.getBoolean("extras_asked", false) && !forceAsk)) {
            checkBatteryExemption()
            return
        }

        prefs.edit().putBoolean("extras_asked", true).apply()
        permissionLauncher.launch(missing.toTypedArray())
    }

    /**
     * The dialog is only a notice; the callback runs when the user taps the button, whether or not
     * the permission was granted.
     */
    fun checkFullScreenIntent(callback: () -> Unit) {
        // Android 14+: full-screen intents need the user's permission; asked once.
        if (Build.VERSION.SDK_INT >= 34) {
            val nm = ServiceLocator.notificationManager(activity) as NotificationManager
            if (!nm.canUseFullScreenIntent() && !prefs.getBoolean("fsi_asked", false)) {
                prefs.edit().putBoolean("fsi_asked", true).apply()
                AlertDialog.Builder(activity)
                    .setTitle(R.string.dlg_fullscreen_title)
                    .setMessage(R.string.dlg_fullscreen_body)
                    .setCancelable(false)
                    .setPositiveButton(R.string.dlg_got_it) { _: DialogInterface?, _: Int -> callback() }
                    .show()
                return
            }
        }
        callback()
    }

    fun onLocationFound(location: Location) {
        if (locationReceived) return
        locationReceived = true
        hideOverlay()
        host(location.latitude, location.longitude, location.accuracy)
    }

    /**
     * When location is on, the extra permission chain runs first; when it is off, a successful
     * settings check starts updates directly, skipping that chain.
     */
    fun requestLocation() {
        if (isLocationEnabled()) {
            requestExtraPermissions { startLocationUpdates() }
            return
        }

        // High accuracy with a 10000 ms interval; the request is used only to tell the settings
        // check what is needed.
        val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 10000L).build()

        val settingsRequest = LocationSettingsRequest.Builder()
            .addLocationRequest(request)
            .setAlwaysShow(true)
            .build()

        // Any exception thrown while issuing the check sends the user to the system settings
        // screen instead.
        try {
            LocationServices.getSettingsClient(activity)
                .checkLocationSettings(settingsRequest)
                .addOnSuccessListener { startLocationUpdates() }
                .addOnFailureListener { openLocationSettings() }
        } catch (e: Exception) {
            openLocationSettings()
        }
    }

    fun isLocationEnabled(): Boolean {
        val lm = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // From API 28 there is one master switch; before that, location counts as on if either the
        // network or the GPS provider is enabled.
        return if (Build.VERSION.SDK_INT >= 28) lm.isLocationEnabled
        else lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

    fun hasLocationPermission(): Boolean =
        ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    fun hideOverlay() {
        // Returns early when the overlay is not visible, so repeated calls don't restart the fade.
        if (overlay.visibility != View.VISIBLE) return
        // GONE is applied only after the 200 ms fade ends, so the overlay fades out before it
        // leaves the layout.
        overlay.animate().alpha(0f).setDuration(200).withEndAction { overlay.visibility = View.GONE }.start()
    }

    fun startLocationUpdates() {
        if (!hasLocationPermission() || locationReceived) {
            hideOverlay(); return
        }

        if (overlay.visibility == View.VISIBLE)
            statusText.setText(R.string.loc_fetching)

        val handler = Handler(Looper.getMainLooper())
        // The 2.5 s fallback fires even if the fused request succeeds; the locationReceived guard
        // lets only the first fix reach host.
        handler.postDelayed({
            useLastKnownLocation()
        }, 2500)

        try {
            val client = LocationServices.getFusedLocationProviderClient(activity)
            val request = CurrentLocationRequest.Builder()
                .setPriority(Priority.PRIORITY_HIGH_ACCURACY)
                .setMaxUpdateAgeMillis(10000L)
                .build()

            client.getCurrentLocation(request, null)
                .addOnSuccessListener { location: Location? -> if (location != null) onLocationFound(location) }
                .addOnFailureListener { useLastKnownLocation() }
        } catch (e: Exception) {
            useLastKnownLocation()
        }
    }

    fun useLastKnownLocation() {
        val lm = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        try {
            val candidates = arrayOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
                .mapNotNull { provider -> try { lm.getLastKnownLocation(provider) } catch (e: Exception) { null } }
                .filter { System.currentTimeMillis() - it.time < 600000 }

            // The smallest accuracy radius is the most precise fix; GPS at 8 m beats network at 40
            // m.
            val best = candidates.minByOrNull { it.accuracy }
            if (best != null) {
                onLocationFound(best)
            } else {
                // No recent cached fix: ask the provider directly.
                val provider = if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                    LocationManager.NETWORK_PROVIDER else LocationManager.GPS_PROVIDER
                val temp = object : LocationListener {
                    override fun onLocationChanged(loc: Location) {
                        // A one-shot listener: it detaches itself on the first fix before passing
                        // it on.
                        lm.removeUpdates(this)
                        onLocationFound(loc)
                    }
                    @Suppress("OVERRIDE_DEPRECATION") override fun onStatusChanged(p: String?, s: Int, e: android.os.Bundle?) {}
                }
                // Zero minimum time and distance, with callbacks delivered on the main looper.
                lm.requestLocationUpdates(provider, 0, 0f, temp, Looper.getMainLooper())
                // Don't leave a listener attached forever if nothing ever comes.
                Handler(Looper.getMainLooper()).postDelayed({ lm.removeUpdates(temp) }, 20000)
            }
        } catch (e: Exception) { /* Give up silently. */ }
    }

    fun openLocationSettings() {
        settingsLaunched = true
        Toast.makeText(activity, R.string.loc_turn_on, Toast.LENGTH_LONG).show()
        try {
            activity.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
        } catch (e: Exception) {
            // If no activity handles the settings intent, both flags are reset and the overlay is
            // hidden.
            settingsLaunched = false
            pendingSettings = false
            hideOverlay()
        }
    }

    /**
     * While useLocation is true, both the permission and the location switch are required; the
     * notification branch applies only when it is false.
     */
    fun hasRequiredPermissions(): Boolean =
        if (useLocation) hasLocationPermission() && isLocationEnabled()
        else Build.VERSION.SDK_INT < 33 ||
            ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

    fun showOverlay() {
        // Set even when the overlay is already visible, replacing any fetching message.
        statusText.setText(R.string.loc_required)
        if (overlay.visibility == View.VISIBLE) return
        // Starts from transparent so the 250 ms fade runs, which also resets the zero alpha left
        // by hideOverlay.
        overlay.alpha = 0f
        overlay.visibility = View.VISIBLE
        overlay.animate().alpha(1f).setDuration(250).start()
    }
}
