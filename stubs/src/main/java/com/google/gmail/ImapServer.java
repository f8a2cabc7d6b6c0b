package com.google.gmail;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimePart;
import javax.mail.internet.ParameterList;

/**
 * Stand-in for Gmail's IMAP server, which can't be reached here: a plain socket server on
 * 127.0.0.1 with Gmail's mailbox shape (INBOX, and [Gmail] holding All Mail, Drafts, Sent Mail
 * flagged \Sent, and Trash) that serves the MIME messages handed to it as the sent mail. It speaks
 * the part of IMAP4rev1 that JavaMail uses to read them: CAPABILITY, AUTHENTICATE XOAUTH2 (for the
 * token it was given), LIST, EXAMINE, NOOP, SEARCH SENTSINCE, FETCH of BODYSTRUCTURE and body
 * sections, and LOGOUT. Like Gmail, it sends no capabilities in its greeting or login reply.
 */
public class ImapServer implements Runnable {
	private static final Pattern FETCH_ITEM = Pattern.compile("BODYSTRUCTURE|BODY(?:\\.PEEK)?\\[([^\\]]*)\\](?:<(\\d+)\\.(\\d+)>)?");
	private final ServerSocket serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
	private final String token;
	private final List<MimeMessage> sent = new ArrayList<MimeMessage>();
	/** The flag Sent Mail is listed with; another value leaves no folder flagged \Sent */
	public String sentFlag = "\\Sent";
	/** The number of sessions the client logged out of */
	public volatile int logouts;

