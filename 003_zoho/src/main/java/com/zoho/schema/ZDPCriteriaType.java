/*
 * Lists the filter operators, each with its wire name and the column data types it can be applied
 * to. The JsonProperty names match the type strings, so Jackson and getType use the same text.
 * getCriteriaListForDTType goes through the constants in declaration order and keeps those that
 * cover every requested data type.
 */
package com.zoho.schema;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public enum ZDPCriteriaType {
    @JsonProperty("date")
    DATE("date",Arrays.asList("date","date-time")),

    @JsonProperty("period")
    PERIOD("period",Arrays.asList("date","date-time")),

    @JsonProperty("dayofmonth")
    DAY_OF_MONTH("dayofmonth",Arrays.asList("date","date-time")),

    @JsonProperty("dayofweek")
    DAY_OF_WEEK("dayofweek",Arrays.asList("date","date-time")),

    @JsonProperty("hour")
    HOUR("hour",Arrays.asList("date","date-time")),

    @JsonProperty("datetime")
    DATE_TIME("datetime",Arrays.asList("date","date-time")),

    @JsonProperty("week")
    WEEK("week",Arrays.asList("date","date-time")),

    @JsonProperty("month")
    MONTH("month",Arrays.asList("date","date-time")),

    @JsonProperty("quarter")
    QUARTER("quarter",Arrays.asList("date","date-time")),

    @JsonProperty("contains")
    CONTAINS("contains",Arrays.asList("number", "decimal","string")),

    @JsonProperty("startswith")
    STARTS_WITH("startswith",Collections.singletonList("string")),

    @JsonProperty("endswith")
    ENDS_WITH("endswith",Collections.singletonList("string")),

    @JsonProperty("in")
    IN("in",Arrays.asList("string", "number", "decimal")),

    @JsonProperty("regex")
    REGEX("regex",Collections.singletonList("string")),

    @JsonProperty("greater_than")
    GREATER_THAN("greater_than",Arrays.asList("string", "number", "decimal")),

    @JsonProperty("greater_than_equals")
    GREATER_THAN_EQ("greater_than_equals",Arrays.asList("string", "number", "decimal")),

    @JsonProperty("equals")
    EQUALS("equals",Arrays.asList("string", "number", "decimal")),

    @JsonProperty("not_equals")
    NOT_EQUALS("not_equals",Arrays.asList("string", "number", "decimal")),

    @JsonProperty("less_than")
    LESS_THAN("less_than",Arrays.asList("string", "number", "decimal")),

    @JsonProperty("less_than_equals")
    LESS_THAN_EQ("less_than_equals",Arrays.asList("string", "number", "decimal")),

    /**
     * Only RANGE covers both the text and number types and the date types, so it is the only
     * operator returned for a mixed request.
     */
    @JsonProperty("range")
    RANGE("range",Arrays.asList("string", "number", "decimal","date","date-time")),

    @JsonProperty("pattern")
    PATTERN("pattern",Collections.singletonList("string")),

    @JsonProperty("precision")
    PRECISION("precision",Collections.singletonList("decimal"));

    private String type;

    private List<String> dtTypes;

    /**
     * Keeps a constant only if its list covers every requested type; order follows declaration and
     * duplicates in the input make no difference. For example, ["string"] gives 13 operators from
     * CONTAINS through PATTERN, ["date","decimal"] gives only RANGE, and an empty list gives all
     * 23 constants because containsAll of an empty list is true.
     */
    public static List<ZDPCriteriaType> getCriteriaListForDTType(List<String> dtTypes){
        List<ZDPCriteriaType> toReturn = new ArrayList<>();
        for(ZDPCriteriaType criteriaType : values())
        {
            if(criteriaType.getDtTypes().containsAll(dtTypes))
            {
                toReturn.add(criteriaType);
            }
        }
        return toReturn;
    }

    ZDPCriteriaType(String type,List<String> dtTypes)
    {
        this.type =type;
        this.dtTypes=dtTypes;
    }

    public String getType(){
        return this.type;
    }

    /**
     * Returns the same list instance on every call, so every caller sees one shared list per
     * constant.
     */
    public List<String> getDtTypes()
    {
        return this.dtTypes;
    }

}
