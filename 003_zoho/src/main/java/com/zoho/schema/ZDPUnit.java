/*
 * Describes one measurement unit as read from and written to JSON: its name and symbol, the
 * conversions toBase and fromBase, and flags for base, prefix, disabling, case and spacing. Lombok
 * supplies accessors and toString; the explicit equals and hashCode stop Lombok from generating
 * its own.
 */
package com.zoho.schema;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ZDPUnit {
    private String toBase;
    private String unit;
    private Boolean  disable;
    private String name;
    private Boolean isBase;
    private String fromBase;
    private Boolean isPrefix;
    /**
     * The JSON name is "iCase", while the field and its Lombok accessors use "icase".
     */
    @JsonProperty("iCase")
    private Boolean icase;
    private Boolean iSpace;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o != null && getClass() == o.getClass()) {
            ZDPUnit zdpUnit = (ZDPUnit) o;
            // All nine fields take part, and two null values count as equal; hashCode uses the
            // same fields, so equal units hash alike.
            return Objects.equals(toBase, zdpUnit.toBase) && Objects.equals(unit, zdpUnit.unit)
                    && Objects.equals(disable, zdpUnit.disable) && Objects.equals(name, zdpUnit.name)
                    && Objects.equals(isBase, zdpUnit.isBase) && Objects.equals(fromBase, zdpUnit.fromBase)
                    && Objects.equals(isPrefix, zdpUnit.isPrefix) && Objects.equals(icase, zdpUnit.icase)
                    && Objects.equals(iSpace, zdpUnit.iSpace);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(toBase, unit, disable, name, isBase, fromBase, isPrefix, icase, iSpace);
    }
}
