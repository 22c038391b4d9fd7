/*
 * Message describing an ended session. It carries the SWA and PFS session ids given to the
 * constructor and the time in milliseconds since the epoch at which it was built. UserManager
 * sends one to its listener when it is unbound from an HTTP session.
 */
package com.ralnoro.analytics.mfg.warranty.webapp.lpage.user;

import com.ralnoro.analytics.mfg.warranty.coreapi.event.client.MessageInterface;

public class SessionExpiredEvent implements MessageInterface{
  
  private static final long serialVersionUID = 1L;
  
  private final long timestamp = System.currentTimeMillis();;
  private String swa_sessionId;
  private String pfs_sessionId;
  
  public SessionExpiredEvent(String swa_sessionId, String pfs_sessionId ){
    this.swa_sessionId = swa_sessionId;
    this.pfs_sessionId = pfs_sessionId;
  }
  
  public long getTimestamp() {
    return timestamp;
  }
  
  public String getSWASessionId(){
    return swa_sessionId;
  }
  
  public String getPFSSessionId(){
    return pfs_sessionId;
  }
  
  /**
   * Returns true for every instance; no field affects the result.
   */
  public boolean isShutDownEvent(){
    return true;
  }

}
