/*
 * Obtains a one-off device location on a background HandlerThread and stores it as a GeoRecord.
 * requestLocation looks up the LocationManager, starts a LocationThread, binds a Handler to its
 * looper and posts MSG_FIND_USER_INFO; handling that message chooses providers and registers the
 * shared locationListener on that thread. The listener collects fixes and, once three have
 * arrived, saves the most recent one whose latitude and longitude are both nonzero, unregisters
 * itself and quits the thread. The locationManager field is shared by the outer class and every
 * thread it starts, and is reassigned on each requestLocation call.
 */
package com.valtarel.sdk.api;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.content.ContextCompat;

import com.valtarel.sdk.model.GeoRecord;
import com.valtarel.sdk.model.LatLng;
import com.valtarel.sdk.util2.AppInfoUtil;
import com.valtarel.sdk.util2.DateUtils;
import com.valtarel.sdk.util2.Logger;

import java.util.ArrayList;

public class LocationHelper {

    /**
     * Assigned by requestLocation and, if still null, by buildLocationMessage; selectProvider
     * dereferences it without a check, so it must be set before that runs.
     */
    private LocationManager locationManager = null;
    private Context context;

    public LocationHelper(Context context) {
        this.context = context;
    }

    /**
     * Returns a provider name only when GPS is enabled and at least one location permission is
     * granted, otherwise null. The coarse check comes first, so when both permissions are granted
     * the coarse criteria are used; getBestProvider with enabledOnly true can still return null.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private String selectProvider() {
        String provider = null;
        Criteria criteria;

        boolean isGPSEnable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        int isPermissionFineLocation = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        int isPermissionCoarseLocation = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);

        if (isGPSEnable && isPermissionCoarseLocation == PackageManager.PERMISSION_GRANTED) {
            criteria = buildCriteria(Criteria.ACCURACY_COARSE);
            provider = locationManager.getBestProvider(criteria, true);
        } else if (isGPSEnable && isPermissionFineLocation == PackageManager.PERMISSION_GRANTED) {
            criteria = buildCriteria(Criteria.ACCURACY_FINE);
            provider = locationManager.getBestProvider(criteria, true);
        }

        return provider;
    }

    /**
     * Asks for the given accuracy with high power allowed, speed required and cost allowed, while
     * altitude and bearing are not needed; selectProvider feeds these to getBestProvider.
     */
    public Criteria buildCriteria(int accuracy) {
        Criteria criteria = new Criteria();
        criteria.setAccuracy(accuracy);
        criteria.setPowerRequirement(Criteria.POWER_HIGH);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setSpeedRequired(true);
        criteria.setCostAllowed(true);
        return criteria;
    }

    /**
     * Each call starts a new thread, which quits once its fix is saved or when it can register no
     * provider.
     */
    public void requestLocation() {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        LocationThread thread = new LocationThread("GetLocation:" + "request");
        // The thread starts itself in its constructor, so its looper exists here; initHandler must
        // run before requestLocation, which posts to the handler it creates.
        thread.initHandler();
        thread.requestLocation();
    }

    /**
     * The listener is registered from handleMessage on this thread, so its callbacks and all
     * message handling run on this thread's looper.
     */
    private class LocationThread extends HandlerThread implements Handler.Callback {
        private String providerName = null;
        /**
         * Every fix received so far; it only grows, and the save step scans it from the newest
         * entry back.
         */
        private ArrayList<LatLng> locations = new ArrayList<LatLng>();

        private final LocationListener locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                Logger.logWarn("onLocationChanged");

                GeoRecord geoRecord = new GeoRecord();
                locations.add(new LatLng(location.getLatitude(), location.getLongitude()));

