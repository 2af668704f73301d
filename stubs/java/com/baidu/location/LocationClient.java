// Stand-in for the Baidu location SDK: the location client. The fix is Android's own last known
// location (GPS, network and passive providers, the newest of them), delivered on the main thread
// after start() and again every scan span until stop().
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

    private Context context;
    private LocationClientOption locationClientOption = new LocationClientOption();
    private List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private Handler handler = new Handler(Looper.getMainLooper());
    private boolean started = false;

    private Runnable scan = new Runnable() {
        @Override
        public void run() {
            deliverLocation();
        }
    };

    public LocationClient(Context context) {
        Context applicationContext = context.getApplicationContext();
        this.context = applicationContext != null ? applicationContext : context;
    }

    public void setLocOption(LocationClientOption locationClientOption) {
        this.locationClientOption = locationClientOption;
    }

    public void registerLocationListener(BDLocationListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void start() {
        if (!started) {
            started = true;
            handler.post(scan);
        }
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(scan);
    }

    private void deliverLocation() {
        if (!started) {
            return;
        }
        BDLocation bdLocation = readLocation();
        // A listener may stop the client, or register another one, while being called.
        for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
            listener.onReceiveLocation(bdLocation);
        }
        if (started && locationClientOption.scanSpan > 0) {
            handler.removeCallbacks(scan);
            handler.postDelayed(scan, locationClientOption.scanSpan);
        }
    }

    private BDLocation readLocation() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        if (locationManager != null) {
            String[] providers = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER};
            for (String provider : providers) {
                if (provider.equals(LocationManager.GPS_PROVIDER) && !locationClientOption.openGps) {
                    continue;
                }
                try {
                    Location location = locationManager.getLastKnownLocation(provider);
                    if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                        newest = location;
                    }
                } catch (SecurityException e) {
                    // No location permission granted: no fix from this provider.
                } catch (IllegalArgumentException e) {
                    // The device has no such provider.
                }
            }
        }
        if (newest == null) {
            return new BDLocation(BDLocation.TypeServerError, 0d, 0d);
        }
        return new BDLocation(BDLocation.TypeLastKnownLocation, newest.getLatitude(), newest.getLongitude());
    }
}
