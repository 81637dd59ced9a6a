/*
 * Holds the handler name constant, whose value matches SASDataspaceHandler's simple class name.
 */
package com.zoho.sas.codeblock;

public class CodeBlockConstants {

public static final String SAS_DATASPACE_HANDLER = "SASDataspaceHandler";
	
}
