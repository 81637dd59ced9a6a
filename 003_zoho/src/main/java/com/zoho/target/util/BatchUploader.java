package com.zoho.target.util;

/**
 * An uploader used to upload a batch of records to the target service.
 * Records are written to a {@link com.zoho.taptarget.storage.ZDTTStorage}
 * till a threshold amount of records are inserted.
 */
public interface BatchUploader extends Runnable {
}
