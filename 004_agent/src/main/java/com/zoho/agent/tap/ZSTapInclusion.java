/*
 * Inclusion values that ZSTapPropMetaData stores and writes under the JSON key "inclusion".
 */
package com.zoho.agent.tap;

public enum ZSTapInclusion {

	available,
	automatic,
	unsupported
}
