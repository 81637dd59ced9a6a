/*
 * Three addAccount overloads take a login name and keyz: bare, with a Long localSQID, or with a
 * DataObject and optional plugin strings.
 */
package com.adventnet.sas.signup;

import com.adventnet.persistence.DataObject;

import java.rmi.RemoteException;

public interface SignupLocal {

	public void addAccount(String loginName, String keyz) throws RemoteException, Exception;

	public void addAccount(String loginName, Long localSQID, String keyz) throws RemoteException, Exception;

	public void addAccount(String loginName, DataObject dao, String keyz, String... plugin) throws RemoteException, Exception;
}
