// A stand-in for the game's server, not the server itself: it answers GameConnection's HTTP
// framing and TableProtocol's table messages on loopback, with just enough state (sessions,
// tables, seats, a shuffled deck) for the client's code to run. No hand ranking, no real rules.
// Start: java server.StandInServer <port>
package server;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import crypto.PacketCipher;

public class StandInServer implements HttpHandler {

	// How long the client waits before it polls again; tests change it.
	public static int pollMs = 500;
	static final int PLAY_DELAY_MS = 300;
	static final String[] STAND_INS = { "Rex", "Ida" };

	private final HttpServer http;
	private final Map<String, Session> sessions = new HashMap<String, Session>();
	private final Set<String> names = new HashSet<String>();
	private final Map<Integer, Table> tables = new TreeMap<Integer, Table>();
	private int nextTableId = 1;
	private final Random random = new Random();
	private final Timer timer = new Timer(true);

	static class Table {
		int id, bet, stack, time, dealer;
		String name, password;
		boolean option;
		String[] seats = new String[6];
		int[] chips = new int[6];
	}

	static class Session {
		String token, name;
		byte[] key = new byte[8];
		ByteArrayOutputStream queue = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(queue);
		Table table;
		int seat = -1, hand;
		boolean turn;
		byte[] deck;
	}

	// Deciphers the table packets of a request body: 26, 2, then a message enciphered from its
	// first byte, ending in 19.
	static class Packets extends InputStream {
		final byte[] raw, key;
		int pos, start;

		Packets(byte[] raw, byte[] key) {
			this.raw = raw;
			this.key = key;
		}

		boolean next() {
			if (pos + 2 > raw.length || raw[pos] != 26 || raw[pos + 1] != 2) {
				return false;
			}
			pos += 2;
			start = pos;
			PacketCipher.apply(key, raw, start, raw.length - start);
			return pos < raw.length;
		}

		public int read() {
			return pos < raw.length ? raw[pos++] & 255 : -1;
		}
	}

	public static void main(String[] args) throws IOException {
		StandInServer server = start(Integer.parseInt(args[0]));
		System.out.println("Stand-in game server on http://127.0.0.1:" + server.port() + "/gameserver/gateway");
	}

	public static StandInServer start(int port) throws IOException {
		return new StandInServer(port);
	}

