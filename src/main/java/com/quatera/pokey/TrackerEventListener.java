package com.quatera.pokey;

/**
 * Callbacks of the Tracker, called on the main thread when a request the caller started is
 * answered.
 */
public interface TrackerEventListener {
    /** The device is registered for this participant. */
    void registered(String participantId);

    /** The device is registered by a PIN, with the type and usage the backend holds for it. */
    void registeredByPincode(String participantId, Tracker.DeviceTypes type, Tracker.UsageTypes usageType);

    /** Which android devices the participant already has registered. */
    void registeredDevices(boolean smartphoneHome, boolean smartphoneWork, boolean tabletHome, boolean tabletWork);

    /** A request failed; code is the request's class name. */
    void error(String code, String message);

    /** The user agreement was accepted. */
    void acceptedUserAgreement();

    /** Whether the user agreement has been accepted. */
    void hasAccepted(boolean accepted);
}
