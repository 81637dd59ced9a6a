package com.zoho.sas.smtp;

import jakarta.mail.Authenticator;
import jakarta.mail.PasswordAuthentication;

/**
 * Hands the configured SMTP user name and password to the mail session when the server asks.
 */
class SMTPAuthenticator extends Authenticator {

	private final String username;
	private final String password;

	SMTPAuthenticator(String username, String password) {
		this.username = username;
		this.password = password;
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication(username, password);
	}
}
