/*
 * A lazily created single instance holds six seats of names, chips, states and two cards each,
 * plus seat indexes that start at -1, which rotation leaves alone. updatePlayer clears a seat to
 * null and 0 when the player has not joined. handleError only raises the error flag for the screen
 * to show.
 */
package com.magmic.poker;

import java.io.IOException;

import cards.CardSlot;

// The seats as the server tells them, numbered 0 to 5 relative to the player.
public class PlayerState {

	private static PlayerState instance;

	public boolean actionPending;
	public boolean actionOption;
	public int handSeat = -1;
	public int playerSeat = -1;
	public int turnSeat = -1;
	public boolean error;
	public String[] names = new String[6];
	public int[] chips = new int[6];
	public int[] states = new int[6];
	public CardSlot[][] seatCards = new CardSlot[6][2];

	public static final PlayerState getInstance() {
		if (instance == null) {
			instance = new PlayerState();
		}
		return instance;
	}

	public final void onSeatChosen(int seat) {
		playerSeat = seat;
	}

	public final void seatChanged(int seat) {
		turnSeat = seat;
	}

	public final void updatePlayer(int seat, String name, int chips, int state, boolean joined) {
		names[seat] = joined ? name : null;
		this.chips[seat] = joined ? chips : 0;
		states[seat] = joined ? state : 0;
	}

	// The table's numbering turned by the given seats: what seat k held moves to (k - by + 6) % 6.
	public final void rotateSeats(int by) {
		// New arrays are built, so a reference to an old array keeps the old order; with by 3,
		// seat 3 becomes 0 and seat 1 becomes 4.
		String[] oldNames = names;
		int[] oldChips = chips;
		int[] oldStates = states;
		CardSlot[][] oldCards = seatCards;
		names = new String[6];
		chips = new int[6];
		states = new int[6];
		seatCards = new CardSlot[6][];
		for (int k = 0; k < 6; k++) {
			int to = (k - by + 6) % 6;
			names[to] = oldNames[k];
			chips[to] = oldChips[k];
			states[to] = oldStates[k];
			seatCards[to] = oldCards[k];
		}
		playerSeat = rotate(playerSeat, by);
		turnSeat = rotate(turnSeat, by);
		handSeat = rotate(handSeat, by);
	}

	private static int rotate(int seat, int by) {
		return seat < 0 ? seat : (seat - by + 6) % 6;
	}

	public final void handleError(IOException e) {
		error = true;
	}
}
