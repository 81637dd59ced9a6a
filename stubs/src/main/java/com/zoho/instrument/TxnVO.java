/*
 * Stand-in for the monitoring agent's TxnVO (com.zoho.instrument), which can't be had: it keeps the figures in memory
 * and logs them instead of sending them to a monitoring server.
 */
package com.zoho.instrument;

public class TxnVO {

	public enum transactionStatus {
		SUCCESSFULL, ROLLBACK, TIMEDOUT
	}
}
