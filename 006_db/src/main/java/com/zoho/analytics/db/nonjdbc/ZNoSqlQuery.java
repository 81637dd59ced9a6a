/*
 * Marker type for queries; the Mongo executor casts it to a concrete query class.
 */
package com.zoho.analytics.db.nonjdbc;

public interface ZNoSqlQuery {

}
