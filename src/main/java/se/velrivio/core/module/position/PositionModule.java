/*
 * Turns Android location updates into position messages for the server and into callbacks for
 * registered listeners, and tracks GPS state along the way. initialize reads the send interval and
 * the two flags, then subscribes to login events. A foreground LOGGED_IN starts a looper thread
 * that requests updates from both the network and GPS providers, and LOGGED_OUT or dispose removes
 * those updates and quits the looper. Each accepted location becomes a Position, is sent through
 * handlePosition and is then handed to the listeners. The provider and GPS callbacks keep
 * _gpsStatus current, and onLocationChanged reads it to decide whether to drop network locations.
 */
package se.velrivio.core.module.position;

import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import se.velrivio.core.Application;
import se.velrivio.core.ModuleBase;
import se.velrivio.core.communication.Communication;
import se.velrivio.core.communication.CommunicationBase;
import se.velrivio.core.communication.LoginStatus;
import se.velrivio.core.communication.LoginStatusDetails;
import se.velrivio.core.communication.MaxMessageSizeException;
import se.velrivio.core.communication.NotLoggedInException;
import se.velrivio.core.communication.RequestArgs;
import se.velrivio.core.communication.SendPriority;
import se.velrivio.core.communication.TypeReference;
import se.velrivio.core.log.LogItem;
import se.velrivio.core.log.LogLevel;

/**
 * Position Module. Communicates Position Data to the current server that the application is
 * communicating with.
 * <p/>
 * Positions retrieved from NETWORK are discarded while the GPS has a fix.
 */
