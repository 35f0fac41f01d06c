package com.magmic.poker;

import java.util.Random;

public final class ByteUtil {

	private static final Random random = new Random();

	private ByteUtil() {
	}

	// A random value from 0 to bound - 1.
	public static final int nextByte(int bound) {
		return (random.nextInt() & Integer.MAX_VALUE) % bound;
	}
}
