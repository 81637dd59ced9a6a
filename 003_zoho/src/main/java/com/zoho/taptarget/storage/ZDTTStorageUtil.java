/*
 * Creates ZDTTStorage instances reflectively from the class named in the storage.classname system
 * property, which AbstractTarget sets, so the backend is chosen at run time.
 */
package com.zoho.taptarget.storage;

import com.zoho.exception.TargetError;
import com.zoho.exception.TargetException;

import org.json.JSONException;
import org.json.JSONObject;

public class ZDTTStorageUtil {

  public static ZDTTStorage getZDTTStorage(String path) throws TargetException {
    String className = System.getProperty("storage.classname");
    try {
      Class zdttStorageClass = Class.forName(className);
      // newInstance needs a reachable no-argument constructor, and both implementations in this
      // package declare one.
      ZDTTStorage zdttStorage = (ZDTTStorage) zdttStorageClass.newInstance();
      // The path is set at once, so the returned object is ready for stream calls.
      zdttStorage.setPath(path);
      return zdttStorage;
    } catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
      try {
        // The class name goes into the error detail; if building that JSON throws, the same error
        // is thrown without it.
        throw new TargetException(TargetError.UNABLE_TO_INITIALIZE_STORAGE_OBJECT,
            new JSONObject().put("classname", className));
      } catch (JSONException jsonException) {
        throw new TargetException(TargetError.UNABLE_TO_INITIALIZE_STORAGE_OBJECT);
      }
    }
  }

  public static ZDTTStorage getZDTTStorage() throws TargetException {
    String className = System.getProperty("storage.classname");
    try {
      Class zdttStorageClass = Class.forName(className);
      // Returned without a path, so the caller must call setPath before any stream method.
      return (ZDTTStorage) zdttStorageClass.newInstance();
    } catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
      try {
        throw new TargetException(TargetError.UNABLE_TO_INITIALIZE_STORAGE_OBJECT,
            new JSONObject().put("classname", className));
      } catch (JSONException jsonException) {
        throw new TargetException(TargetError.UNABLE_TO_INITIALIZE_STORAGE_OBJECT);
      }
    }
  }

}
