/*
 * Marks the current thread, and threads it starts afterwards, as a signup thread and collects
 * queue ids for it in a per-thread map. Because InheritableThreadLocal by default passes the
 * parent's map reference to a child thread, parent and children share one map and one id set.
 */
package com.adventnet.sas.ds;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SignupThreadLocal {
	  private static final String IS_SIGNUP_THREAD = "isSignupThread";
	  private static final String QUEUEID_LIST = "queueIDList";
	  private static InheritableThreadLocal tl = new InheritableThreadLocal();
	  
	  /**
	   * Must run before addQueueId on this thread or a parent thread, since addQueueId reads the
	   * map and the set without null checks.
	   */
	  public static void set() {
	    Map map = (Map)tl.get();
	    if (map == null) {
	      map = new HashMap<Object, Object>();
	      tl.set(map);
	    } 
	    map.put("isSignupThread", Boolean.valueOf(true));
	    // A set that already exists is kept, so calling set again does not discard queue ids
	    // collected earlier.
	    if (map.get("queueIDList") == null)
	      map.put("queueIDList", new HashSet()); 
	  }
	  
	  public static void unset() {
	    // Removes the map for this thread only; child threads that inherited it keep their
	    // reference.
	    tl.remove();
	  }
	  
	  public static void addQueueId(Long queueID) {
	    Map map = (Map)tl.get();
	    Set<Long> queueIds = (Set<Long>)map.get("queueIDList");
	    queueIds.add(queueID);
	    map.put("queueIDList", queueIds);
	  }
	  
	  public static boolean isSignUpThread() {
	    Map map = (Map)tl.get();
	    // A thread on which set never ran, or which called unset, reports false.
	    if (map != null)
	      return (Boolean)map.get("isSignupThread"); 
	    return false;
	  }
	  
	  public static Set<Long> getQueueIds() {
	    Map map = (Map)tl.get();
	    if (map == null)
	      return null; 
	    return (Set<Long>)map.get("queueIDList");
	  }
}
