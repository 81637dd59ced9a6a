/*
 * Adapts a ZStorage obtained from ZStorageFactory to the ZDTTStorage interface, passing streams,
 * file name, close and toString through to it.
 */
package com.zoho.taptarget.storage;

import com.zoho.dpaas.storage.ZStorage;
import com.zoho.dpaas.storage.ZStorageFactory;
import com.zoho.exception.TargetException;

import java.io.InputStream;
import java.io.OutputStream;

import scala.Option;

public class ZDDpaasStorage implements ZDTTStorage{
    
    /**
     * Stays null after the no-argument constructor until setPath runs, and every other method
     * dereferences it.
     */
    ZStorage zStorage = null;
    
    /**
     * ZDTTStorageUtil creates instances reflectively through this constructor and then calls
     * setPath.
     */
    ZDDpaasStorage()
    {
        
    }
    
    ZDDpaasStorage(String path)
    {
        zStorage = ZStorageFactory.getStorageObject(path, null);
    }
    
    @Override
    public void setPath(String path)
    {
        zStorage = ZStorageFactory.getStorageObject(path, null);
    }
    
    @Override
    public InputStream getInputStream() throws TargetException {
        return zStorage.getInputStream(Option.empty());
    }
    
    @Override
    public OutputStream getOutputStream() throws TargetException {
        return zStorage.getOutputStream();
    }
    
    @Override
    public String getStorageBasePath() {
        return "file://";
    }
    
    @Override
    public String getFileName() {
        return zStorage.getFileName();
    }
    
    @Override
    public void close() {
        zStorage.close();
    }
    
    @Override
    public String toString() {
        return zStorage.toString();
    }
}
