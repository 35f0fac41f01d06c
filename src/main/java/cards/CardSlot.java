/*
 * Holds one card byte that callers can replace in place.
 */
package cards;

public class CardSlot {

	public byte card;

	public CardSlot(byte card) {
		this.card = card;
	}

	public final void set(byte card) {
		this.card = card;
	}
}
