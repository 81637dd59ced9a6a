/*
 * Maps the program's mode argument to DISCOVER or SYNC.
 */
package com.zoho.target;

import com.zoho.exception.TargetError;
import com.zoho.exception.TargetException;

public enum InvocationMode {

  DISCOVER("discover"), SYNC("sync");

  String name;

  private InvocationMode(String name) {
    this.name = name;
  }

  public String getName() {
    return this.name;
  }

  public static InvocationMode getInvocationModeForName(String name) throws TargetException {
    for (InvocationMode invocationMode : values()) {
      // The argument is lower-cased first, so "Discover" matches DISCOVER; a null name throws
      // NullPointerException, and no match throws INVALID_INVOCATION_MODE.
      if (invocationMode.getName().equals(name.toLowerCase())) {
        return invocationMode;
      }
    }
    throw new TargetException(TargetError.INVALID_INVOCATION_MODE);
  }
  
}
