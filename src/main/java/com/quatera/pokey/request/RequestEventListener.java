package com.quatera.pokey.request;

/**
 * Receives a finished request on the main thread, whether or not it succeeded.
 */
public interface RequestEventListener {
  /**
   * Called for every executed request; check isValid before using getResult.
   */
  void requestFinished(BaseApiRequest apiRequest);
}
