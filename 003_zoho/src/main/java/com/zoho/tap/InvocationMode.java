package com.zoho.tap;

import com.zoho.exception.TapError;
import com.zoho.exception.TapException;

/**
 * The different modes in which a Zoho TapBuilder is invoked.
 *
 */
public enum  InvocationMode {
    /**
     * Discover the schema tuple so that mapping can be derived
     */
    DISCOVER("discover"),
    /**
     *  Use mapping to filter and map fields
     */
    SYNC("sync");

    /**
     * internal name of the entity
     *
     */
    String name;

    /**
     *  Creates a new InvocationMode Instance with internal name
     *
     */
    InvocationMode(String name){
        // These names are compared with arguments after their dashes are removed.
        this.name = name;
    }

    /**
     * Gets the invocation mode name.
     *
     * @return the internal name
     */
    public String getName(){
        return this.name;
    }

    /**
     * Returns the {@link InvocationMode} for the respective name.
     *
     * @param name the name to get the InvocationMode
     * @return the {@link InvocationMode} matching name
     * @throws TapException
     */
    public static InvocationMode getInvocationModeForName(String name) throws TapException {
        // Every dash is removed, so "--sync" and "sy-nc" both match. The comparison is
        // case-sensitive.
        name = name.replaceAll("-", "");
        for(InvocationMode invocationMode : values())
        {
            if(invocationMode.getName().equals(name)){
                return invocationMode;
            }
        }
        // Unknown names throw here; the constructor in AbstractTap instead defaults to SYNC.
        throw new TapException(TapError.INVALID_INVOCATION_MODE);
    }
}
