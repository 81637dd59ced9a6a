/*
 * Names the GridCertificateAuthority table and its three columns, ID, CA_KEY and CA_PASSPHRASE, at
 * positions 1 to 3.
 */
package com.zoho.dd.sas;

public final class GRIDCERTIFICATEAUTHORITY
{
private GRIDCERTIFICATEAUTHORITY()
{
}
public static final String TABLE= "GridCertificateAuthority";
public static final String ID= "ID";
public static final int ID_IDX = 1;
public static final String CA_KEY= "CA_KEY";
public static final int CA_KEY_IDX = 2;
public static final String CA_PASSPHRASE= "CA_PASSPHRASE";
public static final int CA_PASSPHRASE_IDX = 3;
}
