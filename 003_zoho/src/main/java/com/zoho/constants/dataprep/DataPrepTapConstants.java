/*
 * Groups the string keys and two numeric limits for Data Prep discovery settings, type and format
 * details, constraints, units and stream selection metadata. As interface fields, all of them are
 * implicitly public, static and final.
 */
package com.zoho.constants.dataprep;

/**
 *
 * This interface contains the constant values for the Data Prep tap
 *
 */
public interface DataPrepTapConstants {

    String DISCOVERY_LEVEL = "discovery_level";

    String DISCOVERY_ENTITY = "discovery_entity";

    String DISCOVERY_ENTITY_ID = "discovery_entity_id";

    /**
     * This is the four-character text "null", not a Java null reference.
     */
    String NULL = "null";

    String NUMBER = "number";

    String INTEGER = "integer";

    String FORMAT = "format";

    String FORM = "form";

    String FORMS = "forms";

    String THOUSAND_SEPARATOR = "ts";

    String DECIMAL_SEPARATOR = "ds";

    String DATAPREP_DATATYPE = "dp-datatype";

    String DT_INFO = "dtInfo";

    String DATE_FORMAT = "dateformat";

    String CONSTRAINTS = "constraints";

    String IS_RANGE = "isRange";

    String ICASE = "iCase";

    String NEGATE = "negate";

    String FORMULA = "formula";

    String INDEX = "index";

    String CONSTRAINT_TYPE = "constraintType";

    int NUMBER_MAX_DIGITS = 35;

    int FLOATING_POINT_PRECISION_MAX_DIGITS = 10;

    String BASE_TYPE = "baseType";

    String UNIT = "unit";

    String IS_PREFIX = "isPrefix";

    String TYPE = "type";

    String VALUES = "values";

    String HAS_UNITS = "hasUnits";

    String BREADCRUMB = "breadcrumb";

    String INCLUSION = "inclusion";

    /**
     * This key is hyphenated, unlike the camelCase keys above, so lookups must use this exact
     * spelling.
     */
    String SELECTED_BY_DEFAULT = "selected-by-default";

    String AVAILABLE = "available";

    String META_ROW_COUNT = "row-count";
}
