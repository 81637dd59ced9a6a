package com.zoho.datasources.schema;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zoho.exception.TapError;
import com.zoho.exception.TapException;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.SneakyThrows;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents a single file or directory entry of the file catalog
 */
@Getter
@Setter
@Builder
public class ZDFileProperty {

    /**
     * File Name
     */
    private String name;

    /**
     * Relative file path of file in selected path
     */
    private String path;

    /**
     * Absolute path of file in container
     */
    private String absPath;

    /**
     * If a Directory then isDirectory is true
     */
    private boolean isDirectory;

    /**
     * If a File then isFile is true
     */
    private boolean isFile;

    /**
     * File last modified time
     */
    private Long lastModifiedTime;

    /**
     * File size in bytes
     */
    private Long size;

    /**
     * Parent Name path of file in selected path
     */
    private String parent;

    @SneakyThrows
    public String toString() {
        // JSON failures are rethrown as TapException with JSON_FORMAT_EXCEPTION, so callers see
        // one error type.
        try {
            return toJSON().toString();
        } catch (JsonProcessingException | JSONException e) {
            throw new TapException(TapError.JSON_FORMAT_EXCEPTION, e);
        }
    }

    /**
     * Keys come from the Lombok getters that Jackson finds. The boolean getters isDirectory() and
     * isFile() therefore appear as "directory" and "file".
     */
    public JSONObject toJSON() throws JsonProcessingException, JSONException {
        // A new ObjectMapper is built on every call. The Jackson string is then parsed again into
        // an org.json object.
        return new JSONObject(new ObjectMapper().writeValueAsString(this));
    }

}
