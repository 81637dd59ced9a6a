/*
 * Holds one filter criterion for a column: its position, operator, optional negate, range and case
 * flags, and the values to compare against. Jackson reads and writes it, skips unknown properties
 * and leaves null fields out. The hand-written toString, equals and hashCode replace the ones
 * Lombok would generate.
 */
package com.zoho.schema;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

@AllArgsConstructor
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ZDPCriteria {

    @NonNull
    private int index;

    @NonNull
    private ZDPCriteriaType type;

    private Boolean negate;

    private Boolean  isRange;

    @NonNull
    private List<Object> values ;

    @JsonProperty("iCase")
    private Boolean icase;

    /**
     * The index is left out of this JSON text, so two criteria that differ only in index print the
     * same text even though equals tells them apart. org.json drops a key whose value is null, so
     * unset flags are absent rather than null.
     */
    public String toString()
    {
        try {
			JSONObject toReturn = new JSONObject();
			toReturn.put("negate", this.negate);
			toReturn.put("isRange", this.isRange);
			toReturn.put("iCase", this.icase);
			toReturn.put("values", this.values);
			toReturn.put("type", this.type.getType());
			return toReturn.toString();
		} catch (JSONException e) {
			// A JSONException yields an empty string rather than an exception, so callers cannot
			// tell a failure from empty output.
			return "";
		}
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) {
            return true;
        }
        if (o != null && getClass() == o.getClass()) {
            ZDPCriteria criteria = (ZDPCriteria) o;
            // Enum constants are singletons, so comparing type with == is enough; every nullable
            // field goes through Objects.equals.
            return index == criteria.index && type == criteria.type && Objects.equals(negate, criteria.negate)
                    && Objects.equals(isRange, criteria.isRange) && Objects.equals(values, criteria.values)
                    && Objects.equals(icase, criteria.icase);
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(index, type, negate, isRange, values, icase);
    }

}