public class PositionModule extends ModuleBase implements IPositionHandler,
        IPositionModuleExtender, LocationListener, GpsStatus.Listener,
        CommunicationBase.OnLoginStatusListener {
    /**
     * A fix counts only when at least this many satellites report usedInFix. For example, 3 used
     * gives OnWithFix and 2 gives On.
     */
    private static final int MIN_NUMBER_OF_SATELLITES_FOR_GPS_FIX = 3;
    private static final int MILLISECONDS_IN_SECOND = 1000;
    private static final int MIN_DISTANCE_IN_METERS_BETWEEN_PREVIOUS_AND_CURRENT_GPS_POSITION_TO_STORE_CURRENT = 0;
    /**
     * Guarded by its own monitor because adding, removing and notifying can run on different
     * threads. Notification iterates over a copy.
     */
    private final List<IPositionHandler.PositionChangedListener> _positionChangedListeners = new ArrayList<IPositionHandler.PositionChangedListener>();
    /**
     * Minimum time between updates passed to both providers. It is set only in initialize, so
     * initialize must run before initializePositionRetriever for the setting to take effect.
     */
    private int _autoSendIntervalInMilliseconds;
    private boolean _autoSendPosition;
    /**
     * Starts as null and stays null until a provider, status or GPS callback assigns it, or until
     * dispose or logout runs with GPS disabled. getGpsStatus returns it unchanged.
     */
    private GPSStatus _gpsStatus;
    /**
     * Selects the send priority in handlePosition: WHEN_POSSIBLE when true, IF_POSSIBLE when
     * false.
     */
    private boolean _queuePositionData;
    /**
     * Looper of the thread that receives location callbacks. It is volatile because that thread
     * sets it, while the login callback and dispose read and clear it from other threads.
     */
    private volatile Looper _positionLooper;

    @Override
    public void initialize() throws Exception {
        // Location updates do not start here; they start only after a later foreground login event
        // reaches onLoginStatus.
        Application.getInstance().getCommunication().addOnLoginStatusListener(this);

        // The setting is in seconds with a default of 20, so 20 * 1000 gives 20000 ms as the
        // minimum update time for both providers.
        int autoSendIntervalInSeconds = Application.getInstance().getSettings().read(getName(),
                "AutoSendInterval", 20, true);
        _autoSendIntervalInMilliseconds = autoSendIntervalInSeconds * MILLISECONDS_IN_SECOND;

        _autoSendPosition = Application.getInstance().getSettings().read(getName(),
                "AutoSendPosition", true, true);
        _queuePositionData = Application.getInstance().getSettings().read(getName(),
                "QueuePositionData", false, true);

        setInitialized(true);
    }

    @Override
    public void dispose() {
        LocationManager locationManager = (LocationManager) Application.getInstance().getContext()
                .getSystemService(Context.LOCATION_SERVICE);
        // Updates are always removed. If the GPS provider is not enabled, the status is also set
        // Off and an error logged.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            locationManager.removeUpdates(this);
        } else {
            _gpsStatus = GPSStatus.Off;
            locationManager.removeUpdates(this);
            Application.getInstance().getLog().write(new LogItem(getClass().getSimpleName(),
                    LogLevel.ERROR, "", "dispose", "PositionModule GPS listener not disposed, the GPS provide is not enabled", ""));
        }
        Application.getInstance().getCommunication().removeOnLoginStatusListener(this);
        // Ends the looper thread's loop, so that thread finishes and delivers no further location
        // callbacks.
        quitPositionLooper();

        setInitialized(false);
    }

    /**
     * Initializes the position retriever.
     */
    @Override
    public void initializePositionRetriever() {
        LocationManager locationManager = (LocationManager) Application.getInstance().getContext()
                .getSystemService(Context.LOCATION_SERVICE);
        // These overloads deliver callbacks on the calling thread's looper, so this must run on a
        // thread that has prepared one, as the thread in onLoginStatus does. A minimum distance of
        // 0 means only time limits how often updates arrive.
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                _autoSendIntervalInMilliseconds, 0, this);
        // Both providers feed the same onLocationChanged, which drops network results while GPS
        // has a fix.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                _autoSendIntervalInMilliseconds, 0, this);
    }

    @Override
    public void handlePosition(IPosition position) {

        // When AutoSendPosition is false, nothing is converted or sent, but onLocationChanged
        // still notifies listeners afterwards.
        if (_autoSendPosition) {
            Communication com = (Communication) Application.getInstance().getCommunication();

            try {
                // Copies the internal position into the server entity field by field, since only
                // the entity goes into the message.
                se.velrivio.directoryservices.entity.Position dsPosition = new se.velrivio.directoryservices.entity.Position();
                dsPosition.setLatitude(position.getLatitude());
                dsPosition.setLongitude(position.getLongitude());
                dsPosition.setAltitude(position.getAltitude());
                dsPosition.setHeading(position.getHeading());
                dsPosition.setSpeed(position.getSpeed());
                dsPosition.setQuality(position.getQuality());
                dsPosition.setCreationDateUtc(position.getCreationDateUtc());
                dsPosition.setDateTimeUtc(position.getDateTimeUtc());
                // The server field is a short, and minute offsets such as 120 or -300 fit in it
                // without loss.
                dsPosition.setDateTimeOffset((short) position.getDateTimeOffset());
                dsPosition.setIsValid(position.isIsValid());

                PositionInformation positionInformation = new PositionInformation();
                positionInformation.Position = dsPosition;
                RequestArgs args =
                        new RequestArgs(new TypeReference<PositionInformation>() {
                        });
                if (_queuePositionData) {
                    com.send(positionInformation, args, SendPriority.WHEN_POSSIBLE);
                } else {
                    com.send(positionInformation, args, SendPriority.IF_POSSIBLE);
                }
            } catch (NotLoggedInException e) {
                // Every failure is logged and swallowed, so a failed send never stops
                // onLocationChanged from notifying listeners.
                Application.getInstance().getLog().write(
                        new LogItem(getClass().getSimpleName(), LogLevel.ERROR, "", "handlePosition",
                                "Problem occured in handling position - User not logged in.", e.toString()));
            } catch (MaxMessageSizeException e) {
                Application.getInstance().getLog().write(
                        new LogItem(getClass().getSimpleName(), LogLevel.ERROR, "", "handlePosition",
                                "Problem occured in handling position - Cannot send to server because message reached maximum size.",
                                e.toString()));
            } catch (Exception e) {
                Application.getInstance().getLog().write(
                        new LogItem(getClass().getSimpleName(), LogLevel.ERROR, "", "handlePosition",
                                "Problem occured in handling position.", e.toString()));
            }
        }
    }

    @Override
    public void addPositionChangedListener(IPositionHandler.PositionChangedListener listener) {
        synchronized (_positionChangedListeners) {
            _positionChangedListeners.add(listener);
        }
    }

    @Override
    public void removePositionChangedListener(
            IPositionHandler.PositionChangedListener listener) {
        synchronized (_positionChangedListeners) {
            _positionChangedListeners.remove(listener);
        }
    }

    private void notifyPositionChangedListener(IPosition position) {
        List<IPositionHandler.PositionChangedListener> listeners;
        synchronized (_positionChangedListeners) {
            // Copying under the lock lets a listener add or remove listeners during its callback
            // without a concurrent modification. It also means no listener runs while the lock is
            // held.
            listeners = new ArrayList<IPositionHandler.PositionChangedListener>(_positionChangedListeners);
        }
        for (IPositionHandler.PositionChangedListener listener : listeners) {
            // A listener that throws is logged, and the remaining listeners still receive the
            // position.
            try {
                listener.onPositionChanged(position);
            } catch (Exception e) {
                Application.getInstance().getLog().write(
                        new LogItem(getClass().getSimpleName(), LogLevel.ERROR, "",
                                "notifyPositionChangedListener",
                                "Problem occured in PositionChangedListener", e.toString()));
            }
        }
    }

    @Override
    public GPSStatus getGpsStatus() {
        return _gpsStatus;
    }

    @Override
    public void onLocationChanged(Location location) {
        // The location is skipped only when it comes from the network provider while GPS has a
        // fix. GPS locations always pass, and so do network ones when the status is Off, On or
        // still null.
        if (!(location.getProvider().equals(LocationManager.NETWORK_PROVIDER) && _gpsStatus == GPSStatus.OnWithFix)) {
            IPosition position = new Position();
            position.setLatitude(location.getLatitude());
            position.setLongitude(location.getLongitude());
            position.setAltitude((int) location.getAltitude());
            position.setHeading((int) location.getBearing());
            // Android reports speed in metres per second; it is stored as km/h, so 10 m/s becomes
            // 36.
            position.setSpeed(convertMeterPerSecondToKilometerPerHour(location.getSpeed()));
            position.setQuality(se.velrivio.directoryservices.entity.Position.PositionQuality.XYZD);
            // Both timestamps record the moment of handling, not the time carried by the Location.
            position.setCreationDateUtc(new Date());
            position.setDateTimeUtc(new Date());
            // The getter recomputes the device's current UTC offset, so this line stores that
            // freshly computed value.
            position.setDateTimeOffset(position.getDateTimeOffset());
            position.setIsValid(true);

            // Sending comes before notification, so listeners get the position only after it has
            // been queued or a send has been attempted.
            handlePosition(position);

            notifyPositionChangedListener(position);
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        if (LocationManager.GPS_PROVIDER.equals(provider)) {
            // Only the GPS provider turns the status Off; disabling the network provider leaves it
            // unchanged.
            _gpsStatus = GPSStatus.Off;
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        // Any provider being enabled, the network one included, sets the status to On.
        _gpsStatus = GPSStatus.On;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        switch (status) {
            case LocationProvider.OUT_OF_SERVICE:
                // Both unavailable states keep the status On rather than Off, which clears any
                // earlier fix.
                _gpsStatus = GPSStatus.On;
                break;
            case LocationProvider.TEMPORARILY_UNAVAILABLE:
                _gpsStatus = GPSStatus.On;
                break;
            case LocationProvider.AVAILABLE:
                LocationManager locationManager = (LocationManager) Application.getInstance()
                        .getContext().getSystemService(Context.LOCATION_SERVICE);
                // Takes a fresh GpsStatus snapshot; passing null makes the manager allocate a new
                // one.
                GpsStatus gpsStatus = locationManager.getGpsStatus(null);
                // Fix means at least three satellites are used in the fix, the same rule as
                // onGpsStatusChanged.
                if (countSatellitesInFix(gpsStatus) >= MIN_NUMBER_OF_SATELLITES_FOR_GPS_FIX) {
                    _gpsStatus = GPSStatus.OnWithFix;
                } else {
                    _gpsStatus = GPSStatus.On;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onGpsStatusChanged(int event) {
        LocationManager locationManager = (LocationManager) Application.getInstance().getContext()
                .getSystemService(Context.LOCATION_SERVICE);
        GpsStatus gpsStatus;
        switch (event) {
            case GpsStatus.GPS_EVENT_STARTED:
                // Started and stopped map straight to On and Off. The first-fix and satellite
                // events choose between On and OnWithFix by counting satellites.
                _gpsStatus = GPSStatus.On;
                break;
            case GpsStatus.GPS_EVENT_STOPPED:
                _gpsStatus = GPSStatus.Off;
                break;
            case GpsStatus.GPS_EVENT_FIRST_FIX:
                gpsStatus = locationManager.getGpsStatus(null);
                if (MIN_NUMBER_OF_SATELLITES_FOR_GPS_FIX <= countSatellitesInFix(gpsStatus)) {
                    _gpsStatus = GPSStatus.OnWithFix;
                } else {
                    _gpsStatus = GPSStatus.On;
                }
                break;
            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                gpsStatus = locationManager.getGpsStatus(null);
                if (MIN_NUMBER_OF_SATELLITES_FOR_GPS_FIX <= countSatellitesInFix(gpsStatus)) {
                    _gpsStatus = GPSStatus.OnWithFix;
                } else {
                    _gpsStatus = GPSStatus.On;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onLoginStatus(LoginStatusDetails status) {

        try {
            // Background logins do not start location updates. Each foreground LOGGED_IN starts a
            // new looper thread and quits the previous one.
            if (status.getStatus() == LoginStatus.LOGGED_IN && !status.isBackground()) {
                quitPositionLooper();
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Looper.prepare must come before initializePositionRetriever, so that the
                        // location requests bind to this thread's looper.
                        Looper.prepare();
                        _positionLooper = Looper.myLooper();
                        try {
                            // Logged in, so start listening for location updates on this looper thread
                            initializePositionRetriever();
                        } catch (Exception e) {
                            Application.getInstance().getLog().write(
                                    new LogItem(getClass().getSimpleName(), LogLevel.ERROR, "",
                                            "onLoginStatus",
                                            "There was a problem initializing the GPS location listener.",
                                            e.toString()));
                        }
                        // Blocks here, dispatching location callbacks, until quitPositionLooper
                        // quits this looper.
                        Looper.loop();
                    }
                });
                thread.start();
            } else if (status.getStatus() == LoginStatus.LOGGED_OUT) {
                LocationManager locationManager = (LocationManager) Application.getInstance()
                        .getContext().getSystemService(Context.LOCATION_SERVICE);
                // The same rule as dispose: updates are always removed, and the status is set Off
                // if the GPS provider is not enabled.
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    locationManager.removeUpdates(this);
                } else {
                    _gpsStatus = GPSStatus.Off;
                    locationManager.removeUpdates(this);
                    Application.getInstance().getLog().write(new LogItem(getClass().getSimpleName(),
                            LogLevel.ERROR, "", "onLoginStatus", "PositionModule GPS listener not disposed when logout, the GPS provide is not enabled", ""));
                }
                // Stops the looper thread once its updates have been removed.
                quitPositionLooper();

                Application.getInstance().getLog().write(
                        new LogItem(getClass().getSimpleName(), LogLevel.WARNING, "",
                                "onLoginStatus", "Server sent a logout.", ""));
            }
        } catch (Exception e) {
            // Covers failures to create or start the thread and any failure during logout
            // handling; none is passed back to the communication layer.
            Application.getInstance().getLog().write(
                    new LogItem(getClass().getSimpleName(), LogLevel.ERROR, "", "onLoginStatus",
                            "Cannot start the thread for initializing the GPS location listener",
                            e.toString()));
        }
    }

    private static int countSatellitesInFix(GpsStatus gpsStatus) {
        int count = 0;
        // Counts only satellites flagged usedInFix, not every visible one. For example, 8 visible
        // with 4 used returns 4.
        for (GpsSatellite satellite : gpsStatus.getSatellites()) {
            if (satellite.usedInFix()) {
                count++;
            }
        }
        return count;
    }

    private void quitPositionLooper() {
        Looper looper = _positionLooper;
        // The looper is read once into a local and the field cleared before quitting, so a second
        // call finds null and does nothing.
        _positionLooper = null;
        if (looper != null) {
            looper.quit();
        }
    }

    /**
     * Used for converting meters per second to kilometers per hour.
     *
     * @param meterPerSecond meters per second
     */
    private float convertMeterPerSecondToKilometerPerHour(float meterPerSecond) {
        // Multiplies by 3.6 because 1 m/s is 3600 m, or 3.6 km, per hour. The product is computed
        // as a double and then narrowed to float.
        float KilometerPerHour = (float) ((meterPerSecond) * 3.6);
        return KilometerPerHour;
    }
}
