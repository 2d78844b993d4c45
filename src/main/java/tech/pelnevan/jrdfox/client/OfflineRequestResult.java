package tech.pelnevan.jrdfox.client;

/**
 * Outcome of a request to take a data store offline.
 */
public enum OfflineRequestResult {

  /**
   * The data store was successfully taken offline.
   */
  SUCCESS,

  /**
   * The data store was already offline.
   */
  ALREADY_OFFLINE,
  
  /**
   * The data store had active connections, and the server did not perform the offline request.
   */
  FAILED_DUE_TO_ACTIVE_CONNECTIONS;

}
