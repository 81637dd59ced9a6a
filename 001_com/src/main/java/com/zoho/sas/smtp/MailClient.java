/*
 * Builds and sends SMTP email through Jakarta Mail, either as a single-body message or as an HTML
 * body with inline file parts. Connection settings are fixed and checked in the constructor, so a
 * constructed client has a host and port, and has credentials whenever auth is required. Each send
 * calls prepareMessage, which gets a new Session from getSession built from the stored settings
 * plus any caller properties. prepareMessage then fills in sender, recipients, subject, date and
 * headers; the caller sets the content, and Transport.send delivers it. pathToByteArray turns file
 * paths into the byte map that sendMultipartMail takes.
 */
package com.zoho.sas.smtp;

import jakarta.activation.DataHandler;
import jakarta.mail.Authenticator;
import jakarta.mail.BodyPart;
import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;

public class MailClient {

	/**
	 * Property keys read by the Jakarta Mail SMTP provider; getSession writes the session settings
	 * under these names.
	 */
	public static final String SMTP_HOST = "mail.smtp.host";
	public static final String SMTP_PORT = "mail.smtp.port";
	public static final String SMTP_AUTH = "mail.smtp.auth";
	public static final String SMTP_TLS_ENABLE = "mail.smtp.starttls.enable";
	public static final String SMTP_TLS_TRUST = "mail.smtp.ssl.trust";
	
	private static final String TRUE = "true"; 	
	private static final String FALSE = "false"; 
	
	private String host;
	private Integer port;
	private String username;
	private String password;
	/**
	 * A null authReq is treated as false wherever it is read.
	 */
	private Boolean authReq;
	/**
	 * The constructor overwrites this default, possibly with null, which getSession treats as TLS
	 * off.
	 */
	private Boolean isTLSEnabled = false;
	
	/**
	 * Collects the name of each missing setting, each followed by a comma; username and password
	 * are checked only when authReq is true, and the literal text "null" counts as missing.
	 */
	private String checkParam() {
		
		StringBuilder err = new StringBuilder();
		if (host == null || host.equals("")) {
			err.append("Host,");
		}
		if (port == null) {
			err.append("Port,");
		}
		if (authReq != null && authReq) {
			if (username == null || username.equals("null") || username.equals("")) {
				err.append("Username,");
			}
			if (password == null || password.equals("null") || password.equals("")) {
				err.append("Password,");
			}
		}
		// Returns "" when nothing was appended; otherwise it drops the trailing comma, so a
		// missing host and password give "Host,Password is null or empty".
		return (err != null && err.toString().equals("")) ? "" : err.deleteCharAt(err.length() - 1).toString() + " is null or empty"; 
	}
	
	/**
	 * All fields are stored before validation, so a bad configuration fails here with checkParam's
	 * list instead of at send time.
	 */
	public MailClient(String host, Integer port, Boolean authReq, String username, String password, Boolean isTLSEnabled) throws Exception {

		this.host = host;
		this.port = port;
		this.username = username;
		this.password = password;
		this.authReq = authReq;
		this.isTLSEnabled = isTLSEnabled;
		String error = checkParam();
		if (!error.equals("")) {
			throw new Exception("Exception while initializing MailClient : " + error);
		}
	}

	/**
	 * The shorter overloads pass null for cc, then null for extra properties and headers.
	 */
	public void sendMail(String from, String to, String subject, String content, String contentType) throws Exception {
		sendMail(from, to, null, subject, content, contentType);
	}

	public void sendMail(String from, String to, String cc, String subject, String content, String contentType) throws Exception {
		sendMail(from, to, cc, subject, content, contentType, null, null);
	}

	public void sendMail(String from, String to, String cc, String subject, String content, String contentType, Properties extraProps, Map<String, String> headers) throws Exception {

		MimeMessage message = prepareMessage(from, to, cc, subject, extraProps, headers);
		// contentType is a MIME type string such as "text/html", applied to the whole message
		// body.
		message.setContent(content, contentType);
		Transport.send(message);
	}
	
	/**
	 * content becomes the first, text/html part of a multipart/related message, and each file
	 * follows as an inline part; because each file's Content-ID is its map key, the HTML can refer
	 * to it with a cid: URL.
	 */
	public void sendMultipartMail(String from, String to, String cc, String subject, String content, Map<String, ByteArrayOutputStream> files, Properties extraProps, Map<String, String> headers) throws Exception {

		MimeMessage message = prepareMessage(from, to, cc, subject, extraProps, headers);
		MimeMultipart multipart = new MimeMultipart("related");
		BodyPart messageBodyPart = new MimeBodyPart();
		messageBodyPart.setContent(content, "text/html");
		multipart.addBodyPart(messageBodyPart);
		convertFilesToMultipart(multipart, files);
		message.setContent(multipart);
		Transport.send(message);
	}
	
