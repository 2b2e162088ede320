/*
 * A checked exception that carries only a message string.
 */
package unnamed;

final class CryptoException extends Exception
{
	CryptoException(String message)
	{
		super(message);
	}
}
