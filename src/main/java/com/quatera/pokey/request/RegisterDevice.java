/*
 * Builds the JSON body for a POST that registers an Android device. The constructor writes the OS
 * name and release, then calls the setters for participant, kind, usage type and country, each of
 * which puts keys into the inherited requestBody. The getters read keys back and return an empty
 * string when a key is missing. The URL comes from BaseUrl for the given context.
 */
package com.quatera.pokey.request;

import android.content.Context;
import android.os.Build;

import com.quatera.pokey.Tracker;
import com.quatera.pokey.configuration.BaseUrl;
import com.quatera.pokey.util.Debug;

import org.json.JSONObject;

/**
 * Registers a device with the API
 */
public class RegisterDevice extends BaseApiRequest {
  public RegisterDevice(
    RequestEventListener listener,
    String participantId,
    Tracker.DeviceTypes deviceType,
    Tracker.UsageTypes usageType,
    String country
    ) {
    super(listener);

    this.method = Methods.POST;
    this.requestRootName = "devices";

    try {
      this.requestBody.put("os", "android");
      this.requestBody.put("os_version", android.os.Build.VERSION.RELEASE);
    } catch (Exception e) {
      Debug.log("Exception raised in RegisterDevice constructor: " + e);
    }

    setParticipantId(participantId);
    setDeviceType(deviceType);
    setUsageType(usageType);
    setCountry(country);
  }

  public void setCountry(String country) {
    // An empty country leaves the "country" key out of the body. A null country throws here,
    // because the length check sits outside the try.
    if (country.length() > 0) {
      try {
        this.requestBody.put("country", country);
        Debug.log("RegisterDevice setCountry OK, country: " + country);
      } catch (Exception e) {
        Debug.log("Exception raised in RegisterDevice setCountry: " + e);
      }
    }
  }

  public void setUsageType(Tracker.UsageTypes usageType) {
    try {
      // The enum's toString() is sent. A null usage type throws inside the try, so it is only
      // logged and the key stays unset.
      this.requestBody.put("usage_type", usageType.toString());
    } catch (Exception e) {
      Debug.log("Exception raised in RegisterDevice setUsageType: " + e);
    }
  }

  public void setParticipantId(String participantId) {
    JSONObject linksObject = new JSONObject();

    try {
      // The id is nested, giving {"links":{"participant":id}}. A second call replaces the whole
      // links object.
      linksObject.put("participant", participantId);
      this.requestBody.put("links", linksObject);
    } catch (Exception e) {
      Debug.log("Exception raised in RegisterDevice setParticipantId: " + e);
    }
  }

  public void setDeviceType(Tracker.DeviceTypes deviceType) {
    try {
      this.requestBody.put("kind", deviceType.toString());
    } catch (Exception e) {
      Debug.log("Exception raised in RegisterDevice setDeviceType: " + e);
    }
  }

  public String getDeviceType(String type) {
    try {
      return this.requestBody.getString("kind");
    } catch (Exception e) {
      Debug.log("Exception raised in RegisterDevice getDeviceType: " + e);
    }

    return "";
  }

  public String getCountry() {
    try {
      return this.requestBody.getString("country");
    } catch (Exception e) {
      Debug.log("Exception raised in RegisterDevice getCountry: " + e);
    }

    return "";
  }

  @Override
  public String getUrl(android.content.Context context) {
    return BaseUrl.getRegisterDeviceUrl(context);
  }

  @Override
  public boolean checkStatus(int status) {
    // Either 200 or 201 counts as a successful registration.
    return (status == 201) || (status == 200);
  }
}
