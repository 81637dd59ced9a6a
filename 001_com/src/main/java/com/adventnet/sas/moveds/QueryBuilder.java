/*
 * Holds an SQL string together with its bound values for the SET and WHERE parts and the positions
 * within them that are blobs. The arrays and lists passed in are stored and returned by reference.
 */
package com.adventnet.sas.moveds;

import java.util.ArrayList;

public class QueryBuilder {
    private String query;
    private Object[] setValues;
    private Object[] whereValues;
    private ArrayList<Integer> blobIndex;
    private ArrayList<Integer> whereBlobIndex;

    /**
     * For statements with no WHERE values; whereValues and whereBlobIndex stay null here.
     */
    public QueryBuilder (String query, Object[] setValues, ArrayList<Integer> blobIndex) {
        this.query = query;
        this.setValues = setValues;
        this.blobIndex = blobIndex;
    }
    /**
     * Carries separate value arrays and blob position lists for the SET and WHERE parameters.
     */
    public QueryBuilder (String query, Object[] setValues, Object[] whereValues, ArrayList<Integer> blobIndex, ArrayList<Integer> whereBlobIndex) {
        this.query = query;
        this.setValues = setValues;
        this.whereValues = whereValues;
        this.blobIndex = blobIndex;
        this.whereBlobIndex = whereBlobIndex;
    }
    public String getQuery() {
        return this.query;
    }
    public Object[] getSetValues() {
        return this.setValues;
    }
    public Object[] getWhereValues() {
        return this.whereValues;
    }
    public ArrayList<Integer> getBlobIndex() {
        return this.blobIndex;
    }

    /**
     * Null when the three-argument constructor was used.
     */
    public ArrayList<Integer> getWhereBlobIndex() {
		return this.whereBlobIndex;
	}
}
