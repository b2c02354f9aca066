package com.ik.ovu.gmailsender;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends plain-text mail through an SMTP server, logged in as the given account. The server is
 * read from the system properties "gmailsender.host", "gmailsender.port" and "gmailsender.ssl"
 * when the sender is built; they default to Gmail's SMTP server, smtp.gmail.com:465 over SSL.
 */
public class GMailSender {
    public static final String HOST_PROPERTY = "gmailsender.host";
    public static final String PORT_PROPERTY = "gmailsender.port";
    public static final String SSL_PROPERTY = "gmailsender.ssl";

    private final Session session;

    public GMailSender(final String user, final String password) {
        Properties props = new Properties();
        props.setProperty("mail.transport.protocol", "smtp");
        props.setProperty("mail.smtp.host", System.getProperty(HOST_PROPERTY, "smtp.gmail.com"));
        props.setProperty("mail.smtp.port", System.getProperty(PORT_PROPERTY, "465"));
        props.setProperty("mail.smtp.ssl.enable", System.getProperty(SSL_PROPERTY, "true"));
        props.setProperty("mail.smtp.auth", "true");
        session = Session.getInstance(props, new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(user, password);
            }
        });
    }

    /**
     * Blocks until the server has accepted the mail; any failure is thrown. recipients is one
     * address or a comma-separated list.
     */
    public void sendMail(String subject, String body, String sender, String recipients) throws Exception {
        MimeMessage message = new MimeMessage(session);
        message.setFrom(new InternetAddress(sender));
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipients));
        message.setSubject(subject, "UTF-8");
        message.setText(body, "UTF-8");
        Transport.send(message);
    }
}
