/*
 * Stand-in for the app framework's OnDemandMetaDataInfo (com.adventnet.db.persistence.metadata.util), which can't be had.
 */
package com.adventnet.db.persistence.metadata.util;

/** Meta data info whose tables are added one by one as they are needed. */
public class OnDemandMetaDataInfo extends LocalMetaDataInfo {
}
