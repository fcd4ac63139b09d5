package com.quatera.pokey;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;

import com.quatera.pokey.configuration.BaseUrl;
import com.quatera.pokey.configuration.Region;
import com.quatera.pokey.configuration.Settings;
import com.quatera.pokey.configuration.Signature;
import com.quatera.pokey.discover.ConnectionChecker;
import com.quatera.pokey.localhttpserver.SensicEvent;
import com.quatera.pokey.model.AppEvent;
import com.quatera.pokey.request.AcceptUserAgreement;
import com.quatera.pokey.request.AcceptedUserAgreement;
import com.quatera.pokey.request.BaseApiRequest;
import com.quatera.pokey.request.DeviceFromPincode;
import com.quatera.pokey.request.GetAllDevices;
import com.quatera.pokey.request.RegisterDevice;
import com.quatera.pokey.request.RequestDispatcher;
import com.quatera.pokey.request.RequestEventListener;
import com.quatera.pokey.sync.TimeServerSync;
import com.quatera.pokey.util.CrashlyticsHandler;
import com.quatera.pokey.util.Debug;
import com.quatera.pokey.util.FirebaseHandler;
import com.quatera.pokey.util.PokeyUtils;

import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class is the main interface in the pokey library. It is a API to use functionalities in the
 * pokey library itself. Many functions are available, but one function requires certain input:<br /><br />
 *
 * An first registration action has to be done. This is done through in 2 ways:<br /><br />
 *
 * - Using the "register"-method<br /><br />
 *
 * Upon success, your device identification is returned through the TrackerEventListener which is supplied
 * in the constructor. The TrackerEventListener needs to be handled on registering. Please check
 * <code>TrackerEventListener<code/> for further info.<br /><br />
 *
 * The Tracker class is used to control the tracker, it provides a interface with the specific functionalities of the
 * tracking.<br /><br />
 * Tracker class to control the specific tracking, such as start, stop and register.
 *
 * @see TrackerEventListener
 */
public class Tracker implements RequestEventListener
{
    /* Android Context, which is received from the constructor method */
    private Context context = null;

    /* The listener, which is received from the constructor method */
    private TrackerEventListener listener = null;

    private Settings settings = null;

    private String participantId;

    public static enum DeviceTypes {
        SMARTPHONE("smartphone"),
        TABLET("tablet");

        private final String stringValue;

        private DeviceTypes(final String s) { stringValue = s; }
        public String toString() { return stringValue; }
    }

    public static enum UsageTypes {
        HOME("home"),
        WORK("work");

        private final String stringValue;

        private UsageTypes(final String s) { stringValue = s; }
        public String toString() { return stringValue; }
    }

    private static int mIsDeviceWithStartupProblem = Tracker.ISDEVICEWITHPROBLEM_UNKNOWN;
    private static int mIsDeviceWithServiceProblem = Tracker.ISDEVICEWITHPROBLEM_UNKNOWN;
    public static final int ISDEVICEWITHPROBLEM_UNKNOWN = -1;
    public static final int ISDEVICEWITHPROBLEM_NO = 0;
    public static final int ISDEVICEWITHPROBLEM_YES = 1;

    public static enum PhoneInfoSyncType {
        DO_NOTHING(0),
        FORCE_UPDATE(1),
        FORCE_SYNC(2);

        private final int intValue;

        private PhoneInfoSyncType(final int value) { intValue = value; }
        public String toString() { return Integer.toString(intValue); }
    }

    public static enum NotificationCustomText {
        NOTIFICATION_TEXT_PARTICIPATING,
        NOTIFICATION_TEXT_CONFIGURATION_PROBLEM
    }

    /**
     * Tracker constuctor
     *
     * Initializes the Tracker and fills the TrackerEventListener\n
     * In order to use the tracker there has to be a participantID.\n
     *
     * @param trackerEventListener implemented TrackerEventListener
     * @param context Context from the activity
     * @param region The region of the server
     * @param apiKey String with apiKey parameters of the server
     * @param apiSecret String with apiSecret parameters of the server
     * @throws IllegalArgumentException Including the reason of exception
     * @see TrackerEventListener
     */
    public Tracker(TrackerEventListener trackerEventListener, Context context, Region region, String apiKey, String apiSecret) throws IllegalArgumentException
    {
        // Validate required things
        if(context == null) {
            throw new IllegalArgumentException("Context may not be null");
        }

        // Set the context
        setContext(context);

        // Set the listener
        this.listener = trackerEventListener;

        // Region and credentials are applied only when all are present and non-empty; otherwise
        // any earlier values held by Settings stay in use.
        if(region != null && apiKey != null && !apiKey.isEmpty() && apiSecret != null && !apiSecret.isEmpty()) {
            setRegion(region, apiKey, apiSecret);
        }

    }

    /**
     * Set the context and initialize logging, settings and crash reporting with it
     * @param context
     */
    public void setContext( Context context )
    {
        // Settings must exist before the crash reporting setup, which reads participant, Android
        // and device ids from it.
        this.context = context;
        Debug.initialize(context);
        settings = new Settings(context);
        FirebaseHandler.initialize(context, FirebaseHandler.createFirebaseId(settings.getParticipantId(), settings.getAndroidId()));
        CrashlyticsHandler.initialize(CrashlyticsHandler.createFirebaseId(settings.getParticipantId(), settings.getAndroidId()));
        CrashlyticsHandler.setCustomId(settings.getParticipantId(), settings.getAndroidId(), settings.getDeviceId());
    }

    /**
     * Set the version number of the client app
     * @param clientVersion the client version
     */
    public void setClientVersion(int clientVersion)
    {
        Version.clientVersion = clientVersion;
        settings.setClientVersion(clientVersion);
    }

    /**
     * Set whether the poll log is allowed
     * @param allow true to allow
     */
    public void allowPollLog(Boolean allow)
    {
        settings.setPollLogAllowed(allow);
    }

    /**
     * Returns whether the device is registed and tracking is possible (by Participant ID presence)
     */
    public boolean deviceRegistered()
    {
        return settings.isTrackingPossible();
    }

    /**
     * setApiKey description
     * @param key A String expressing the ApiKey
     */
    public void setApiKey( String key )
    {
        // The key goes to both Signature for request signing and Settings for storage.
        Signature.setApiKey(key);
        settings.setApiKey(key);
    }
    /**
     * setApiSecret description
     * @param secret A String expressing the Api Secret
     */
    public void setApiSecret(String secret)
    {
        Signature.setApiSecret(secret);
        settings.setApiSecret(secret);
    }

    /**
     * setServer description
     * @param region A region to be set on the server
     */
    public void setRegion(Region region, String apiKey, String apiSecret)
    {
        setApiKey(apiKey);
        setApiSecret(apiSecret);
        settings.setRegion(region);
    }

    public Region getRegion() {
        return settings.getRegion();
    }

    public Region getRegion(int[] error) {
        return settings.getRegion(error);
    }

    /**
     * setTrackerStopTimeAndReason description
     * Stores the current (server corrected) time as the tracker stop time, together with the reason
     * @param reason
     */
    public void setTrackerStopTimeAndReason(int reason)
    {
        // Stop time is the wall clock plus the server time offset, so it is comparable with server
        // times.
        long trackerStopTime = System.currentTimeMillis() + TimeServerSync.getTimeDifference(context);
        settings.setTrackerStopTime(trackerStopTime);
        settings.setTrackerStopReason(reason);
    }

