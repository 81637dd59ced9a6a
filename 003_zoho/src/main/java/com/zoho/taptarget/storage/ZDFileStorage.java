/*
 * Stores data on the local file system: setPath fixes a java.io.File, and the stream methods
 * create the file, plus any missing parent directories when writing, before opening it. The base
 * path comes from the storage.base.path system property, which AbstractTarget sets when the config
 * names a storage class.
 */
package com.zoho.taptarget.storage;

import com.zoho.exception.TargetError;
import com.zoho.exception.TargetException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ZDFileStorage implements ZDTTStorage {
    
    File file = null;
    String filePath;
    
    ZDFileStorage()
    {
        
    }
    
    ZDFileStorage(String path)
    {
        this.filePath = path;
        file = new File(filePath);
    }
    
    @Override
    public void setPath(String path)
    {
        this.filePath = path;
        file = new File(filePath);
    }
    
    @Override
    public InputStream getInputStream() throws TargetException {
        try {
            // Reading a missing path first creates an empty file, so the caller gets an empty
            // stream instead of a FileNotFoundException.
            if (!file.exists()) {
                file.createNewFile();
            }
            return new FileInputStream(file);
        } catch (IOException e) {
            throw new TargetException(TargetError.UNABLE_TO_READ_INPUTSTREAM);
        }
    }
    
    @Override
    public OutputStream getOutputStream() throws TargetException {
        try {
            if (file.getParentFile() != null && !file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            // createNewFile returns false when the file already exists, and FileOutputStream then
            // truncates it.
            file.createNewFile();
            return new FileOutputStream(file);
        } catch (IOException e) {
            throw new TargetException(TargetError.UNABLE_TO_READ_INPUTSTREAM);
        }
    }
    
    @Override
    public String getStorageBasePath() {
        return System.getProperty("storage.base.path");
    }
    
    @Override
    public String getFileName() {
        return file.getName();
    }
    
    @Override
    public void close() {
        // Do nothing
    }
    
    @Override
    public String toString() {
        return this.filePath;
    }
}
