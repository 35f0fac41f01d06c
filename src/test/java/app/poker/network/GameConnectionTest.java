package app.poker.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

import crypto.PacketCipher;
import server.StandInServer;
import ui.Emulator;

public class GameConnectionTest {

	static StandInServer server;
	static String url;
	private final GameConnection connection = GameConnection.getInstance();

	@BeforeClass
	public static void startServer() throws Exception {
		Emulator.start();
		server = StandInServer.start(0);
		url = "http://127.0.0.1:" + server.port() + "/gameserver/gateway";
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Rule
	public Timeout timeout = Timeout.seconds(30);

	@After
	public void disconnect() {
		StandInServer.pollMs = 500;
		connection.setUrl(url);
		connection.disconnect();
	}

	interface Request {
		void run() throws IOException;
	}

	/**
	 * Expects an IOException, then checks the connection status unless status is 0 or less, and
	 * checks the message TableProtocol reports for the failure.
	 */
	static void assertFails(int status, String message, Request request) {
		try {
			request.run();
			fail("no IOException");
		} catch (IOException e) {
		}
		if (status > 0) {
			assertEquals(status, GameConnection.getInstance().status);
		}
		assertEquals(message, TableProtocol.getInstance().getErrorMessage());
	}

	@Test
	public void logsInAndSendsMessages() throws IOException {
		connection.setUrl(url);
		connection.sendRequest(2, "ann", "secret");
		assertTrue(connection.isOk());
		String session = connection.getPayload();
		// The session payload must be long enough to hold the 8-byte key and the byte after it,
		// which the packet test relies on.
		assertTrue(session.length() >= 9);
		connection.sendMessage(0, "hello");
		assertEquals(session, connection.getPayload());
		assertTrue(connection.expiry > System.currentTimeMillis());
	}

	@Test
	public void refusedRequestsGiveTheirStatus() throws Exception {
		connection.setUrl(url);
		assertFails(3, "Invalid name", () -> connection.sendRequest(2, "", "secret"));
		assertFails(4, "Invalid name/password combination", () -> connection.sendRequest(2, "ann", ""));
		connection.sendRequest(2, "bea", "secret");
		assertFails(8, "Invalid Email", () -> newAccount("cat", "cat.example"));
		assertFails(5, "Name already in use", () -> newAccount("bea", "bea@example"));
		newAccount("cat", "cat@example");
		assertTrue(connection.isOk());
		// Opening and closing a socket on port 0 gives a local port with no listener, so the next
		// request is refused.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		connection.setUrl("http://127.0.0.1:" + closed.getLocalPort() + "/");
		// The emulator connects as the request opens, before a status is set.
		assertFails(0, "Unable to connect to the server, please try again", () -> connection.sendRequest(2, "ann", "secret"));
	}

	private void newAccount(String name, String email) throws IOException {
		connection.sendRequestWithPayload(1, name, "secret", email, false);
	}

	/**
	 * Encrypts the message in place with the key, then writes the two leading bytes 26 and 2
	 * before it.
	 */
	private static void packet(OutputStream out, byte[] key, byte[] message) throws IOException {
		PacketCipher.apply(key, message, 0, message.length);
		out.write(26);
		out.write(2);
		out.write(message);
		out.flush();
	}

	@Test
	public void tunnelsTablePacketsBothWays() throws IOException {
		connection.setUrl(url);
		connection.sendRequest(2, "dan", "secret");
		byte[] raw = connection.getPayload().getBytes();
		byte[] key = new byte[8];
		// The key is the 8 bytes before the last byte of the payload: with a 20-byte payload, that
		// is indices 11 to 18.
		System.arraycopy(raw, raw.length - 9, key, 0, 8);
		OutputStream out = connection.openOutputStream();
		DataInputStream in = new DataInputStream(connection.openInputStream());

		packet(out, key, new byte[] { 2, 0, 0, 0, 1, 19 });
		// The reply to the first packet is already buffered, so 2 bytes are available before any
		// read.
		assertEquals(2, in.available());
		assertEquals(2, in.read());
		assertEquals(0, in.read());
		packet(out, key, new byte[] { 5, 1, 3, 19 });
		assertEquals(5, in.read());
		assertEquals(1, in.read());
		assertEquals(3, in.read());
		// Whatever remains of this reply is dropped, so the next read starts at the next reply.
		in.skip(in.available());
		// The stand-in players finish the hand later: it comes with a poll, at once when the
		// server sets no wait.
		StandInServer.pollMs = 0;
		packet(out, key, new byte[] { 6, 0, 1, 0, 0, 0, 0, 19 });
		assertEquals(6, in.read());
		assertEquals(0, in.read());
		assertEquals(0, in.read());
		assertEquals(0, in.available());
		assertEquals(15, in.read());
	}

	@Test
	public void savedStateRestoresTheSession() throws IOException {
		connection.setUrl(url);
		connection.sendRequest(2, "eve", "secret");
		String session = connection.getPayload();
		ByteArrayOutputStream saved = new ByteArrayOutputStream();
		// The state is written before the disconnect and read back after it, and the second
		// sendMessage shows that the restored session is accepted.
		connection.writeState(new DataOutputStream(saved));
		connection.disconnect();
		assertFails(7, "Not logged in", () -> connection.openInputStream());
		assertFails(7, "Not logged in", () -> connection.sendMessage(0, "back"));

		connection.readState(new DataInputStream(new ByteArrayInputStream(saved.toByteArray())));
		assertTrue(connection.isOk());
		assertEquals("eve", connection.getFirstParam());
		assertEquals("secret", connection.getSecondParam());
		assertEquals(session, connection.getPayload());
		connection.sendMessage(0, "back");
		assertEquals(session, connection.getPayload());
	}
}
