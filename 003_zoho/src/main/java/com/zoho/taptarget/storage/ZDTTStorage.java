/*
 * Abstracts a storage backend: set a path, then open streams, read the file name and base path,
 * and close it.
 */
package com.zoho.taptarget.storage;

import com.zoho.exception.TargetException;

import java.io.InputStream;
import java.io.OutputStream;

public interface ZDTTStorage {
    
    public void setPath(String path);
    
    public InputStream getInputStream() throws TargetException;
    
    public OutputStream getOutputStream() throws TargetException;
    
    public String getStorageBasePath();
    
    public String getFileName();
    
    public void close();
}
