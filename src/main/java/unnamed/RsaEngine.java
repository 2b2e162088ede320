package unnamed;

/**
 * Block sizes of raw RSA for the key set by the caller.
 */
final class RsaEngine
{
	RsaKey key;
	int shift;

	final int getInputBlockSize()
	{
		return (key.modulus.bitLength() + 7) / 8 - 1;
	}

	final int getOutputBlockSize()
	{
		return (key.modulus.bitLength() + 7) / 8;
	}
}