	public ImapServer(String token, List<MimeMessage> sentMail) throws IOException, MessagingException {
		this.token = token;
		for (MimeMessage message : sentMail) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			message.writeTo(bytes);
			sent.add(new MimeMessage(null, new ByteArrayInputStream(bytes.toByteArray())));
		}
		Thread thread = new Thread(this, "ImapServer");
		thread.setDaemon(true);
		thread.start();
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	@Override
	public void run() {
		while (true) {
			try {
				final Socket socket = serverSocket.accept();
				new Thread(() -> {
					try (Socket open = socket) {
						serve(open);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}).start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket socket) throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
		OutputStream out = socket.getOutputStream();
		out.write("* OK Gimap ready for requests\r\n".getBytes(StandardCharsets.ISO_8859_1));
		List<MimeMessage> selected = Collections.emptyList();
		for (String line; (line = in.readLine()) != null;) {
			String[] request = (line + " ").split(" ", 3);
			String command = request[1].toUpperCase(Locale.US);
			String args = request[2].trim();
			StringBuilder reply = new StringBuilder();
			String result = "OK " + command + " completed";
			switch (command) {
			case "CAPABILITY":
				reply.append("* CAPABILITY IMAP4rev1 SASL-IR AUTH=XOAUTH2\r\n");
				break;
			case "AUTHENTICATE":
				String response = new String(Base64.getDecoder().decode(args.substring(args.indexOf(' ') + 1)), StandardCharsets.ISO_8859_1);
				if (!args.startsWith("XOAUTH2 ") || !response.contains("\u0001auth=Bearer " + token + "\u0001")) {
					result = "NO [AUTHENTICATIONFAILED] Invalid credentials (Failure)";
				}
				break;
			case "LIST":
				list(reply, args.substring(args.indexOf(' ') + 1).replace("\"", ""));
				break;
			case "EXAMINE":
				selected = args.replace("\"", "").equals("[Gmail]/Sent Mail") ? sent : Collections.<MimeMessage>emptyList();
				reply.append("* FLAGS (\\Seen)\r\n* ").append(selected.size()).append(" EXISTS\r\n* 0 RECENT\r\n* OK [UIDVALIDITY 1] UIDs valid\r\n");
				result = "OK [READ-ONLY] EXAMINE completed";
				break;
			case "SEARCH":
				search(reply, selected, args);
				break;
			case "FETCH":
				String[] fetch = args.split(" ", 2);
				for (int number : numbers(fetch[0], selected.size())) {
					fetch(reply, number, selected.get(number - 1), fetch[1]);
				}
				break;
			case "LOGOUT":
				logouts++;
				reply.append("* BYE LOGOUT Requested\r\n");
				break;
			case "NOOP":
				break;
			default:
				result = "BAD Unknown command";
			}
			out.write((reply + request[0] + " " + result + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
			if (command.equals("LOGOUT")) {
				return;
			}
		}
	}

	private void list(StringBuilder reply, String pattern) {
		String[][] folders = {{"INBOX", "\\HasNoChildren"}, {"[Gmail]", "\\HasChildren \\Noselect"}, {"[Gmail]/All Mail", "\\All \\HasNoChildren"},
				{"[Gmail]/Drafts", "\\Drafts \\HasNoChildren"}, {"[Gmail]/Sent Mail", "\\HasNoChildren " + sentFlag}, {"[Gmail]/Trash", "\\HasNoChildren \\Trash"}};
		String regex = Pattern.quote(pattern).replace("*", "\\E.*\\Q").replace("%", "\\E[^/]*\\Q");
		for (String[] folder : folders) {
			if (folder[0].matches(regex)) {
				reply.append("* LIST (").append(folder[1].trim()).append(") \"/\" \"").append(folder[0]).append("\"\r\n");
			}
		}
	}

	/** SEARCH [SENTSINCE date] ...: IMAP compares the sent dates by day */
	private static void search(StringBuilder reply, List<MimeMessage> selected, String args) throws Exception {
		Matcher since = Pattern.compile("SENTSINCE (\\S+)", Pattern.CASE_INSENSITIVE).matcher(args);
		SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.US);
		String sinceDay = since.find() ? day.format(new SimpleDateFormat("d-MMM-yyyy", Locale.US).parse(since.group(1))) : "";
		reply.append("* SEARCH");
		for (int i = 0; i < selected.size(); i++) {
			if (day.format(selected.get(i).getSentDate()).compareTo(sinceDay) >= 0) {
				reply.append(' ').append(i + 1);
			}
		}
		reply.append("\r\n");
	}

	/** The message numbers of a sequence set such as 1:4,7 */
	private static List<Integer> numbers(String set, int count) {
		List<Integer> numbers = new ArrayList<Integer>();
		for (String range : set.split(",")) {
			String[] ends = range.replace("*", String.valueOf(count)).split(":");
			for (int n = Integer.parseInt(ends[0]); n <= Integer.parseInt(ends[ends.length - 1]); n++) {
				numbers.add(n);
			}
		}
		return numbers;
	}

	private static void fetch(StringBuilder reply, int number, MimeMessage message, String items) throws Exception {
		reply.append("* ").append(number).append(" FETCH (");
		Matcher item = FETCH_ITEM.matcher(items);
		for (String separator = ""; item.find(); separator = " ") {
			reply.append(separator);
			if (item.group(1) == null) {
				reply.append("BODYSTRUCTURE ").append(structure(message));
				continue;
			}
			String data = section(message, item.group(1));
			reply.append("BODY[").append(item.group(1)).append(']');
			if (item.group(2) != null) {
				int start = Math.min(Integer.parseInt(item.group(2)), data.length());
				data = data.substring(start, Math.min(data.length(), start + Integer.parseInt(item.group(3))));
				reply.append('<').append(start).append('>');
			}
			reply.append(" {").append(data.length()).append("}\r\n").append(data);
		}
		reply.append(")\r\n");
	}

	/** The text of a body section: HEADER.FIELDS (names), TEXT, or the number of a part */
	private static String section(MimeMessage message, String section) throws Exception {
		if (section.startsWith("HEADER.FIELDS")) {
			StringBuilder header = new StringBuilder();
			for (Enumeration<String> lines = message.getMatchingHeaderLines(section.replaceAll(".*\\((.*)\\)", "$1").split(" ")); lines.hasMoreElements();) {
				header.append(lines.nextElement()).append("\r\n");
			}
			return header.append("\r\n").toString();
		}
		return raw(section.equals("TEXT") ? message : ((Multipart) message.getContent()).getBodyPart(Integer.parseInt(section) - 1));
	}

	/** The body of a part as it stands in the message, transfer encoding kept */
	private static String raw(Part part) throws Exception {
		InputStream in = part instanceof MimeMessage ? ((MimeMessage) part).getRawInputStream() : ((MimeBodyPart) part).getRawInputStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int b; (b = in.read()) != -1;) {
			bytes.write(b);
		}
		return bytes.toString("ISO-8859-1");
	}

	private static String structure(Part part) throws Exception {
		ContentType type = new ContentType(part.getContentType());
		StringBuilder s = new StringBuilder("(");
		if (part.isMimeType("multipart/*")) {
			Multipart multipart = (Multipart) part.getContent();
			for (int i = 0; i < multipart.getCount(); i++) {
				s.append(structure(multipart.getBodyPart(i)));
			}
			return s.append(' ').append(quote(type.getSubType())).append(' ').append(parameters(type.getParameterList())).append(" NIL NIL)").toString();
		}
		String body = raw(part);
		String encoding = ((MimePart) part).getEncoding();
		s.append(quote(type.getPrimaryType())).append(' ').append(quote(type.getSubType())).append(' ').append(parameters(type.getParameterList()))
				.append(" NIL NIL ").append(quote(encoding == null ? "7BIT" : encoding)).append(' ').append(body.length());
		if (part.isMimeType("text/*")) {
			s.append(' ').append(body.split("\n", -1).length - 1);
		}
		return s.append(" NIL ").append(part.getDisposition() == null ? "NIL" : "(" + quote(part.getDisposition()) + " NIL)").append(" NIL)").toString();
	}

	private static String parameters(ParameterList list) {
		StringBuilder s = new StringBuilder();
		for (Enumeration<String> names = list == null ? Collections.<String>emptyEnumeration() : list.getNames(); names.hasMoreElements();) {
			String name = names.nextElement();
			s.append(s.length() == 0 ? "(" : " ").append(quote(name)).append(' ').append(quote(list.get(name)));
		}
		return s.length() == 0 ? "NIL" : s.append(')').toString();
	}

	private static String quote(String s) {
		return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
	}
}