    /**
     * start description
     * @param startupType
     * @return indication of success/failure
     */
    public boolean start(int startupType)
    {
        if(context != null && settings != null)
        {
            Debug.log("TRACKER_FLOW - On tracker start, versions: pokey: SDK-3.1.5, kenshi: SDK-2.3.0");

            Intent trackerServiceIntent = new Intent(context, TrackerService.class);
            trackerServiceIntent.setAction(Integer.toString(startupType));
            // From API 26 a background start must use startForegroundService; the pending flag
            // records that the service still owes its foreground call.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(trackerServiceIntent);
                settings.setStartForegroundPending(true);
            }
            else {
                context.startService(trackerServiceIntent);
            }
            return true;
        }
        return false;
    }

    /**
     * Stop the tracker
     * @param stopType int: see TrackerService for the stop types
     * @return indication of success/failure
     */
    public boolean stop(int stopType)
    {
        if(context != null && settings != null)
        {
            Debug.log("TRACKER_FLOW - On tracker stop, reason = " + stopType);
            Intent trackerServiceIntent = new Intent(context, TrackerService.class);
            trackerServiceIntent.setAction(Integer.toString(stopType));
            context.stopService(trackerServiceIntent);
            return true;
        }
        return false;
    }

    /**
     * restart the tracker mainly by calling the stop and start method
     */
    public void restart()
    {
        Debug.log("Restarting the tracker...");
        // If tracker is still running during restart try to stop
        if(isRunning()){
            Debug.log("Tracker is still running will try to stop the tracker");
            // 103 and 204 are the stop and start types passed to TrackerService as the intent
            // action.
            stop(103);
        }

        Debug.log("Starting the tracker...");
        start(204);
    }

    /**
     * requestFinished description
     * @param apiRequest An implementation of the BaseApiRequest class
     */
    @Override
    public void requestFinished(BaseApiRequest apiRequest)
    {
        // Check if the request finished correctly
        if (!apiRequest.isValid())
        {
            if (listener != null)
            {
                // A failed registration request is still reported as success when a participant ID
                // is already stored and there is no network, so offline restarts do not surface an
                // error.
                if (isRegisteredButNoInternetConnection(apiRequest))
                {
                    if (apiRequest instanceof DeviceFromPincode)
                    {
                        // Registered with pin code
                        UsageTypes usageType = UsageTypes.valueOf(settings.getUsageType().toUpperCase(Locale.ENGLISH));
                        DeviceTypes deviceType = DeviceTypes.valueOf(settings.getDeviceType().toUpperCase(Locale.ENGLISH));
                        listener.registeredByPincode(settings.getParticipantId(),
                                                     deviceType,
                                                     usageType);
                    }
                    else
                    {
                        // Registered
                        listener.registered(settings.getParticipantId());
                    }
                }
                else
                {   // Request was invalid, so throw an error
                    listener.error(apiRequest.getClass().getName(), "Request was invalid with code: " + apiRequest.getStatus());
                }
            }
            return;
        }

        // RegisterDevice and DeviceFromPincode share this path; a missing links, auth_hash, id,
        // device_id, kind or usage_type key throws and ends in the error callback below.
        if (apiRequest instanceof RegisterDevice || apiRequest instanceof DeviceFromPincode) {

            // registration

            JSONObject registrationResult = apiRequest.getResult();

            try {
                JSONObject jLinks = registrationResult.getJSONObject("links");
                settings.setAutHash(registrationResult.getString("auth_hash"));
                settings.setId(registrationResult.getString("id"));
                settings.setDeviceId(registrationResult.getString("device_id"));

                settings.setDeviceType( registrationResult.getString( "kind" ));
                settings.setUsageType( registrationResult.getString( "usage_type" ));

                if (apiRequest instanceof RegisterDevice) {
                    // set the country if the registerDevice response contains it
                    try {
                        String country = registrationResult.getString("country");
                        if (country != null && country.length() > 0) {
                            settings.setCountry(country);
                        }
                        Debug.log("In requestFinished, RegisterDevice: setCountry:" + country);
                    }
                    catch (Exception e) {
                        Debug.log("In requestFinished, RegisterDevice: no country available: " + e);
                    }
                }

                // The participant ID is stored only after the other fields, so a JSON failure
                // above leaves it unset.
                settings.setParticipantId(jLinks.getString("participant"));
                Debug.log("PARTICIPANT ID:" + jLinks.getString("participant"));

                if(listener != null) {

                    if (apiRequest instanceof DeviceFromPincode) {

                        // pin registration was successful

                        DeviceFromPincode deviceFromPincode = (DeviceFromPincode) apiRequest;

                        UsageTypes usageType = UsageTypes.valueOf(settings.getUsageType().toUpperCase(Locale.ENGLISH));
                        DeviceTypes deviceType = DeviceTypes.valueOf(settings.getDeviceType().toUpperCase(Locale.ENGLISH));

                        // The pincode is stored only when a listener is set, because this code
                        // sits inside the listener check.
                        settings.setPincode(deviceFromPincode.getPincode());

                        listener.registeredByPincode(jLinks.getString("participant"), deviceType, usageType);

                    }
                    else {

                        // registration was successful

                        listener.registered(jLinks.getString("participant"));

                    }
                }

            } catch (Exception e) {
                Debug.log("Error in Tracker requestFinished (RegisterDevice or DeviceFromPincode): " + e);
                if (listener != null) {
                    // In case of a registered request it is possible to get an error directly (for example if the pincode was wrong).
                    listener.error(apiRequest.getClass().getName(), "Error in getting data from JSON object.");
                }
                return;
            }

        } else if (apiRequest instanceof AcceptedUserAgreement) {

            // has accepted user agreement

            JSONObject agreementResult = apiRequest.getResult();

            try {
                if (listener != null) {
                    listener.hasAccepted( agreementResult.getBoolean("accepted_user_agreement"));
                }
            } catch (Exception e) {
                Debug.log("Error in Tracker requestFinished (AcceptedUserAgreement): " + e);
                if (listener != null) {
                    listener.error(apiRequest.getClass().getName(), "Error in getting data from JSON object.");
                }
                return;
            }

        } else if (apiRequest instanceof AcceptUserAgreement) {

            // accepted user agreement

            if (listener != null) {
                listener.acceptedUserAgreement();
            }

        } else if (apiRequest instanceof GetAllDevices) {

            // all devices returned

            if(listener != null) {
                JSONObject devicesResult = apiRequest.getResult();

                if (devicesResult != null) Debug.log("In Tracker requestFinished GetAllDevices: result=" + devicesResult.toString(), false);

                boolean hasSmartphoneHome = false, hasSmartphoneWork = false, hasTabletHome = false, hasTabletWork = false;

                try {

                    // A missing or null devices array gives all flags false, and parse errors are
                    // only logged, so registeredDevices is always called once a listener is set.
                    if (devicesResult != null && !devicesResult.isNull("devices")) {

                        JSONArray jDevices = devicesResult.getJSONArray("devices");
                        int devicesLength = jDevices.length();
                        Debug.log("In Tracker requestFinished GetAllDevices: devices length=" + devicesLength);
                        for (int i = 0; i < devicesLength; i++) {

                            JSONObject jDevice = jDevices.getJSONObject(i);

                            if (!jDevice.isNull("kind") && !jDevice.isNull("usage_type") && !jDevice.isNull("os")) {
                                String kind = jDevice.getString("kind");
                                String usageType = jDevice.getString("usage_type");
                                String os = jDevice.getString("os");

                                // Only android entries count; kind and usage_type are compared
                                // case-sensitively against the lowercase enum strings.
                                if (os.equals("android")) {
                                    if (kind.equals("smartphone") && usageType.equals("home")) {
                                        hasSmartphoneHome = true;
                                    } else if (kind.equals("smartphone") && usageType.equals("work")) {
                                        hasSmartphoneWork = true;
                                    } else if (kind.equals("tablet") && usageType.equals("home")) {
                                        hasTabletHome = true;
                                    } else if (kind.equals("tablet") && usageType.equals("work")) {
                                        hasTabletWork = true;
                                    }
                                }
                            }
                        }
                    }

                } catch (Exception e) {
                    Debug.log("Error in Tracker requestFinished (GetAllDevices): " + e);
                }

                Debug.log("In Tracker requestFinished GetAllDevices: calling registeredDevices, hasSmartphoneHome=" + hasSmartphoneHome + ", hasSmartphoneWork=" + hasSmartphoneWork + ", hasTabletHome=" + hasTabletHome + ", hasTabletWork=" + hasTabletWork);

                listener.registeredDevices(hasSmartphoneHome, hasSmartphoneWork, hasTabletHome, hasTabletWork);

            }
        }
    }

    private boolean isRegisteredButNoInternetConnection(BaseApiRequest apiRequest)
    {
        return (apiRequest instanceof RegisterDevice
            || apiRequest instanceof  DeviceFromPincode)
            && settings.getParticipantId() != null
            && ConnectionChecker.getNetworkType(context) == ConnectionChecker.NETWORK_NONE;
    }

    /**
     * isUsageStatsPermissionGranted description
     */
    public boolean isUsageStatsPermissionGranted()
    {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        try
        {
            int mode = 0;
            // Above API 28 unsafeCheckOp is used; older levels use checkOp.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                mode = appOps.unsafeCheckOp(AppOpsManager.OPSTR_GET_USAGE_STATS,
                                            android.os.Process.myUid(),
                                            context.getPackageName());
            }
            else {
                mode = appOps.checkOp(AppOpsManager.OPSTR_GET_USAGE_STATS,
                                            android.os.Process.myUid(),
                                            context.getPackageName());
            }

            return mode == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            Debug.log("Error in Tracker isUsageStatsPermissionGranted: " + e);
            // A failing check reports the permission as granted, so callers do not prompt when the
            // state cannot be read.
            return true;
        }
    }

    /**
     * openUsageStatsSetting description
     */
    public void openUsageStatsSetting()
    {
        try
        {
            Intent trackerServiceIntent = new Intent(context, TrackerService.class);
            // The action code 256 is handled by TrackerService, which opens the usage stats
            // screen.
            trackerServiceIntent.setAction(Integer.toString(256));
            context.startService(trackerServiceIntent);

        } catch (Exception e) {
            Debug.log("Error in Tracker openUsageStatsSetting: " + e);
        }
    }

    /**
     * @return whether Accessibility is activated from backend for this device
     */
    public boolean isAccessibilityActivatedForThisDevice()
    {
        return settings.isAccessibilityActivatedFromBackend();
    }

    /**
     * Accessibility permission checker
     * @return whether Accessibility is enabled.
     */
    public boolean isAccessibilityPermissionGranted()
    {
        return settings.isAccessibilityEnabled();
    }

    /**
     * Opening Accessibility settings screen
     */
    public void openAccessibilitySetting()
    {
        try
        {
            Intent trackerServiceIntent = new Intent(context, TrackerService.class);
            // Action code 266 is handled by TrackerService to open the accessibility screen.
            trackerServiceIntent.setAction(Integer.toString(266));
            context.startService(trackerServiceIntent);

        } catch (Exception e) {
            Debug.log("Exception in Tracker openAccessibilitySetting: " + e);
        }
    }

    public boolean arePermissionsGrantedForAudioMeasurement()
    {
        if (!isPermissionsGrantedForMicAccess()) {
            return false;
        }
        // Up to API 29 audio measurement also needs usage stats access; later levels need only the
        // microphone permission.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            return isUsageStatsPermissionGranted();
        }

        return true;
    }

    public boolean isPermissionsGrantedForMicAccess() {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean isAudioMeasurementEnabledFromBackend() {
        return settings.isAudioTrackingEnabledFromBackend();
    }

    public void setAudioMeasurementEnabledByUser(boolean enabled) {
        settings.setAudioMeasurementEnabledByUser(enabled);
    }

    public boolean isAudioMeasurementEnabledByUser() {
        return settings.isAudioMeasurementEnabledByUser();
    }

    public void startAudioMeasurement() {
        TrackerService.startAudioTracking(context);
    }

    public void stopAudioMeasurement() {
        TrackerService.stopAudioTracking(context);
    }

    public void turnOffAudioTrackingNotification() {
        TrackerService.turnOffAudioTrackingNotification();
    }

    public boolean isUserActionNeeded() {
        return TrackerService.isUserActionNeeded();
    }

    public void createUserActionTimer() {
        TrackerService.createUserActionTimer();
    }

    public boolean isStartedUsingSensicOnly() {
        return settings.getIsSensicSdkOnly();
    }

    public boolean isSensicActivatedForThisDevice()
    {
        return settings.isSensicEnabledFromBackend();
    }



    /**
     * Get the user tags
     */
    public String getParticipantTags()
    {
        return settings.getParticipantTags();
    }




    /**
     * Register the library, it returns a participantId if the registration succeeds
     * @param pinCode A String
     */
    public void registerByPincode(String pinCode)
    {
        Debug.log("In Tracker::registerByPincode, so setting SensicSdkOnly to false");
        // Every registration path clears the Sensic only flag before the request is sent.
        settings.setIsSensicSdkOnly( false );

        DeviceFromPincode deviceFromPincode = new DeviceFromPincode(this, pinCode);
        deviceFromPincode.execute(context);
    }

    /**
     * Register the library, it returns a participantId if the registration succeeds
     * @param participantId A String
     * @param usageType The usage type, only certain strings are allowed.
     * @param deviceType The device type, only certain strings are allowed.
     */
    public void register(String participantId, UsageTypes usageType, DeviceTypes deviceType)
    {
        register(participantId, usageType, deviceType, "");
    }

    /**
     * Register the library, it returns a participantId if the registration succeeds
     * @param participantId A String
     * @param usageType The usage type, only certain strings are allowed.
     * @param deviceType The device type, only certain strings are allowed.
     * @param country The country, only certain strings are allowed.
     */
    public void register(String participantId, UsageTypes usageType, DeviceTypes deviceType, String country)
    {
        Debug.log("In Tracker::register, so setting SensicSdkOnly to false");
        settings.setIsSensicSdkOnly( false );

        RegisterDevice registerDevice = new RegisterDevice(this, participantId, deviceType, usageType, country);
        // A null or empty country does not overwrite a stored country.
        if (country != null && country.length() > 0) {
            settings.setCountry(country);
        }
        registerDevice.execute(context);
    }

    /**
     * Check if a device with specified participant ID is already registered
     * @param participantId a String
     */
    public void checkRegisteredDevices(String participantId)
    {
        this.participantId = participantId;
        Debug.log("In Tracker::checkRegisteredDevices, so setting SensicSdkOnly to false, participantId: " + participantId);

        settings.setIsSensicSdkOnly(false);

        GetAllDevices getAllDevices = new GetAllDevices(this, participantId);
        getAllDevices.execute(context);
    }

    /**
     * Updates the participant tags, adding the "migrated_user" and "no_inapp_tracking" tags to the tags provided
     * @param participantTagsForUpdate The tag string to which the tags are added
     * @param onlyAndroidDevices A boolean saying if changes are applied only to Android devices
     */
    public void updateParticipantTagsAndMarkAsMigratedAndNoInApp(String participantTagsForUpdate, Boolean onlyAndroidDevices)
    {
        String participantTags = PokeyUtils.Factory.addTagToTagString("migrated_user", participantTagsForUpdate);
        participantTags = PokeyUtils.Factory.addTagToTagString("no_inapp_tracking", participantTags);

        // No listener is passed, so the result of this update is not reported back to the caller.
        RequestDispatcher requestDispatcher = new RequestDispatcher(context, null);
        requestDispatcher.updateParticipantTags(participantTags, onlyAndroidDevices);
    }

    /**
     * retrieveParticipantTags description
     * This method calls the pokeyserver asking for updated information about the participant.
     */
    public void retrieveParticipantTags()
    {
        RequestDispatcher requestDispatcher = new RequestDispatcher( context, null );
        requestDispatcher.getParticipantInfo();
    }

    /**
     * Get the url where the user can accept the user agreement, as a string.
     *
     * @return url with the user agreement as a string
     */
    public String getUserAgreementURL(Context context)
    {
        return BaseUrl.getUserAgreementUrl(context);
    }

    /**
     * Check if the user has accepted the user agreement, by an api call if an id is stored.
     */
    public void checkIfUserAgreementIsAccepted(Context context)
    {
        String id = settings.getId();
        // An empty stored id gets an immediate hasAccepted(false) without any request.
        if(id != null && id.length() >= 1)
        {
            AcceptedUserAgreement acceptedUserAgreement= new AcceptedUserAgreement(this, id);
            acceptedUserAgreement.execute(context);
        }
        else
        {
            if(listener != null)
            {
                listener.hasAccepted(false);
            }
        }
    }

    /**
     * Accept the user agreement by sending a api to the server.
     */
    public void acceptUserAgreement(Context context)
    {
        AcceptUserAgreement acceptUserAgreement = new AcceptUserAgreement(this);
        acceptUserAgreement.execute(context);
    }

    // safe getter functions

    /**
     * getPincode description
     */
    public String getPincode()
    {
        String pinCode = settings.getPincode();
        // An empty stored pincode is returned as null.
        if(pinCode == null || pinCode.length() < 1){
            return null;
        }

        return pinCode;
    }

    /**
     * getParticipantId description
     */
    public String getParticipantId()
    {
        return settings.getParticipantId();
    }

    /**
     * Get the device id of the current registered device.
     */
    public String getDeviceId() {
        return settings.getDeviceId();
    }

    /**
     * Get the type of the current registered device.
     */
    public DeviceTypes getDeviceType() {
        // Throws if the stored device type is null or is not smartphone or tablet.
        return DeviceTypes.valueOf(settings.getDeviceType().toUpperCase(Locale.ENGLISH));
    }

    /**
     * Get the usage type of the current registered device.
     */
    public UsageTypes getUsageType() {
        return UsageTypes.valueOf(settings.getUsageType().toUpperCase(Locale.ENGLISH));
    }

    /**
     * Get the country of the participant with the current registered device.
     */
    public String getCountry() {
        return settings.getCountry();
    }

    /**
     * getPrivacyPolicyUrl description
     */
    public String getPrivacyPolicyUrl()
    {
        return settings.getPrivacyPolicyUrl();
    }


    /**
     * isTrackingEnabled description
     */
    public boolean isTrackingEnabled()
    {
        return settings.isTrackingEnabled();
    }

    public boolean isKilled()
    {
        return settings.isKilled();
    }

    /**
     * isPauseTemporary description
     */
    public boolean isPauseTemporary()
    {
        return settings.isPauseTemporary();
    }

    /**
     * getPauseSecondsRemaining description
     */
    public long getPauseSecondsRemaining()
    {
        // While a temporary pause is active, the remaining time is measured on the elapsedRealtime
        // clock, so the start time must have been stored from that same clock.
        if (isPauseTemporary()) {
            final long startTime = settings.getPauseTemporaryStartTime();
            final long now = SystemClock.elapsedRealtime();
            // A start time later than now, for example one stored before a reboot reset the clock,
            // gives 0 rather than a value above the duration.
            if (startTime > now) {
                return 0;
            }
            final long timeRemaining = (startTime + settings.getCurrentPauseTemporaryDuration()) - now;
            if (timeRemaining < 0) {
                return 0;
            }
            // Rounds up, e.g. 1500 ms remaining gives 2 seconds, so a pause with any time left
            // never reports 0.
            return (timeRemaining + 999) / 1000;
        }
        // When no pause is running, the full configured duration is returned in seconds, rounded
        // up the same way.
        return (settings.getCurrentPauseTemporaryDuration() + 999) / 1000;
    }

    /**
     * Set the icon resource, which is used for the pause resource.
     * @param iconResourcePause The resid to set the icon to
     */
    public void setIconResourcePause(int iconResourcePause)
    {
        settings.setIconResourcePause(iconResourcePause);
        settings.setRefreshNotification(true);
    }

    /**
     * Set the icon resource, which is used for the play resource.
     * @param iconResourcePlay The resid to set the icon to
     */
    public void setIconResourcePlay(int iconResourcePlay)
    {
        settings.setIconResourcePlay(iconResourcePlay);
        settings.setRefreshNotification(true);
    }

    /**
     * Set the icon resource, which is used for the stop resource.
     * @param iconResourceStop The resid to set the icon to
     */
    public void setIconResourceStop(int iconResourceStop)
    {
        settings.setIconResourceStop(iconResourceStop);
        settings.setRefreshNotification(true);
    }

    /**
     * Set the icon resource, which is used for the warning resource.
     * @param iconResourceWarning The resid to set the icon to
     */
    public void setIconResourceWarning(int iconResourceWarning)
    {
        settings.setIconResourceWarning(iconResourceWarning);
        settings.setRefreshNotification(true);
    }

    /**
     * true to use a large icon in notification
     * @param notificationLargeIcon
     */
    public void setNotificationLargeIcon(boolean notificationLargeIcon)
    {
        settings.setNotificationLargeIcon(notificationLargeIcon);
        settings.setRefreshNotification(true);
    }

    /**
     * Set whether the specified notification should appear when in paused state after pokey is no longer tracking
     * @param disableNotificationAfterEndParticipation true to not show notification
     */
    public void setDisableNotificationAfterEndParticipation(boolean disableNotificationAfterEndParticipation)
    {
        settings.setDisableNotificationAfterEndParticipation(disableNotificationAfterEndParticipation);
    }

    /**
     * Set the common notification which will be used. If the commonText is null or empty, the default text will be used.
     * @param useCommonNotificationText true to use common notification text
     * @param commonText The text to set
     */
    public void useNotificationCommonText(Boolean useCommonNotificationText, String commonText)
    {
        settings.setUseNotificationCommonText(useCommonNotificationText);
        settings.setNotificationCommonText(commonText);
        settings.setRefreshNotification(true);
    }

    /**
     * Set the common notification which will be used. Default text will be used.
     * @param useCommonNotificationText true to use common notification text
     */
    public void useNotificationCommonText(Boolean useCommonNotificationText)
    {
        // An empty text makes Settings fall back to the default notification text.
        useNotificationCommonText(useCommonNotificationText, "");
    }

    /**
     * setParticipantLocale description
     * @param locale The locale for the language to return the text in
     */
    public void setParticipantLocale(Locale locale)
    {
        settings.setParticipantLocale(locale);
    }

    /**
     * Set the custom string to be used in the notification (both for participating and all problem states except black screen),
     * if the reason is usage statistics not activated.
     * Use null as value to reset (use default strings).
     * @param usageStatsOpenedCustomText The text to use
     */
    public void setUsageStatsOpenedCustomText(String usageStatsOpenedCustomText)
    {
        settings.setUsageStatsOpenedCustomText(usageStatsOpenedCustomText);
    }

    /**
     * Set the custom string to be used in the notification (both for participating and all problem states except black screen),
     * if the reason is after usage statistics activated.
     * Use null as value to reset (use default strings).
     * @param usageStatsAcceptedCustomText The text to use
     */
    public void setUsageStatsAcceptedCustomText(String usageStatsAcceptedCustomText)
    {
        settings.setUsageStatsAcceptedCustomText(usageStatsAcceptedCustomText);
    }

    /**
     * Set the custom string to be used in the notification (both for participating and all problem states except black screen),
     * if the reason is accessibility not activated.
     * Use null as value to reset (use default strings).
     * @param accessibilityOpenedCustomText The text to use
     */
    public void setAccessibilityOpenedCustomText(String accessibilityOpenedCustomText)
    {
        settings.setAccessibilityOpenedCustomText(accessibilityOpenedCustomText);
    }

    /**
     * Set the custom string to be used in the notification (both for participating and all problem states except black screen),
     * if the reason is after accessibility activated.
     * Use null as value to reset (use default strings).
     * @param accessibilityAcceptedCustomText The text to use
     */
    public void setAccessibilityAcceptedCustomText(String accessibilityAcceptedCustomText)
    {
        settings.setAccessibilityAcceptedCustomText(accessibilityAcceptedCustomText);
    }

    /**
     * Set the custom string to be used in the notification, which is type depending.
     * Use null as value to reset (use default strings).
     * <UL>
     * <LI>NOTIFICATION_TEXT_PARTICIPATING: Custom text that will be used when the user is participating and the notification text will change.</LI>
     * <LI>NOTIFICATION_TEXT_CONFIGURATION_PROBLEM: Custom text that will be used when there is a configuration problem and the notification text will change.</LI>
     * </UL>
     * @param notificationCustomText The custom text
     * @param notificationTextType The type of the custom text
     */
    public void setNotificationCustomText(NotificationCustomText notificationTextType, String notificationCustomText)
    {
        // Any other type, including null, is ignored without storing anything.
        if (notificationTextType == NotificationCustomText.NOTIFICATION_TEXT_PARTICIPATING)
        {
            settings.setNotificationActiveCustomText(notificationCustomText);
        }
        else if (notificationTextType == NotificationCustomText.NOTIFICATION_TEXT_CONFIGURATION_PROBLEM)
        {
            settings.setNotificationConfigProblemCustomText(notificationCustomText);
        }
    }

    /**
     * Set the custom string to be used in the audio notification.
     * Use null as value to reset (use default strings).
     * @param audioNotificationCustomText The text to use
     */
    public void setAudioNotificationCustomText(String audioNotificationCustomText)
    {
        settings.setAudioNotificationCustomText(audioNotificationCustomText);
    }

    /**
     * getParticipantLocale description
     */
    public Locale getParticipantLocale()
    {
        return settings.getParticipantLocale();
    }

    /**
     * getPauseTemporaryDuration description
     */
    public int getPauseTemporaryDurationInSeconds()
    {
        // Settings hold milliseconds; integer division drops any part below one second.
        return settings.getPauseTemporaryDuration() / 1000;
    }

    /**
     * setPauseTemporaryDuration description
     * @param pauseTemporaryDuration duration in seconds
     */
    public void setPauseTemporaryDurationInSeconds(int pauseTemporaryDuration)
    {
        // Seconds are converted to milliseconds in int arithmetic, so values above about 2147483
        // seconds overflow.
        settings.setPauseTemporaryDuration(pauseTemporaryDuration * 1000);
    }

    /**
     * getPauseTemporaryDuration1 description
     */
    public int getPauseTemporaryDuration1InSeconds()
    {
        return settings.getPauseTemporaryDuration1() / 1000;
    }

    /**
     * setPauseTemporaryDuration1 description
     * @param pauseTemporaryDuration duration in seconds
     */
    public void setPauseTemporaryDuration1InSeconds(int pauseTemporaryDuration)
    {
        settings.setPauseTemporaryDuration1(pauseTemporaryDuration * 1000);
    }

    /**
     * getPauseTemporaryDuration2 description
     */
    public int getPauseTemporaryDuration2InSeconds()
    {
        return settings.getPauseTemporaryDuration2() / 1000;
    }

    /**
     * setPauseTemporaryDuration2 description
     * @param pauseTemporaryDuration duration in seconds
     */
    public void setPauseTemporaryDuration2InSeconds(int pauseTemporaryDuration)
    {
        settings.setPauseTemporaryDuration2(pauseTemporaryDuration * 1000);
    }

    /**
     * getPauseTemporaryDuration3 description
     */
    public int getPauseTemporaryDuration3InSeconds()
    {
        return settings.getPauseTemporaryDuration3() / 1000;
    }

    /**
     * setPauseTemporaryDuration3 description
     * @param pauseTemporaryDuration duration in seconds
     */
    public void setPauseTemporaryDuration3InSeconds(int pauseTemporaryDuration)
    {
        settings.setPauseTemporaryDuration3(pauseTemporaryDuration * 1000);
    }

    /**
     * get whether the specified notification should appear when in paused state after pokey is no longer tracking
     * @return true if should not show notification, false otherwise
     */
    public boolean isDisableNotificationAfterEndParticipation() { return settings.isDisableNotificationAfterEndParticipation(); }

    /**
     * isRunning description
     */
    public boolean isRunning()
    {
        String serviceClassName = TrackerService.class.getName();

        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // getRunningServices is asked for all entries, and a match on the class name alone counts
        // as running.
        for(ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
        {
            if(serviceClassName.equals(service.service.getClassName()))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true if the last shutdown of the tracker was unexpected
     */
    public boolean lastShutdownWasUnexpected() {
        return settings.isUnexpectedShutdown();
    }

    /**
     * Set the firebaseToken to use
     * @param firebaseToken
     */
    public void setFirebaseToken(String firebaseToken)
    {
        settings.setFirebaseToken(firebaseToken);
    }

    public int getFirebaseOriginalPriority() {
        return settings.getFirebaseOriginalPriority();
    }

    /**
     * Set the firebaseOriginalPriority to use
     * @param firebaseOriginalPriority
     */
    public void setFirebaseOriginalPriority(int firebaseOriginalPriority)
    {
        settings.setFirebaseOriginalPriority(firebaseOriginalPriority);
    }

    public int getFirebasePriority() {
        return settings.getFirebasePriority();
    }

    /**
     * Set the firebasePriority to use
     * @param firebasePriority
     */
    public void setFirebasePriority(int firebasePriority)
    {
        settings.setFirebasePriority(firebasePriority);
    }

    /**
     * true if the settings by the backend say app hibernation is disabled
     * @return
     */
    public boolean isAppHibernationDisabledFromBackend()
    {
        return settings.isAppHibernationDisabledFromBackend();
    }

    /**
     * the user disabled the hibernation setting.
     * @return
     */
    public boolean isAppOnHibernationWhitelist()
    {
        return settings.isAppHibernationWhitelistedSetting();
    }

    /**
     * Battery optimization setting from the backend
     * @return
     */
    public boolean isBatteryOptimizationFromBackend() {
        return settings.isBatteryOptimizationFromBackend();
    }

    /**
     * An option to show notifications or not
     * @return
     */
    public boolean isShowBatteryOptimizationNotificationIfNotDisabled() {
        return settings.isShowBatteryOptimizationNotificationIfNotDisabled();
    }

    /**
     * Set the toggle for showing a notification related to battery optimization
     * if not exempt
     * @param showBatteryOptimizationNotification
     */
    public void setShowBatteryOptimizationNotificationIfNotDisabled(boolean showBatteryOptimizationNotification )
    {
        // Save in pokey settings
        settings.setShowBatteryOptimizationNotificationIfNotDisabled(showBatteryOptimizationNotification);

        // let user know to update the notification
        settings.setRefreshNotification(true);
    }

    /**
     * the option to show the notification of app hibernation warnings
     * @return
     */
    public boolean isShowAppHibernationNotificationIfNotDisabled() {
        return settings.isShowAppHibernationNotificationIfNotDisabled();
    }

    /**
     * Set the toggle for showing the notification of app hibernation warnings
     * @param showAppHibernationNotification
     */
    public void setShowAppHibernationNotificationIfNotDisabled(boolean showAppHibernationNotification )
    {
        // Save in pokey settings
        settings.setShowAppHibernationNotificationIfNotDisabled(showAppHibernationNotification);

        // let user know to update the notification
        settings.setRefreshNotification(true);
    }

    /**
     * Check if the device is one of the devices that requires the user to turn on
     * background process tracker to keep running
     * Returns true if settings needs to be opened
     * @return
     */
    public boolean isDeviceWithStartupProblem()
    {
        return isDeviceWithStartupProblem( false );
    }

    /**
     * same as before but weill open settings activity if it is required
     * @return
     */
    private boolean isDeviceWithStartupProblem( boolean openSettings )
    {
        return isDeviceWithProblem( openSettings, true, context, settings );

    }

    /**
     * the option to show the notification of the startup problem if the settings page was not entered once
     * @return
     */
    public boolean isShowStartupProblemNotificationIfNotEnteredOnce() {
        return settings.isShowStartupProblemNotificationIfNotEnteredOnce();
    }

    /**
     * Set the option to show the notification of the startup problem if the settings page was not entered once
     * @param showStartupProblemNotificationIfNotEnteredOnce
     */
    public void setShowStartupProblemNotificationIfNotEnteredOnce(boolean showStartupProblemNotificationIfNotEnteredOnce )
    {
        // Save in pokey settings
        settings.setShowStartupProblemNotificationIfNotEnteredOnce(showStartupProblemNotificationIfNotEnteredOnce);

        // let user know to update the notification
        settings.setRefreshNotification(true);
    }

    /**
     * Returns true if the settings page needs to be opened
     * after successfully opening, it will register
     * @return
     */
    public boolean openSettingsPageAtStartupProblem() {
        final boolean openedSettingsPage = isDeviceWithStartupProblem( true );
        if ( openedSettingsPage ) {
            // let user know to update the notification
            settings.setRefreshNotification(true);
        }
        return openedSettingsPage;
    }

    public boolean hasOpenedSettingsPageAtStartupProblem() {
        return settings.hasOpenedSettingsPageAtStartupProblem();
    }


    /**
     * Get toggle for changing the opened settings page state automatically at a startup problem
     * @return
     */
    public boolean isChangeHasOpenedSettingsPageAtStartupProblemAutomatically() {
        return settings.isChangeHasOpenedSettingsPageAtStartupProblemAutomatically();
    }

    /**
     * Set toggle for changing the opened settings page state automatically at a startup problem
     * @param changeHasOpenedSettingsPageAutomatically
     */
    public void setChangeHasOpenedSettingsPageAtStartupProblemAutomatically(boolean changeHasOpenedSettingsPageAutomatically )
    {
        // Save in pokey settings
        settings.setChangeHasOpenedSettingsPageAtStartupProblemAutomatically(changeHasOpenedSettingsPageAutomatically);

        // let user know to update the notification
        settings.setRefreshNotification(true);
    }








    /**
     * Check if the device is one of the devices that requires the user to turn on
     * background process tracker to keep running
     * Returns true if settings needs to be opened
     * @return
     */
    public boolean isDeviceWithServiceProblem()
    {
        return isDeviceWithServiceProblem( false );
    }

    /**
     * same as before but weill open settings activity if it is required
     * @return
     */
    private boolean isDeviceWithServiceProblem( boolean openSettings )
    {
        return isDeviceWithProblem( openSettings, false, context, settings );

    }

    /**
     * the option to show the notification of the service problem if the settings page was not entered once
     * @return
     */
    public boolean isShowServiceProblemNotificationIfNotEnteredOnce() {
        return settings.isShowServiceProblemNotificationIfNotEnteredOnce();
    }

    /**
     * Set the option to show the notification of the service problem if the settings page was not entered once
     * @param showServiceProblemNotificationIfNotEnteredOnce
     */
    public void setShowServiceProblemNotificationIfNotEnteredOnce(boolean showServiceProblemNotificationIfNotEnteredOnce )
    {
        // Save in pokey settings
        settings.setShowServiceProblemNotificationIfNotEnteredOnce(showServiceProblemNotificationIfNotEnteredOnce);

        // let user know to update the notification
        settings.setRefreshNotification(true);
    }

    /**
     * Returns true if the settings page needs to be opened
     * after successfully opening, it will register
     * @return
     */
    public boolean openSettingsPageAtServiceProblem() {
        final boolean openedSettingsPage = isDeviceWithServiceProblem( true );
        if ( openedSettingsPage ) {
            // let user know to update the notification
            settings.setRefreshNotification(true);
        }
        return openedSettingsPage;
    }

    public boolean hasOpenedSettingsPageAtServiceProblem() {
        return settings.hasOpenedSettingsPageAtServiceProblem();
    }


    /**
     * Get toggle for changing the opened settings page state automatically at a service problem
     * @return
     */
    public boolean isChangeHasOpenedSettingsPageAtServiceProblemAutomatically() {
        return settings.isChangeHasOpenedSettingsPageAtServiceProblemAutomatically();
    }

    /**
     * Set toggle for changing the opened settings page state automatically at a service problem
     * @param changeHasOpenedSettingsPageAutomatically
     */
    public void setChangeHasOpenedSettingsPageAtServiceProblemAutomatically(boolean changeHasOpenedSettingsPageAutomatically )
    {
        // Save in pokey settings
        settings.setChangeHasOpenedSettingsPageAtServiceProblemAutomatically(changeHasOpenedSettingsPageAutomatically);

        // let user know to update the notification
        settings.setRefreshNotification(true);
    }

    /**
     * Get the time when the tracker first ever started
     * @return
     */
    public long getTrackerFirstEverStartTime()
    {
        return settings.getTrackerFirstEverStartTime();
    }

    /**
     * Get the total time the tracker was running
     * @return
     */
    public long getTrackerTotalAccumulatedTime()
    {
        return settings.getTrackerTotalAccumulatedTime();
    }

    /**
     * get all of the recent sensic events, or more accurately the ones to be sent to the backend
     * @return list of SensicEvents
     */
    public List<SensicEvent> getSensicEventList()
    {
        return settings.getSensicEventList(true);
    }


    /**
     * isMultiPauseEnabledFromBackend description
     * @return
     */
    public boolean isMultiPauseEnabledFromBackend()
    {
        return settings.isMultiPauseEnabledFromBackend();
    }


    /**
     * setNotificationChannelParameters description
     * @param channelId
     * @param channelName
     * @param channelPriority
     */
    public void setNotificationChannelParameters(String channelId, String channelName, int channelPriority)
    {
        Debug.log("In setNotificationChannelParameters - ID was: " + settings.getNotificationChannelId() + ", now: " + channelId +
                                                                   ", name was: " + settings.getNotificationChannelName() + ", now: " + channelName +
                                                                   ", priority was: " + settings.getNotificationChannelPriority() + ", now: " + channelPriority);
        settings.setNotificationChannelId(channelId);
        settings.setNotificationChannelName(channelName);
        settings.setNotificationChannelPriority(channelPriority);
    }

    /**
     * Stores the Sensic parameters in pokey, unless they were already initialised
     * returns true if initialization successful
     * @param pParam
     * @param pid
     * @param paneluserid
     * @param hhid
     * @param uid
     * @param origin
     * @param splitParticipantIdIntoHHIDUID
     * @return
     */
    public boolean initialiseSensicParams(String pParam, String pid, String paneluserid, String hhid, String uid, String origin, boolean splitParticipantIdIntoHHIDUID) {

        Debug.log( "URL_PARAMETERS", "initialiseSensicParams START with these parameters pid:" + settings.getSensicPid() + ", paneluserid:" + settings.getSensicPaneluserid() + ", hhid:" + settings.getSensicHhid() + ", uid:" + settings.getSensicUid() + ", origin:" + settings.getSensicOrigin() + ", STORED p:" + settings.getSensicPParam() + ", tryHHIDSplit=" + splitParticipantIdIntoHHIDUID);

        // Check that the p param has not previously been initialised
        String sensicPParam = settings.getSensicPParam();
        // A non-empty stored p param means initialisation already happened; the stored values are
        // kept and false is returned, so this only takes effect once.
        if (sensicPParam != null && sensicPParam.length() >= 1) {
            Debug.log("In initialiseSensicParams - p param already initialised to " + sensicPParam + ", so returning");
            return false;
        }

        // If origin = "" then set it to the package name, as it can't be blank
        String originToUse = origin;
        if (origin == null || origin.length() == 0) {
            originToUse = context.getPackageName();
            Debug.log("In initialiseSensicParams - origin was empty, so using package name: " + originToUse);
        }
        String panelUserIdToUse = paneluserid;
        String hhidToUse = hhid;
        String uidToUse = uid;

        // If paneluserid, hhid and uid are all blank, then use the participant ID
        if ((paneluserid == null || paneluserid.length() == 0) && (hhid == null || hhid.length() == 0) && (uid == null || uid.length() == 0)) {
            String participantId = settings.getParticipantId();
            if (splitParticipantIdIntoHHIDUID && PokeyUtils.Factory.isValidHHIDUID(participantId)) {
                // The last two characters become uid and the rest hhid, e.g. "123456701" gives
                // hhid "1234567" and uid "01"; this runs only after isValidHHIDUID accepts the ID.
                hhidToUse = participantId.substring(0, participantId.length() - 2);
                uidToUse = participantId.substring(participantId.length() - 2, participantId.length());
                Debug.log("In initialiseSensicParams - ids were empty, so added hhid=" + hhidToUse + ", uid=" + uidToUse);
            }
            else {
                Debug.log("In initialiseSensicParams - ids were empty, so added paneluserid=" + participantId);
                panelUserIdToUse = participantId;
            }
        }

        // The p param is written even if null or empty, which leaves later calls free to
        // initialise again.
        settings.setSensicPParam(pParam);
        settings.setSensicPid(pid);
        settings.setSensicPaneluserid(panelUserIdToUse);
        settings.setSensicHhid(hhidToUse);
        settings.setSensicUid(uidToUse);
        settings.setSensicOrigin(originToUse);

        Debug.log( "URL_PARAMETERS", "initialiseSensicParams will now use parameters pid:" + settings.getSensicPid() + ", paneluserid:" + settings.getSensicPaneluserid() + ", hhid:" + settings.getSensicHhid() + ", uid:" + settings.getSensicUid() + ", origin:" + settings.getSensicOrigin() + ", STORED p:" + settings.getSensicPParam());

        return true;
    }

    //
    // Opens the given activity in a new task; returns false if it could not be started.
    //
    private static boolean openActivity( final String pkgName, final String activityName, final Context context ) {
        // Any exception from starting the activity, such as a missing component or a security
        // refusal, is logged and reported as false.
        boolean bIsSuccess = false;
        try {
            final Intent intent = new Intent();
            intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
            intent.setComponent( new ComponentName( pkgName, activityName ));
            context.startActivity( intent );
            bIsSuccess = true;
        } catch (final Exception e) {
            Debug.log( "Exception in Tracker openActivity: " + e);
        }
        return bIsSuccess;
    }

    /**
     * check if the device is one of the devices that requires a different procedure
     * whether to keep the launch at startup from algorithm manager on
     * or whether the background service should run (aggressive power deficiency option)
     * @param isAutoLaunchCheck
     * @return
     */
    public static boolean isDeviceWithProblem( boolean isOpenSettings, boolean isAutoLaunchCheck, Context context, Settings settings )
    {
        // Result for the requested kind taken from the cached state before any probing, so early
        // returns report the last known answer rather than a fresh check.
        final boolean bIsDeviceWithStartupOrServiceProblem = isAutoLaunchCheck ? mIsDeviceWithStartupProblem == ISDEVICEWITHPROBLEM_YES : mIsDeviceWithServiceProblem == ISDEVICEWITHPROBLEM_YES;
        if ( context == null || null == settings ) {
            return bIsDeviceWithStartupOrServiceProblem; // incorrect initialization, so keep the last known state
        }

        if ( ! isOpenSettings ) {
            // The cache is skipped when opening settings, because the component must be
            // re-resolved and launched even if the device was classified before.
            if (   isAutoLaunchCheck && mIsDeviceWithStartupProblem != ISDEVICEWITHPROBLEM_UNKNOWN
                || ! isAutoLaunchCheck && mIsDeviceWithServiceProblem != ISDEVICEWITHPROBLEM_UNKNOWN ) {
                return bIsDeviceWithStartupOrServiceProblem; // already checked before
            }
        } // if not requesting to open selected activity

        try {
            // Reset to NO before probing so that an unmatched manufacturer, an unresolvable
            // component or an exception leaves a definite NO instead of UNKNOWN, and later calls
            // hit the cache.
            if ( isAutoLaunchCheck ) mIsDeviceWithStartupProblem = ISDEVICEWITHPROBLEM_NO; // Initialize value
            else mIsDeviceWithServiceProblem = ISDEVICEWITHPROBLEM_NO;
            String packageName = "", activityName = "", packageNameExtraKey = "", packageNameExtra = "", labelExtraKey = "", labelExtra = "";
            boolean hasExtra = false; // assume no
            Intent intent = new Intent();
            final String manufacturer = android.os.Build.MANUFACTURER;
            Debug.log( "isDeviceWithProblem 2, isAutoStart = " + isAutoLaunchCheck + ", openSettingsPage = " + isOpenSettings );
            if ( "xiaomi".equalsIgnoreCase(manufacturer) ) {
                if ( ! isAutoLaunchCheck ) {
                    Debug.log( "isDeviceWithProblem Service Xiaomi 3" );
                    packageName = "com.miui.powerkeeper";
                    packageNameExtra = context.getPackageName();
                    labelExtraKey = "package_label";
                    labelExtra = AppEvent.getAppName( context );
                    hasExtra = true;
                    activityName = "com.miui.powerkeeper.ui.HiddenAppsConfigActivity";
                    packageNameExtraKey = "package_name";
                }
                else { // if it is auto launch check
                    Debug.log( "isDeviceWithProblem Startup Xiaomi 3" );
                    packageName = "com.miui.securitycenter";
                    activityName = "com.miui.permcenter.autostart.AutoStartManagementActivity";
                }
            } else if ( "huawei".equalsIgnoreCase(manufacturer)) {
                if ( ! isAutoLaunchCheck ) {
                    // Huawei API levels 24 and 25 match no branch, so they always resolve to NO
                    // for the service check.
                    if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.N )
                    {   // Android < 7
                        Debug.log( "isDeviceWithProblem Service Huawei 4 for Android < 7" );
                        packageName = "com.huawei.systemmanager";
                        activityName = "com.huawei.systemmanager.optimize.process.ProtectActivity";
                    } else if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ) { // Android 9
                        Debug.log( "isDeviceWithProblem Service Huawei 4b for Android >= 9" );
                        packageName = "com.huawei.systemmanager";
                        activityName = "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity";
                    } else if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) { // Android 8 goes to StartupAppControlActivity activity
                        Debug.log( "isDeviceWithProblem Service Huawei 4c for Android 8.x" );
                        packageName = "com.huawei.systemmanager";
                        activityName = "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity";
                    }
                }
            } else if ( "lenovo".equalsIgnoreCase(manufacturer)) {
                if ( ! isAutoLaunchCheck ) {
                    // Only these models are checked
                    String buildModel = Build.MODEL.toUpperCase(Locale.getDefault());
                    // Model names are upper-cased and matched as substrings, so any model string
                    // containing one of these codes matches.
                    if ( buildModel.contains("A6020") || buildModel.contains("PB2-650Y") || buildModel.contains("A1000") || buildModel.contains("A369I")) {
                        Debug.log( "isDeviceWithProblem Service Lenovo 5" );
                        packageName = "com.lenovo.powerguard";
                        activityName = "com.lenovo.ui.whitelist.WhitelistAppsActivity";
                    }
                }
            } else if ("oppo".equalsIgnoreCase(manufacturer)) {
                if (!isAutoLaunchCheck) {
                    Debug.log( "isDeviceWithProblem Service Oppo 5" );
                    packageName = "com.coloros.oppoguardelf";
                    activityName = "com.coloros.powermanager.fuelgaue.PowerConsumptionActivity";
                }
                else {
                    Debug.log( "isDeviceWithProblem Startup Oppo 5" );
                    // Only API 23 exactly uses the safecenter component; every other level uses
                    // the oppo.safe one.
                    if ( Build.VERSION.SDK_INT == Build.VERSION_CODES.M ) {
                        packageName = "com.coloros.safecenter";
                        activityName = "com.coloros.safecenter.startupapp.StartupAppListActivity";
                    }
                    else {
                        packageName = "com.oppo.safe";
                        activityName = "com.oppo.safe.permission.startup.StartupAppListActivity";
                    }
                }
            } else if ("vivo".equalsIgnoreCase(manufacturer)) {
                if (!isAutoLaunchCheck) {
                    Debug.log( "isDeviceWithProblem Service Vivo 5" );
                    // API 26 and below use the iqoo component, later levels the vivo.abe one.
                    if ( Build.VERSION.SDK_INT <= Build.VERSION_CODES.O )
                    {
                        packageName = "com.iqoo.powersaving";
                        activityName = "com.iqoo.powersaving.PowerSavingManagerActivity";
                    }
                    else {
                        packageName = "com.vivo.abe";
                        activityName = "com.vivo.applicationbehaviorengine.ui.ExcessivePowerManagerActivity";
                    }
                }
                else {
                    Debug.log( "isDeviceWithProblem Startup Vivo 5" );
                    packageName = "com.vivo.permissionmanager";
                    activityName = "com.vivo.permissionmanager.activity.BgStartUpManagerActivity";

                }
            } else if ("meizu".equalsIgnoreCase(manufacturer)) {
                if (!isAutoLaunchCheck) {
                    Debug.log( "isDeviceWithProblem Service Meizu 3" );
                    packageName = "com.meizu.safe";
                    activityName = "com.meizu.safe.powerui.AppPowerManagerActivity";
                }
                else {
                    Debug.log( "isDeviceWithProblem Startup Meizu 3" );
                    packageName = "com.android.settings";
                    activityName = "com.android.settings.applications.ManageApplications";
                }
            } else if ("tcl".equalsIgnoreCase(manufacturer)) {
                if (isAutoLaunchCheck) {
                    Debug.log( "isDeviceWithProblem Startup TCL 3" );
                    packageName = "com.tct.onetouchbooster";
                    activityName = "com.tct.smartmanager.appoptimise.ui.ApopSettingActivity";
                }
            } else if ("infinix".equalsIgnoreCase(manufacturer) || "infinix mobility limited".equalsIgnoreCase(manufacturer)) {
                if (isAutoLaunchCheck) {
                    Debug.log( "isDeviceWithProblem Startup infinix" );
                    packageName = "com.transsion.mobilebutler";
                    activityName = "com.transsion.mobilebutler.MainActivity";
                }
            } else if ("asus".equalsIgnoreCase(manufacturer)) {
                if (isAutoLaunchCheck) {
                    Debug.log( "isDeviceWithProblem Startup asus" );
                    packageName = "com.asus.mobilemanager";
                    activityName = "com.asus.mobilemanager.MainActivity";
                }
            }
            // Empty package or activity means this manufacturer and check type have no known
            // settings screen, so the state stays NO.
            if( packageName.length() > 0 && activityName.length() > 0 ) {
                intent.setClassName( packageName, activityName );
                // From API 33 the flags overload taking ResolveInfoFlags is used; older levels
                // take the plain int flags.
                final List<ResolveInfo> resolveInfoList = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        ? context.getPackageManager().queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY))
                        : context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                // If the app is on the device then we can jump to its settings
                if ( resolveInfoList.size() > 0 ) {
                    if ( isOpenSettings ) { // so that the notification doesn't trigger and once again open the settings
                        Debug.log( "isDeviceWithProblem OPENING SETTINGS 9" );
                        // Stores server corrected wall clock time, the same correction used for
                        // the tracker stop time.
                        final long nTimeNow = System.currentTimeMillis() + TimeServerSync.getTimeDifference( context );
                        if ( isAutoLaunchCheck ) {
                            settings.setHasOpenedSettingsPageAtStartupProblem( true );
                            // The counter is incremented on every open, while the boolean only
                            // records that it happened at least once.
                            settings.setOpenedSettingsPageAtStartupProblemCount( 1 + settings.getOpenedSettingsPageAtStartupProblemCount());
                            settings.setHasOpenedSettingsPageAtStartupProblemTime( nTimeNow );
                        } else {
                            settings.setHasOpenedSettingsPageAtServiceProblem( true );
                            settings.setOpenedSettingsPageAtServiceProblemCount( 1 + settings.getOpenedSettingsPageAtServiceProblemCount());
                        }
                        // Only the Xiaomi service check sets hasExtra; that screen gets the
                        // package name and app label as extras. This path has no fallback if
                        // startActivity throws, and the catch below then leaves the state at NO.
                        if ( hasExtra ) {
                            final Intent nIntent = new Intent();
                            nIntent.setComponent( new ComponentName( packageName, activityName ));
                            if ( packageNameExtra.length() > 0 ) {
                                nIntent.putExtra( packageNameExtraKey, packageNameExtra );
                            }
                            if ( labelExtra.length() > 0 ) {
                                nIntent.putExtra( labelExtraKey, labelExtra );
                            }
                            nIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK );
                            context.startActivity( nIntent );
                            Debug.log( "isDeviceWithProblem CALLED startActivity" );
                        }
                        else {
                            // If the vendor activity resolves but cannot be started, the general
                            // settings screen is opened instead and the device is still marked
                            // YES.
                            if ( false == openActivity( packageName, activityName, context )) { // if opening the specific activity failed
                                Debug.log( "isDeviceWithProblem OPEN FAILED" );
                                final Intent nIntent = new Intent( android.provider.Settings.ACTION_SETTINGS ); // then just open the general settings screen
                                nIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                                context.startActivity( nIntent );
                            }
                        }
                    }
                    // Marked YES whether or not settings were opened, so later non-opening calls
                    // return true from the cache.
                    if ( isAutoLaunchCheck ) mIsDeviceWithStartupProblem = ISDEVICEWITHPROBLEM_YES;
                    else mIsDeviceWithServiceProblem = ISDEVICEWITHPROBLEM_YES;
                } // if resolveInfoList has at least one item which means it is in the system
            } // if packagename and activityname exist
        } catch ( final Exception e ) {
            Debug.log( "Exception in Tracker isDeviceWithProblem: " + e);
        }
        // Read again from the static fields, which this call may have changed, rather than from
        // the value captured at entry.
        return ( isAutoLaunchCheck ? mIsDeviceWithStartupProblem == ISDEVICEWITHPROBLEM_YES : mIsDeviceWithServiceProblem == ISDEVICEWITHPROBLEM_YES );
    }

}