                // With fixes (0,0), (37.5,127.0), (0,0), the third fix triggers the scan, which
                // skips the last (0,0) and saves 37.5,127.0; if every fix has a zero coordinate
                // the record keeps the latitude and longitude GeoRecord started with.
                if (locations.size() >= 3) {
                    for (int i = locations.size() - 1; i >= 0; i--) {
                        if (locations.get(i).getLatitude() != 0 && locations.get(i).getLongitude() != 0) {
                            geoRecord.latitude = locations.get(i).getLatitude();
                            geoRecord.longitude = locations.get(i).getLongitude();
                            break;
                        }
                    }

                    geoRecord.createdAt = DateUtils.currentDateTime();

                    AppInfoUtil.getLocationAddress(context, geoRecord.latitude, geoRecord.longitude);

                    geoRecord.save(context);
                    // Unregistering first stops further callbacks to this listener; quit then ends
                    // the looper so the thread can finish.
                    if (locationManager != null) {
                        locationManager.removeUpdates(locationListener);
                    }
                    quit();
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                Logger.logWarn("onStatusChanged");
            }

            @Override
            public void onProviderEnabled(String provider) {
                Logger.logWarn("onProviderEnabled");
            }

            @Override
            public void onProviderDisabled(String provider) {
                Logger.logWarn("onProviderDisabled");
            }
        };
        private Handler handler;

        public LocationThread(String name) {
            super(name);
            start();
        }

        /**
         * Only MSG_FIND_USER_INFO starts work; a message marked MSG_OUT_OF_DATE is never re-sent
         * by handleMessage.
         */
        private final static int MSG_FIND_USER_INFO = 0;
        private final static int MSG_NOT_AVAILABLE = -1;
        private final static int MSG_OUT_OF_DATE = 4;
        /**
         * Both are zero, so updates are requested with no minimum interval or distance between
         * fixes.
         */
        private static final long LOCATION_REQUEST_GAP_TIME = 0 * 1 * 1000;
        private static final float LOCATION_CALL_DISTANCE = 0;

        /**
         * Registers the listener and returns a message marked MSG_OUT_OF_DATE. On Lollipop and
         * newer it goes on only when both the GPS and network providers are enabled, else it quits
         * the thread; below Lollipop providerName stays null and only the network provider is
         * registered, if enabled.
         */
        private Message buildLocationMessage() {
            Message msg = new Message();
            msg.what = MSG_OUT_OF_DATE;
            if (null == locationManager) {
                locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                final boolean isGPSEnable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                final boolean isNetWorkEnable = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                if(isGPSEnable && isNetWorkEnable){
                    providerName = selectProvider();
                } else {
                    quit();
                    return msg;
                }

            }
            try {

                // Both registrations can apply, so fixes from the chosen provider and from the
                // network provider land in the same list.
                if (providerName != null) {
                    locationManager.requestLocationUpdates(providerName, LOCATION_REQUEST_GAP_TIME, LOCATION_CALL_DISTANCE, locationListener);
                }
                if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, LOCATION_REQUEST_GAP_TIME, LOCATION_CALL_DISTANCE, locationListener);
                }

            } catch (Exception e) {
                // A missing permission at registration surfaces as an exception here and is only
                // logged; the thread is not quit in that case.
                e.printStackTrace();
            }
            return msg;
        }

        public void requestLocation() {
            Message msg = handler.obtainMessage(MSG_FIND_USER_INFO);
            msg.sendToTarget();
        }

        /**
         * For MSG_FIND_USER_INFO the returned message is MSG_OUT_OF_DATE, and the default branch
         * sets that code too, so neither case re-sends anything. Returning false lets the
         * Handler's own handleMessage run as well.
         */
        @Override
        public boolean handleMessage(Message msg) {
            Message outMessage = new Message();
            switch (msg.what) {
                case MSG_FIND_USER_INFO:
                    outMessage = buildLocationMessage();
                    break;
                case MSG_NOT_AVAILABLE:
                    Logger.logError("MSG_NOT_AVAILABLE");
                    break;
                default:
                    if (null != outMessage.obj) {
                        Logger.logError(outMessage.obj.toString());
                    }
                    outMessage.what = MSG_OUT_OF_DATE;
            }
            if (outMessage.what != MSG_OUT_OF_DATE && outMessage != null && outMessage.what != MSG_NOT_AVAILABLE) {
                handler.sendMessage(outMessage);
            }
            return false;
        }

        public void initHandler() {
            // getLooper waits until the started thread has prepared its looper, so the handler is
            // bound to this thread and uses this object as its callback.
            handler = new Handler(getLooper(), this);
        }
    }
}
