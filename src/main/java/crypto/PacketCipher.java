package crypto;

public final class PacketCipher {

	private PacketCipher() {
	}

	// XORs data[offset, offset+length) with the key, cycling through it; applying it twice restores the data.
	public static final void apply(byte[] key, byte[] data, int offset, int length) {
		for (int i = 0; i < length; i++) {
			data[offset + i] ^= key[i % key.length];
		}
	}
}
