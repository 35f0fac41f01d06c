/*
 * Checks appendAmount: it gives plain dollars below 100000, then K or M with decimals cut rather
 * than rounded and trailing zeros dropped, so 123456 gives $123.45K and 2500000 gives $2.5M.
 */
package ui;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class AssetsTest {

	@BeforeClass
	public static void startEmulator() throws Exception {
		Emulator.start();
	}

	private static String amount(long value) {
		StringBuffer sb = new StringBuffer();
		Assets.appendAmount(sb, value);
		return sb.toString();
	}

	@Test
	public void appendAmountUsesThousandsAndMillions() {
		assertEquals("$99999", amount(99999));
		assertEquals("$100K", amount(100000));
		assertEquals("$123.45K", amount(123456));
		assertEquals("$1M", amount(1000000));
		assertEquals("$2.5M", amount(2500000));
	}
}