	private StandInServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this);
		http.start();
		table("lobby", "", 10, 1000, 30);
		table("high rollers", "", 500, 50000, 30);
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		timer.cancel();
		http.stop(0);
	}

	private Table table(String name, String password, int bet, int stack, int time) {
		Table t = new Table();
		t.id = nextTableId++;
		t.name = name;
		t.password = password;
		t.bet = bet;
		t.stack = stack;
		t.time = time;
		tables.put(t.id, t);
		return t;
	}

	public void handle(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		DataOutputStream r = new DataOutputStream(reply);
		byte[] request = new byte[Integer.parseInt(exchange.getRequestHeaders().getFirst("Content-Length"))];
		new DataInputStream(exchange.getRequestBody()).readFully(request);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(request));
		in.readUTF();
		in.read();
		int id = in.read();
		in.read();
		String token = null;
		if (id == 3 || id == 5) {
			token = in.readUTF();
			in.readInt();
		}
		r.writeInt(pollMs);
		synchronized (this) {
			Session s = sessions.get(token);
			if (id == 1 || id == 2) {
				in.skipBytes(16);
				boolean payloadOnly = id == 1 && in.read() == 1;
				String name = payloadOnly ? "guest" : in.readUTF();
				String password = payloadOnly ? "guest" : in.readUTF();
				String email = id == 1 && !payloadOnly ? in.readUTF() : "@";
				if (name.length() == 0) {
					status(r, 3);
				} else if (password.length() == 0) {
					status(r, 4);
				} else if (email.indexOf('@') < 0) {
					status(r, 8);
				} else if (id == 1 && !payloadOnly && names.contains(name)) {
					status(r, 5);
				} else {
					r.write(1);
					r.writeUTF(newSession(name).token);
				}
			} else if (s == null) {
				status(r, 7);
			} else if (id == 5) {
				r.write(1);
				r.writeUTF(s.token);
			} else {
				if (in.readInt() != 0) {
					byte[] body = new byte[in.readInt()];
					in.readFully(body);
					Packets packets = new Packets(body, s.key);
					DataInputStream d = new DataInputStream(packets);
					while (packets.next()) {
						for (int c = d.read(); c != 19 && c != -1; c = d.read()) {
							command(s, c, d);
						}
					}
				}
				r.write(3);
				r.writeInt(s.queue.size());
				s.queue.writeTo(r);
				s.queue.reset();
			}
		}
		exchange.sendResponseHeaders(200, reply.size());
		OutputStream body = exchange.getResponseBody();
		reply.writeTo(body);
		body.close();
	}

	private static void status(DataOutputStream r, int status) throws IOException {
		r.write(4);
		r.writeInt(status);
		r.write(0);
	}

	private Session newSession(String name) {
		Session s = new Session();
		s.name = name;
		s.token = "S" + Long.toString(random.nextLong() & Long.MAX_VALUE, 36) + "x";
		byte[] raw = s.token.getBytes();
		System.arraycopy(raw, raw.length - 9, s.key, 0, 8);
		sessions.put(s.token, s);
		names.add(name);
		return s;
	}

	private Table find(String name) {
		for (Table t : tables.values()) {
			if (t.name.equals(name)) {
				return t;
			}
		}
		return null;
	}

	private static int seated(Table t) {
		int n = 0;
		for (String name : t.seats) {
			n += name == null ? 0 : 1;
		}
		return n;
	}

	private static void record(DataOutputStream o, Table t, boolean full) throws IOException {
		if (full) {
			o.writeInt(t.id);
			o.write(seated(t));
			o.write(t.password.length() > 0 ? 1 : 0);
		}
		o.writeInt(t.bet);
		o.writeInt(t.stack);
		o.writeInt(t.time);
	}

	private static void players(DataOutputStream o, Table t, boolean wide) throws IOException {
		o.write(t == null ? 0 : seated(t));
		for (int i = 0; t != null && i < 6; i++) {
			if (t.seats[i] != null) {
				o.writeUTF(t.seats[i]);
				if (wide) {
					o.writeLong(t.chips[i]);
				} else {
					o.writeInt(t.chips[i]);
				}
			}
		}
	}

	// One table message from the client; its reply is queued for the session.
	private void command(Session s, int c, DataInputStream d) throws IOException {
		DataOutputStream o = s.out;
		Table t;
		switch (c) {
		case 33: // filler block
			d.skipBytes(d.read());
			break;
		case 0: // a table by name
			t = find(d.readUTF());
			o.write(0);
			o.write(t == null ? 1 : 0);
			if (t != null) {
				record(o, t, true);
				o.writeBoolean(t.option);
			}
			break;
		case 1: // list the tables
			o.write(1);
			o.write(0);
			o.write(tables.size());
			for (Table each : tables.values()) {
				record(o, each, true);
			}
			break;
		case 2: // join a table
			t = tables.get(d.readInt());
			o.write(2);
			o.write(t == null ? 1 : 0);
			if (t != null) {
				s.table = t;
			}
			break;
		case 3: { // create a table
			String name = d.readUTF(), password = d.readUTF();
			int bet = d.readInt(), stack = d.readInt(), time = d.readInt();
			boolean option = d.readBoolean();
			o.write(3);
			if (find(name) != null) {
				o.write(3);
			} else {
				t = table(name, password, bet, stack, time);
				t.option = option;
				o.write(0);
				o.writeInt(t.id);
			}
			break;
		}
		case 4: { // a private table by name and password
			t = find(d.readUTF());
			String password = d.readUTF();
			o.write(4);
			o.write(t == null ? 1 : t.password.equals(password) ? 0 : 2);
			if (t != null && t.password.equals(password)) {
				record(o, t, true);
			}
			break;
		}
		case 5:
			if (d.read() == 1) {
				sit(s, d.read());
			} else {
				d.read();
			}
			break;
		case 6: {
			int action = d.read();
			d.read();
			act(s, action, d.readInt());
			break;
		}
		case 7:
			d.skipBytes(2);
			break;
		case 8: { // a player by name
			String name = d.readUTF();
			d.read();
			o.write(8);
			o.write(names.contains(name) ? 0 : 1);
			break;
		}
		case 9: // who is logged in
			d.read();
			o.write(9);
			o.write(0);
			o.writeInt(sessions.size());
			for (Session each : sessions.values()) {
				o.writeUTF(each.name);
			}
			break;
		case 20: // chat
			d.read();
			o.write(20);
			o.write(Math.max(s.seat, 0));
			o.writeUTF(d.readUTF());
			break;
		case 21:
			d.skipBytes(6);
			break;
		case 22: // leave the table: who sat there, their seats and chips
			t = s.table;
			o.write(22);
			o.write(t == null ? 0 : seated(t));
			for (int i = 0; t != null && i < 6; i++) {
				if (t.seats[i] != null) {
					o.writeUTF(t.seats[i]);
					o.writeInt(i);
					o.writeInt(t.chips[i]);
				}
			}
			if (t != null && s.seat >= 0) {
				t.seats[s.seat] = null;
			}
			s.table = null;
			s.seat = -1;
			s.turn = false;
			break;
		case 23: { // buy chips at the table
			int raise = d.readInt();
			d.readInt();
			o.write(23);
			if (s.seat < 0) {
				o.write(1);
			} else {
				s.table.chips[s.seat] += raise;
				o.write(0);
				o.writeInt(s.table.chips[s.seat]);
				players(o, s.table, false);
			}
			break;
		}
		case 24: // the amount asked and the chips at the table
			o.write(24);
			o.writeInt((int) d.readLong());
			players(o, s.table, true);
			break;
		case 27: { // account: chips and tables
			d.readUTF();
			String password = d.readUTF();
			o.write(27);
			o.write(password.length() == 0 ? 2 : 0);
			if (password.length() > 0) {
				o.writeInt(s.seat < 0 ? 0 : s.table.chips[s.seat]);
				o.writeInt(tables.size());
			}
			break;
		}
		case 28: // who sits at a table
			t = tables.get(d.readInt());
			o.write(28);
			o.write(t == null ? 0 : seated(t));
			for (int i = 0; t != null && i < 6; i++) {
				if (t.seats[i] != null) {
					o.writeUTF(t.seats[i]);
				}
			}
			break;
		case 29: { // a table with these stakes, made when there is none
			int bet = d.readInt(), stack = d.readInt(), time = d.readInt();
			d.skipBytes(3);
			t = null;
			for (Table each : tables.values()) {
				if (each.bet == bet && each.stack == stack && each.time == time) {
					t = each;
				}
			}
			if (t == null) {
				t = table("table " + nextTableId, "", bet, stack, time);
			}
			o.write(29);
			o.write(0);
			o.writeInt(t.id);
			break;
		}
		case 30: // the stakes of every table
			o.write(30);
			o.write(0);
			o.write(tables.size());
			for (Table each : tables.values()) {
				record(o, each, false);
			}
			break;
		case 31:
			d.skipBytes(7);
			break;
		case 32: { // an avatar
			int seat = d.read();
			d.skipBytes(12);
			BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
			java.awt.Graphics g = image.getGraphics();
			g.setColor(new Color(Color.HSBtoRGB(seat / 6f, 0.6f, 0.9f)));
			g.fillRect(0, 0, 16, 16);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(image, "png", png);
			o.write(32);
			o.write(seat);
			o.writeInt(png.size());
			png.writeTo(o);
			break;
		}
		}
	}

	private void sit(Session s, int seat) throws IOException {
		Table t = s.table;
		if (t == null || s.seat >= 0 || seated(t) == 6) {
			s.out.write(16);
			return;
		}
		while (seat < 0 || seat > 5 || t.seats[seat] != null) {
			seat = (seat + 1 + 6) % 6;
		}
		s.seat = seat;
		t.seats[seat] = s.name;
		t.chips[seat] = t.stack;
		for (int i = 1; i < 6 && seated(t) < 3; i++) {
			int other = (seat + i * 2) % 6;
			if (t.seats[other] == null) {
				t.seats[other] = STAND_INS[seated(t) % 2] + other;
				t.chips[other] = t.stack;
			}
		}
		s.out.write(5);
		s.out.write(1);
		s.out.write(seat);
		s.out.write(13);
		s.out.write(seat);
		deal(s);
	}

	private void deal(Session s) throws IOException {
		Table t = s.table;
		DataOutputStream o = s.out;
		for (int i = 0; i < 6; i++) {
			if (t.seats[i] != null) {
				o.write(12);
				o.write(i);
				o.writeUTF(t.seats[i]);
				o.writeInt(t.chips[i]);
				o.write(1);
				o.writeBoolean(true);
			}
		}
		List<Byte> cards = new ArrayList<Byte>();
		for (int card = 1; card <= 52; card++) {
			cards.add((byte) card);
		}
		Collections.shuffle(cards, random);
		s.deck = new byte[52];
		for (int i = 0; i < 52; i++) {
			s.deck[i] = cards.get(i);
		}
		do {
			t.dealer = (t.dealer + 1) % 6;
		} while (t.seats[t.dealer] == null);
		o.write(14);
		o.writeInt(++s.hand);
		o.write(t.dealer);
		o.write(s.deck[2 * s.seat]);
		o.write(s.deck[2 * s.seat + 1]);
		int other = (s.seat + 2) % 6;
		o.write(20);
		o.write(other);
		o.writeUTF(t.seats[other] + ": good luck");
		o.write(11);
		o.write(s.seat);
		o.write(18);
		o.writeBoolean(t.chips[s.seat] > 0);
		s.turn = true;
	}

	// The player's action: 6 at once; the stand-in players finish the hand a moment later.
	private void act(final Session s, final int action, final int amount) throws IOException {
		if (!s.turn) {
			s.out.write(16);
			return;
		}
		s.turn = false;
		s.out.write(6);
		s.out.write(0);
		s.out.write(action);
		timer.schedule(new TimerTask() {
			public void run() {
				synchronized (StandInServer.this) {
					try {
						if (s.table != null && s.seat >= 0) {
							finishHand(s, action, amount);
						}
					} catch (IOException e) {
					}
				}
			}
		}, PLAY_DELAY_MS);
	}

	private void finishHand(Session s, int action, int amount) throws IOException {
		Table t = s.table;
		DataOutputStream o = s.out;
		for (int i = 0; i < 5; i++) {
			o.write(15);
			o.write(s.deck[12 + i]);
		}
		int bet = Math.max(0, Math.min(amount, t.chips[s.seat]));
		int pot = 0;
		List<Integer> inHand = new ArrayList<Integer>();
		for (int i = 0; i < 6; i++) {
			if (t.seats[i] != null && (i != s.seat || action != 2)) {
				inHand.add(i);
			}
			if (t.seats[i] != null) {
				int stake = Math.min(bet, t.chips[i]);
				t.chips[i] -= stake;
				pot += stake;
			}
		}
		o.write(17);
		o.write(inHand.size());
		for (int seat : inHand) {
			o.write(seat);
			o.write(s.deck[2 * seat]);
			o.write(s.deck[2 * seat + 1]);
		}
		int winner = inHand.get(random.nextInt(inHand.size()));
		t.chips[winner] += pot;
		o.write(21);
		o.write(winner);
		o.write(s.hand & 255);
		o.writeInt(t.chips[winner]);
		o.write(25);
		for (int i = 0; i < 6; i++) {
			o.writeInt(t.chips[i]);
		}
		deal(s);
	}
}