	/**
	 * to is parsed as a comma-separated address list, and cc, when present, is added as CC
	 * recipients. Headers are applied last with setHeader, so a map entry replaces a header of the
	 * same name set above, such as Subject.
	 */
	private MimeMessage prepareMessage(String from, String to, String cc, String subject, Properties extraProps, Map<String, String> headers) throws Exception {

		Session session = getSession(extraProps);
		MimeMessage msg = new MimeMessage(session);
		msg.setSubject(subject);
		msg.setFrom(new InternetAddress(from));
		msg.setSentDate(new Date());
		InternetAddress[] toAdds = InternetAddress.parse(to);
		msg.setRecipients(Message.RecipientType.TO, toAdds);
		if (cc != null) {
			msg.addRecipients(Message.RecipientType.CC, cc);
		}
		if (headers != null && !headers.isEmpty()) {
			for (Entry<String, String> map : headers.entrySet()) {
				msg.setHeader(map.getKey(), map.getValue());
			}
		}
		return msg;
	}
	
	/**
	 * A null or empty map adds nothing. Each entry becomes an inline application/octet-stream part
	 * whose key is both the file name and the Content-ID in angle brackets; the key "logo.png"
	 * gives <logo.png>.
	 */
	private void convertFilesToMultipart (MimeMultipart multipart, Map<String, ByteArrayOutputStream> files) throws Exception {
		
		if (files != null && files.size() > 0) {
			for (Entry<String, ByteArrayOutputStream> map : files.entrySet()) {
				MimeBodyPart filesPart = new MimeBodyPart(); 
				ByteArrayDataSource fileSource = new ByteArrayDataSource(map.getValue().toByteArray(), "application/octet-stream"); 
				filesPart.setDisposition("inline"); 
				filesPart.setContentID("<" + map.getKey() + ">"); 
				filesPart.setDataHandler (new DataHandler(fileSource));
				filesPart.setFileName(map.getKey());
				multipart.addBodyPart(filesPart);
			}
		}
	}
	
	/**
	 * Reads each file fully into memory and keeps the key from the path map, giving the shape
	 * sendMultipartMail takes. Null or empty input yields an empty map, and a file that can't be
	 * read throws from readAllBytes and ends the whole call.
	 */
	public Map<String, ByteArrayOutputStream> pathToByteArray(Map<String, String> filePaths) throws Exception {
		
		Map<String, ByteArrayOutputStream> fileBytes = new HashMap<>();
		if (filePaths != null && filePaths.size() > 0) {
			for (Entry<String, String> map : filePaths.entrySet()) {
				byte[] bytes = Files.readAllBytes(Paths.get(map.getValue()));
				ByteArrayOutputStream outputStream= new ByteArrayOutputStream(bytes.length);
				outputStream.write(bytes, 0, bytes.length);
				fileBytes.put(map.getKey(), outputStream);
			}
		}
		return fileBytes;
	}
	
	/**
	 * Host and port are set before the merge, so extraProps can override them. The TLS and auth
	 * keys are set after it, so the same keys in extraProps are overwritten.
	 */
	private Session getSession(Properties extraProps) throws Exception {

		//Preparing basic session properties 
		Properties sessionProp = new Properties();
		sessionProp.setProperty(MailClient.SMTP_HOST, host);
		sessionProp.setProperty(MailClient.SMTP_PORT, String.valueOf(port));

		//Setting optional properties
		if (extraProps != null && !extraProps.isEmpty()) {
			sessionProp.putAll(extraProps);
		}

		Session session = null;
		// A null flag is treated as TLS off.
		if (isTLSEnabled != null && isTLSEnabled) {
			sessionProp.setProperty(MailClient.SMTP_TLS_ENABLE, MailClient.TRUE);
			// The TLS certificate is validated and must match the configured host.
			sessionProp.setProperty("mail.smtp.ssl.checkserveridentity", MailClient.TRUE);						
		}
		if (authReq != null && authReq) {
			sessionProp.setProperty(MailClient.SMTP_AUTH, MailClient.TRUE);
			//Getting user authenticated smtp client session  
			Authenticator auth = new SMTPAuthenticator(username, password);
			session = Session.getInstance(sessionProp, auth);
		} else {
			sessionProp.setProperty(MailClient.SMTP_AUTH, MailClient.FALSE);
			//Getting anonymous smtp client session  
			session = Session.getInstance(sessionProp);
		}
		return session;
	}
}
