/*
 * Stand-in for the mail server that the feedback mail goes to (Gmail's SMTP by default): a small
 * plain SMTP server on 127.0.0.1 (HELO/EHLO, AUTH LOGIN and PLAIN with any credentials, MAIL FROM,
 * RCPT TO, DATA, RSET, NOOP, QUIT; no STARTTLS). Each mail received is kept in memory (sender,
 * recipients, raw data, and subject and body read from the data) and written to the folder it is
 * given: the raw message as mail-<time>-<n>.eml and a readable record appended to mails.txt.
 *
 * Start: java -cp target/classes standin.SmtpStandIn <mail-folder> [port]
 */
package standin;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmtpStandIn {

	public static final int DEFAULT_PORT = 2525;

	/** One received mail. */
	public static final class Mail {
		public final String sender;
		public final List<String> recipients;
		/** The message as sent after DATA (headers and body), dot-unstuffed. */
		public final String data;
		public final String subject;
		/** The text body, decoded (transfer encoding, charset; the first text part of a multipart). */
		public final String body;

		Mail(String sender, List<String> recipients, String data, String subject, String body) {
			this.sender = sender;
			this.recipients = recipients;
			this.data = data;
			this.subject = subject;
			this.body = body;
		}
	}

	private final File mFolder;
	private final int mPort;
	private final List<Mail> mMails = Collections.synchronizedList(new ArrayList<>());
	private final List<Socket> mClients = Collections.synchronizedList(new ArrayList<>());
	private ServerSocket mServerSocket;

	public SmtpStandIn(File folder, int port) {
		mFolder = folder;
		mPort = port;
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.err.println("usage: standin.SmtpStandIn <mail-folder> [port]");
			System.exit(2);
		}
		int port = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT;
		new SmtpStandIn(new File(args[0]), port).start();
		System.out.println("SmtpStandIn on 127.0.0.1:" + port + ", mails into "
				+ new File(args[0], "mails.txt").getAbsolutePath());
	}

	public void start() throws IOException {
		mFolder.mkdirs();
		mServerSocket = new ServerSocket(mPort, 50, InetAddress.getByName("127.0.0.1"));
		Thread acceptor = new Thread(() -> {
			while (!mServerSocket.isClosed()) {
				try {
					Socket client = mServerSocket.accept();
					mClients.add(client);
					new Thread(() -> serve(client), "smtp-session").start();
				} catch (IOException e) {
					// closed by stop()
				}
			}
		}, "smtp-accept");
		acceptor.start();
	}

	public void stop() {
		try {
			mServerSocket.close();
			synchronized (mClients) {
				for (Socket client : mClients) {
					client.close();
				}
			}
		} catch (IOException e) {
			// nothing left to do
		}
	}

	/** The mails received so far, oldest first. */
	public List<Mail> getMails() {
		synchronized (mMails) {
			return new ArrayList<>(mMails);
		}
	}

	private void serve(Socket socket) {
		try (Socket s = socket) {
			// ISO-8859-1 keeps every byte as one char, so 8-bit data comes through unchanged.
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
			OutputStream out = s.getOutputStream();
			reply(out, "220 localhost SmtpStandIn ESMTP");
			String sender = null;
			List<String> recipients = new ArrayList<>();
			String line;
			while ((line = in.readLine()) != null) {
				String[] words = line.trim().split("\\s+");
				String command = words[0].toUpperCase(Locale.ROOT);
				if (command.equals("HELO")) {
					reply(out, "250 localhost");
				} else if (command.equals("EHLO")) {
					// Gmail's server offers STARTTLS and requires it before AUTH; this stub offers
					// neither.
					reply(out, "250-localhost\r\n250-8BITMIME\r\n250 AUTH LOGIN PLAIN");
				} else if (command.equals("AUTH")) {
					// Every credential is accepted, and MAIL also works without AUTH. Gmail's
					// server rejects wrong credentials and unauthenticated sending.
					auth(words, in, out);
				} else if (command.equals("MAIL")) {
					sender = address(line);
					recipients = new ArrayList<>();
					reply(out, "250 2.1.0 OK");
				} else if (command.equals("RCPT")) {
					if (sender == null) {
						reply(out, "503 5.5.1 MAIL first");
					} else {
						recipients.add(address(line));
						reply(out, "250 2.1.5 OK");
					}
				} else if (command.equals("DATA")) {
					if (recipients.isEmpty()) {
						reply(out, "503 5.5.1 RCPT first");
						continue;
					}
					reply(out, "354 End data with <CR><LF>.<CR><LF>");
					StringBuilder data = new StringBuilder();
					while ((line = in.readLine()) != null && !line.equals(".")) {
						data.append(line.startsWith(".") ? line.substring(1) : line).append("\r\n");
					}
					// The mail is only kept and written to the folder; a real server would relay
					// it to the recipients.
					int number = received(sender, recipients, data.toString());
					reply(out, "250 2.0.0 OK queued as " + number);
					sender = null;
					recipients = new ArrayList<>();
				} else if (command.equals("RSET")) {
					sender = null;
					recipients = new ArrayList<>();
					reply(out, "250 2.0.0 OK");
				} else if (command.equals("NOOP")) {
					reply(out, "250 2.0.0 OK");
				} else if (command.equals("QUIT")) {
					reply(out, "221 2.0.0 Bye");
					break;
				} else {
					reply(out, "502 5.5.2 Command not recognized");
				}
			}
		} catch (IOException e) {
			// the client went away
		} finally {
			mClients.remove(socket);
		}
	}

	/** AUTH LOGIN or PLAIN, with or without the initial response; every credential is accepted. */
	private static void auth(String[] words, BufferedReader in, OutputStream out) throws IOException {
		String mechanism = words.length > 1 ? words[1].toUpperCase(Locale.ROOT) : "";
		if (mechanism.equals("LOGIN")) {
			if (words.length < 3) {
				reply(out, "334 VXNlcm5hbWU6");
				in.readLine();
			}
			reply(out, "334 UGFzc3dvcmQ6");
			in.readLine();
		} else if (mechanism.equals("PLAIN")) {
			if (words.length < 3) {
				reply(out, "334 ");
				in.readLine();
			}
		} else {
			reply(out, "504 5.5.4 Unrecognized authentication type");
			return;
		}
		reply(out, "235 2.7.0 Authentication successful");
	}

	private int received(String sender, List<String> recipients, String raw) throws IOException {
		String data = new String(raw.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
		Map<String, String> headers = new HashMap<>();
		String body = part(raw, headers);
		Mail mail = new Mail(sender, recipients, data, decodeWords(headers.getOrDefault("subject", "")), body);
		int number;
		synchronized (mMails) {
			mMails.add(mail);
			number = mMails.size();
			String name = "mail-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date()) + "-" + number + ".eml";
			try (OutputStream eml = new FileOutputStream(new File(mFolder, name))) {
				eml.write(raw.getBytes(StandardCharsets.ISO_8859_1));
			}
			try (Writer log = new java.io.OutputStreamWriter(new FileOutputStream(new File(mFolder, "mails.txt"), true),
					StandardCharsets.UTF_8)) {
				log.write("=== mail " + number + " (" + name + ")\nSender: " + sender + "\nRecipients: "
						+ String.join(", ", recipients) + "\nSubject: " + mail.subject + "\n\n" + body
						+ (body.endsWith("\n") ? "" : "\n") + "=== end\n");
			}
		}
		return number;
	}

	/**
	 * Reads one MIME entity (raw, one char a byte): fills its headers (names in lower case,
	 * continuation lines unfolded) and gives its text: decoded by transfer encoding and charset,
	 * or for a multipart the text of its first text/plain part (else its first part).
	 */
	private static String part(String raw, Map<String, String> headers) {
		int split = raw.indexOf("\r\n\r\n");
		String head = split < 0 ? raw : raw.substring(0, split);
		String content = split < 0 ? "" : raw.substring(split + 4);
		for (String field : head.replaceAll("\r\n[ \t]+", " ").split("\r\n")) {
			int colon = field.indexOf(':');
			if (colon > 0) {
				headers.putIfAbsent(field.substring(0, colon).trim().toLowerCase(Locale.ROOT), field.substring(colon + 1).trim());
			}
		}
		String type = headers.getOrDefault("content-type", "text/plain");
		if (type.toLowerCase(Locale.ROOT).startsWith("multipart/")) {
			String boundary = parameter(type, "boundary");
			String first = null;
			for (String piece : content.split(Pattern.quote("--" + boundary))) {
				if (piece.startsWith("--") || piece.trim().isEmpty()) {
					continue;
				}
				Map<String, String> partHeaders = new HashMap<>();
				String text = part(piece.replaceFirst("^\r\n", ""), partHeaders);
				if (partHeaders.getOrDefault("content-type", "text/plain").toLowerCase(Locale.ROOT).startsWith("text/plain")) {
					return text;
				}
				first = first == null ? text : first;
			}
			return first == null ? "" : first;
		}
		byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
		String encoding = headers.getOrDefault("content-transfer-encoding", "").toLowerCase(Locale.ROOT);
		if (encoding.equals("base64")) {
			bytes = Base64.getMimeDecoder().decode(bytes);
		} else if (encoding.equals("quoted-printable")) {
			bytes = quotedPrintable(content, false);
		}
		String charset = parameter(type, "charset");
		return new String(bytes, charset == null ? StandardCharsets.UTF_8 : Charset.forName(charset)).replace("\r\n", "\n");
	}

	private static String parameter(String headerValue, String name) {
		Matcher m = Pattern.compile(";\\s*" + name + "=\"?([^\";]+)\"?", Pattern.CASE_INSENSITIVE).matcher(headerValue);
		return m.find() ? m.group(1).trim() : null;
	}

	/** RFC 2047 encoded words (=?charset?B|Q?text?=); the blanks between two of them go. */
	private static String decodeWords(String value) {
		Matcher m = Pattern.compile("=\\?([^?]+)\\?([BbQq])\\?([^?]*)\\?=").matcher(
				value.replaceAll("(\\?=)\\s+(=\\?)", "$1$2"));
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			byte[] bytes = m.group(2).equalsIgnoreCase("B") ? Base64.getMimeDecoder().decode(m.group(3))
					: quotedPrintable(m.group(3), true);
			m.appendReplacement(sb, Matcher.quoteReplacement(new String(bytes, Charset.forName(m.group(1)))));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/** Quoted-printable (one char a byte); in an encoded word "_" is a blank. */
	private static byte[] quotedPrintable(String text, boolean word) {
		String s = text.replace("=\r\n", "");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '=' && i + 2 < s.length()) {
				bytes.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			} else {
				bytes.write(word && c == '_' ? ' ' : c);
			}
		}
		return bytes.toByteArray();
	}

	/** The address between angle brackets of "MAIL FROM:<a@b>" or "RCPT TO:<a@b>". */
	private static String address(String line) {
		int start = line.indexOf('<');
		int end = line.indexOf('>', start + 1);
		if (start >= 0 && end > start) {
			return line.substring(start + 1, end);
		}
		return line.substring(line.indexOf(':') + 1).trim();
	}

	private static void reply(OutputStream out, String text) throws IOException {
		out.write((text + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
	}
}
