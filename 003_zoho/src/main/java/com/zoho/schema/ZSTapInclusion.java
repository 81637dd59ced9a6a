/*
 * Three inclusion states: available, automatic and unsupported.
 */
package com.zoho.schema;

public enum ZSTapInclusion {
    available, automatic , unsupported
}
