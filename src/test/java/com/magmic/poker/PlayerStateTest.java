/*
 * Checks that rotateSeats(2) moves names, chips and the tracked seat numbers two places down,
 * modulo six, and that an update with false empties a seat.
 */
package com.magmic.poker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PlayerStateTest {

	@Test
	public void rotationMovesSeatsAndSeatNumbers() {
		PlayerState state = new PlayerState();
		state.updatePlayer(2, "ann", 500, 1, true);
		state.updatePlayer(1, "bob", 300, 1, true);
		state.onSeatChosen(2);
		state.seatChanged(1);
		state.handSeat = 3;
		// Expected moves: seat 2 to 0, seat 1 to 5 (1 - 2 + 6), seat 3 to 1, which leaves seat 2
		// empty.
		state.rotateSeats(2);
		assertEquals("ann", state.names[0]);
		assertEquals(500, state.chips[0]);
		assertEquals("bob", state.names[5]);
		assertNull(state.names[2]);
		assertEquals(0, state.playerSeat);
		assertEquals(5, state.turnSeat);
		assertEquals(1, state.handSeat);
		state.updatePlayer(5, "bob", 300, 1, false);
		assertNull(state.names[5]);
	}
}
