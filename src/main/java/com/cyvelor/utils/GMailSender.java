package com.cyvelor.utils;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends a plain-text mail through an SMTP server with the account it is given. The server is
 * Gmail's unless the settings mail.smtp.host and mail.smtp.port name another; port 465 is
 * spoken over SSL.
 */
public class GMailSender extends Authenticator {

	private static final String DEFAULT_HOST = "smtp.gmail.com";
	private static final String DEFAULT_PORT = "465";

	private final String mUser;
	private final String mPassword;
	private final Session mSession;

	public GMailSender(String user, String password) {
		mUser = user;
		mPassword = password;

		// Host and port can each be set by system properties; the port defaults to 465.
		String port = System.getProperty("mail.smtp.port", DEFAULT_PORT);
		Properties props = new Properties();
		props.setProperty("mail.transport.protocol", "smtp");
		props.setProperty("mail.smtp.host", System.getProperty("mail.smtp.host", DEFAULT_HOST));
		props.setProperty("mail.smtp.port", port);
		props.setProperty("mail.smtp.auth", "true");
		// SSL is on only when the port string is exactly "465"; any other port is spoken without
		// SSL.
		props.setProperty("mail.smtp.ssl.enable", Boolean.toString(DEFAULT_PORT.equals(port)));
		// This object is the session's Authenticator, so getPasswordAuthentication gives the login
		// when the server asks.
		mSession = Session.getInstance(props, this);
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication(mUser, mPassword);
	}

	/** Sends the mail; recipients is one address or several separated by commas. */
	public synchronized void sendMail(String subject, String body, String sender, String recipients)
			throws MessagingException {
		MimeMessage message = new MimeMessage(mSession);
		message.setSender(new InternetAddress(sender));
		message.setFrom(new InternetAddress(sender));
		message.setSubject(subject, "UTF-8");
		message.setText(body, "UTF-8");
		// parse takes a comma-separated list and throws AddressException on a malformed address.
		message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipients));
		// Connects, sends and closes again for every mail.
		Transport.send(message);
	}
}
