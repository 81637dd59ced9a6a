/*
 * Base class for batch uploaders: keeps the batch and upload parameters given at construction for
 * subclasses, which supply run().
 */
package com.zoho.target.util;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractBatchUploader implements BatchUploader {
    private Map<String,Object> uploadParams = new HashMap<>();
    private Batch batch;

    public AbstractBatchUploader(Batch batch, Map<String,Object> uploadParams) {
        this.batch = batch;
        this.uploadParams = uploadParams;
    }

    public Map<String,Object> getUploadParams() {
        return uploadParams;
    }

    public Batch getBatch() {
        return batch;
    }
}
