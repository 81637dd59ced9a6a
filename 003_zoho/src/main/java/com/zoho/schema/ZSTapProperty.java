/*
 * Describes one named property with formatting details, criteria, units, a formula and a list of
 * type names, and renders it as an org.json object. toJSON lets Jackson serialize the object
 * through its public getters into a JSON string, parses that string back with org.json, then turns
 * a one-element type list into a plain string. The nested builder accumulates criteria, units and
 * type one at a time or from collections and freezes them into unmodifiable lists in build().
 * ZSTapSchema calls toJSON on each property and files the result under getName().
 */
package com.zoho.schema;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zoho.exception.TapError;
import com.zoho.exception.TapException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import lombok.NonNull;
import lombok.SneakyThrows;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * When reading JSON, unknown keys are ignored; when writing, properties whose value is null are
 * omitted, while empty lists still appear as [].
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ZSTapProperty {

    /**
     * ZSTapSchema uses this value as the key for the property's JSON and removes it from the value
     * itself.
     */
    private @NonNull String name;
    private String format;
    private String dateformat;
    private String thousandSeparator;
    private String decimalSeparator;
    private String customFormat;
    private List<ZDPCriteria> criteria;
    private List<ZDPUnit> units;
    private String formula;
    /**
     * Type names; toJSON writes a single entry as a string and two or more as an array.
     */
    private List<String> type;

    /**
     * Both checked exceptions that toJSON can raise are wrapped in TapException with
     * INTERNAL_ERROR, so callers of toString see one failure type.
     */
    @Override
    @SneakyThrows
    public String toString() {

        try {

            return toJSON().toString();

        } catch (JsonProcessingException e1) {

            throw new TapException(TapError.INTERNAL_ERROR, e1);

        } catch (JSONException e2) {

            throw new TapException(TapError.INTERNAL_ERROR, e2);
        }

    }

    /**
     * Creates a new ObjectMapper on every call; the Jackson output covers each non-null
     * getter-backed property, and is parsed back so the result can be edited as a JSONObject.
     */
    public JSONObject toJSON() throws JsonProcessingException, JSONException {

        ObjectMapper mapper = new ObjectMapper();

        JSONObject toReturn = new JSONObject(mapper.writeValueAsString(this));

        // Example: type ["string"] becomes "type":"string", while ["null","string"] stays an array
        // and an empty list stays [].
        if (this.type != null && this.type.size() == 1) {

            toReturn.put("type", this.type.get(0));
        }

        return toReturn;
    }

    /**
     * Package-private; stores the lists as given, so instances made without the builder keep
     * whatever mutability the caller's lists have.
     */
    ZSTapProperty(@NonNull String name, String format, String dateformat, String thousandSeparator,
            String decimalSeparator, String customFormat, List<ZDPCriteria> criteria, List<ZDPUnit> units,
            String formula, List<String> type) {
        this.name = name;
        this.format = format;
        this.dateformat = dateformat;
        this.thousandSeparator = thousandSeparator;
        this.decimalSeparator = decimalSeparator;
        this.customFormat = customFormat;
        this.criteria = criteria;
        this.units = units;
        this.formula = formula;
        this.type = type;
    }

    public static ZSTapPropertyBuilder builder() {
        return new ZSTapPropertyBuilder();
    }

    public @NonNull String getName() {
        return this.name;
    }

    public String getFormat() {
        return this.format;
    }

    public String getDateformat() {
        return this.dateformat;
    }

    public String getThousandSeparator() {
        return this.thousandSeparator;
    }

    public String getDecimalSeparator() {
        return this.decimalSeparator;
    }

    public String getCustomFormat() {
        return this.customFormat;
    }

    public List<ZDPCriteria> getCriteria() {
        return this.criteria;
    }

    public List<ZDPUnit> getUnits() {
        return this.units;
    }

    public String getFormula() {
        return this.formula;
    }

    public List<String> getType() {
        return this.type;
    }

    public void setName(@NonNull String name) {
        this.name = name;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void setDateformat(String dateformat) {
        this.dateformat = dateformat;
    }

    public void setThousandSeparator(String thousandSeparator) {
        this.thousandSeparator = thousandSeparator;
    }

    public void setDecimalSeparator(String decimalSeparator) {
        this.decimalSeparator = decimalSeparator;
    }

    public void setCustomFormat(String customFormat) {
        this.customFormat = customFormat;
    }

    public void setCriteria(List<ZDPCriteria> criteria) {
        this.criteria = criteria;
    }

    public void setUnits(List<ZDPUnit> units) {
        this.units = units;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public void setType(List<String> type) {
        this.type = type;
    }

    /**
     * Accumulates values for the constructor; list fields are created on first use and copied in
     * build(), so the builder can keep changing without affecting objects it has built.
     */
    public static class ZSTapPropertyBuilder {
        private String name;
        private String format;
        private String dateformat;
        private String thousandSeparator;
        private String decimalSeparator;
        private String customFormat;
        private ArrayList<ZDPCriteria> criteria;
        private ArrayList<ZDPUnit> units;
        private String formula;
        private ArrayList<String> type;

        ZSTapPropertyBuilder() {
        }

        public ZSTapPropertyBuilder name(@NonNull String name) {

            this.name = name;

            return this;
        }

        public ZSTapPropertyBuilder format(String format) {

            this.format = format;

            return this;
        }

        public ZSTapPropertyBuilder dateformat(String dateformat) {

            this.dateformat = dateformat;

            return this;
        }

        public ZSTapPropertyBuilder thousandSeparator(String thousandSeparator) {

            this.thousandSeparator = thousandSeparator;

            return this;
        }

        public ZSTapPropertyBuilder decimalSeparator(String decimalSeparator) {

            this.decimalSeparator = decimalSeparator;

            return this;
        }

        public ZSTapPropertyBuilder customFormat(String customFormat) {

            this.customFormat = customFormat;

            return this;
        }

        /**
         * Appends a single criterion in call order; nulls and duplicates are kept.
         */
        public ZSTapPropertyBuilder criteria(ZDPCriteria criteria) {

            if (this.criteria == null)
                this.criteria = new ArrayList<ZDPCriteria>();

            this.criteria.add(criteria);

            return this;
        }

        /**
         * Adds the whole collection after any criteria already added; a null collection throws
         * NullPointerException.
         */
        public ZSTapPropertyBuilder criteria(Collection<? extends ZDPCriteria> criteria) {

            if (criteria == null) {

                throw new NullPointerException("criteria cannot be null");
            }

            if (this.criteria == null)
                this.criteria = new ArrayList<ZDPCriteria>();

            this.criteria.addAll(criteria);

            return this;
        }

        public ZSTapPropertyBuilder clearCriteria() {

            if (this.criteria != null)
                this.criteria.clear();

            return this;
        }

        /**
         * Appends one unit, creating the list on first use.
         */
        public ZSTapPropertyBuilder unit(ZDPUnit unit) {

            if (this.units == null)
                this.units = new ArrayList<ZDPUnit>();

            this.units.add(unit);

            return this;
        }

        public ZSTapPropertyBuilder units(Collection<? extends ZDPUnit> units) {

            if (units == null) {

                throw new NullPointerException("units cannot be null");
            }

            if (this.units == null)
                this.units = new ArrayList<ZDPUnit>();

            this.units.addAll(units);

            return this;
        }

        public ZSTapPropertyBuilder clearUnits() {

            if (this.units != null)
                this.units.clear();

            return this;
        }

        public ZSTapPropertyBuilder formula(String formula) {

            this.formula = formula;

            return this;
        }

        /**
         * Each call appends, so type("null").type("string") yields two entries and toJSON then
         * writes an array rather than a single string.
         */
        public ZSTapPropertyBuilder type(String type) {

            if (this.type == null) {

                this.type = new ArrayList<String>();
            }
            
            this.type.add(type);

            return this;
        }

        /**
         * Adds the collection after earlier type names; a null collection throws
         * NullPointerException.
         */
        public ZSTapPropertyBuilder type(Collection<? extends String> type) {

            if (type == null) {

                throw new NullPointerException("type cannot be null");
            }

            if (this.type == null)
                this.type = new ArrayList<String>();

            this.type.addAll(type);

            return this;
        }

        /**
         * Empties the list in place; build() then produces an empty type list, which Jackson
         * writes as [].
         */
        public ZSTapPropertyBuilder clearType() {

            if (this.type != null)
                this.type.clear();

            return this;
        }

        /**
         * Freezes each list as the other builders do: a never-created or empty list gives an empty
         * list, one element a singleton, more an unmodifiable copy.
         */
        public ZSTapProperty build() {

            List<ZDPCriteria> criteria;
            switch (this.criteria == null ? 0 : this.criteria.size()) {
                case 0:
                    criteria = Collections.emptyList();
                    break;
                case 1:
                    criteria = Collections.singletonList(this.criteria.get(0));

                    break;
                default:
                    criteria = Collections.unmodifiableList(new ArrayList<ZDPCriteria>(this.criteria));
            }
            List<ZDPUnit> units;
            switch (this.units == null ? 0 : this.units.size()) {
                case 0:
                    units = Collections.emptyList();
                    break;
                case 1:
                    units = Collections.singletonList(this.units.get(0));
                    break;
                default:
                    units = Collections.unmodifiableList(new ArrayList<ZDPUnit>(this.units));
            }

            List<String> type;
            switch (this.type == null ? 0 : this.type.size()) {
                case 0:
                    type = Collections.emptyList();
                    break;
                case 1:
                    type = Collections.singletonList(this.type.get(0));
                    break;
                default:
                    type = Collections.unmodifiableList(new ArrayList<String>(this.type));
            }

            return new ZSTapProperty(name, format, dateformat, thousandSeparator, decimalSeparator, customFormat,
                    criteria, units, formula, type);
        }

        /**
         * Debug text of the builder's raw state, not the JSON form.
         */
        @Override
        public String toString() {
            return "ZSTapProperty.ZSTapPropertyBuilder(name=" + this.name + ", format=" + this.format + ", dateformat="
                    + this.dateformat + ", thousandSeparator=" + this.thousandSeparator + ", decimalSeparator="
                    + this.decimalSeparator + ", customFormat=" + this.customFormat + ", criteria=" + this.criteria
                    + ", units=" + this.units + ", formula=" + this.formula + ", type=" + this.type + ")";
        }
    }
}
