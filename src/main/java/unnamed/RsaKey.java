package unnamed;

import java.math.BigInteger;

/**
 * An RSA public key: modulus and exponent.
 */
final class RsaKey
{
	BigInteger modulus;
	BigInteger exponent;

	RsaKey(BigInteger modulus, BigInteger exponent)
	{
		this.modulus = modulus;
		this.exponent = exponent;
	}
}
