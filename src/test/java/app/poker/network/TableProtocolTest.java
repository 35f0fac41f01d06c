package app.poker.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

import com.magmic.poker.PlayerState;

import server.StandInServer;
import ui.Emulator;
import ui.TableState;

public class TableProtocolTest {

	private static StandInServer server;
	private final TableProtocol table = TableProtocol.getInstance();

	@BeforeClass
	public static void startServer() throws Exception {
		Emulator.start();
		server = StandInServer.start(0);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void logIn() throws IOException {
		GameConnection.getInstance().setUrl("http://127.0.0.1:" + server.port() + "/gameserver/gateway");
		table.sendStrings("Fay", "secret");
	}

	@Rule
	public Timeout timeout = Timeout.seconds(30);

	@After
	public void reset() {
		StandInServer.pollMs = 500;
		table.reset();
	}

	private static void assertCard(byte card) {
		assertTrue("card " + card, card >= 1 && card <= 52);
	}

	@Test
	public void playsARoundAtANewTable() throws IOException {
		table.sendCreateTable("Mine", "", 20, 2000, 30, false);
		int id = table.seatIds[0];
		table.sendAck();
		// After the ack, the new table's id, which was first in seatIds after creation, is the
		// last one listed, with the 2000 stack it was made with.
		assertEquals(id, table.seatIds[table.playerCount - 1]);
		assertEquals(2000, table.seatStacks[table.playerCount - 1]);

		table.sendInt(id);
		table.sendByte(3);
		table.readUntil(18);
		PlayerState player = PlayerState.getInstance();
		TableState state = TableState.getInstance();
		// The player sits at seat 3, which the rotation makes seat 0; the stand-ins are 2 seats apart.
		assertEquals(0, player.playerSeat);
		assertEquals(0, player.turnSeat);
		// The name comes back lower-cased as fay.
		assertEquals("fay", player.names[0]);
		assertEquals(2000, player.chips[0]);
		assertNotNull(player.names[2]);
		assertNotNull(player.names[4]);
		assertCard(table.slotGrid[0][0].card);
		assertCard(table.slotGrid[0][1].card);
		assertTrue(player.actionPending);
		assertEquals(2, state.chatSeat);

		table.sendAction((byte) 0, false, 100);
		// The second action in a row is refused without an exception: error is cleared first and
		// is expected to be set after the read.
		table.sendAction((byte) 0, false, 100);
		player.error = false;
		table.readUntil(21);
		assertEquals(0, state.actionResult);
		assertTrue(player.error);
		for (int i = 0; i < 5; i++) {
			assertCard(table.cardSlots[i].card);
		}
		assertCard(player.seatCards[2][1].card);
		table.readUntil(18);
		assertEquals(player.chips[table.seat], table.stack);
		// Three players started with 2000 each, so the chips after the hand still add up to 6000.
		assertEquals(6000, player.chips[0] + player.chips[2] + player.chips[4]);

		table.sendChatText("nice hand");
		table.readUntil(20);
		assertEquals(0, state.chatSeat);
		assertEquals("nice hand", state.chatText);
		table.sendAmount(2, 0, 0);
		table.readUntil(32);
		assertEquals(16, state.avatars[2].getWidth());

		table.sendLeave();
		assertEquals(3, table.names.length);
	}

	@Test
	public void answersTheLobbyCommands() throws IOException {
		table.sendName("lobby");
		assertEquals(1, table.seatIds[0]);
		assertFalse(table.ackFlag);
		table.sendSettings(500, 50000, 30, false, false, false);
		assertEquals(2, table.seatIds[0]);
		table.sendQuit();
		assertEquals(10, table.seatBets[0]);
		assertEquals(50000, table.seatStacks[1]);
		table.sendCommand((byte) 1);
		assertEquals(0, table.lastStatus);
		table.sendCommand((byte) 2);
		assertTrue(java.util.Arrays.asList(table.names).contains("fay"));
		table.sendInt(1);
		table.sendByte(0);
		table.sendSeat(1);
		assertEquals(3, table.names.length);
		table.sendRaise(0x1234, 0x5678);
		// 0x1234 is 4660, so values[0] is 5660, and amounts 1 to 3 sum to that plus 2000.
		assertEquals(1000 + 0x1234, table.values[0]);
		table.sendBetAmount(0xABCDEL);
		assertEquals(0xABCDE, table.amounts[0]);
		assertEquals(1000 + 0x1234, table.amounts[1] + table.amounts[2] + table.amounts[3] - 2000);
		table.sendLogin("fay", "secret");
		assertArrayEquals(new String[] { "fay" }, table.names);
	}

	@Test
	public void refusedCommandsThrowWithTheirMessage() throws IOException {
		// A status of 0 skips the connection check, so only the message and lastStatus 1 are
		// checked.
		GameConnectionTest.assertFails(0, "Request Not Possible", () -> table.sendInt(999));
		assertEquals(1, table.lastStatus);
		table.sendMessage("lobby", "wrong");
		// A wrong password through sendMessage does not throw; it leaves no players and sets the
		// error message.
		assertEquals(0, table.playerCount);
		assertEquals("Invalid name/password combination", table.getErrorMessage());
		table.reset();
		// After reset the login is gone, so even an ack fails with status 7.
		GameConnectionTest.assertFails(7, "Not logged in", () -> table.sendAck());
	}

	@Test
	public void disconnectEndsAWaitingRead() throws Exception {
		// A 5-second poll keeps the read blocked, and the 300 ms sleep lets it start waiting.
		// disconnect from this thread has to end the read with an IOException; the assertion
		// message shows what was thrown, or null.
		StandInServer.pollMs = 5000;
		table.sendName("lobby");
		Throwable[] thrown = new Throwable[1];
		Thread reader = new Thread(() -> {
			try {
				table.readUntil(18);
			} catch (Throwable e) {
				thrown[0] = e;
			}
		});
		reader.start();
		Thread.sleep(300);
		table.disconnect();
		reader.join(5000);
		assertTrue(String.valueOf(thrown[0]), thrown[0] instanceof IOException);
	}
}
