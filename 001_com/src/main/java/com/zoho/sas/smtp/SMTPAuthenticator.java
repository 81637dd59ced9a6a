package com.zoho.sas.smtp;

import jakarta.mail.Authenticator;
import jakarta.mail.PasswordAuthentication;

/**
 * Logs in to the mail server with a user name and password.
 */
public class SMTPAuthenticator extends Authenticator {

	private final String username;
	private final String password;

	public SMTPAuthenticator(String username, String password) {
		this.username = username;
		this.password = password;
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication(username, password);
	}
}
