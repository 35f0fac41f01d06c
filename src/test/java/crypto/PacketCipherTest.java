/*
 * Checks that PacketCipher.apply enciphers only from the given offset and undoes itself when
 * applied a second time.
 */
package crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

public class PacketCipherTest {

	@Test
	public void applyingTwiceGivesTheDataBack() {
		byte[] key = "session1".getBytes();
		byte[] data = "26, 2, then a packet ending in 19".getBytes();
		byte[] original = data.clone();
		PacketCipher.apply(key, data, 2, data.length - 2);
		assertEquals(original[1], data[1]);
		assertEquals(original[2] ^ 's', data[2]);
		// Index 10 is eight bytes past the offset, so with this eight-byte key it wraps back to
		// key[0] and is expected to be XORed with the same byte as index 2.
		assertEquals(original[10] ^ 's', data[10]);
		assertFalse(Arrays.equals(original, data));
		PacketCipher.apply(key, data, 2, data.length - 2);
		assertArrayEquals(original, data);
	}
}
