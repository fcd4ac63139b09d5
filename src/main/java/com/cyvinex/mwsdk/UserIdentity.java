package com.cyvinex.mwsdk;

/**
 * Names the user whose account settings (pools, region) are to be used.
 */
public interface UserIdentity {
  String getUsername();
}
