/*
 * Runs the whole input array through one shared encoder into an in-memory stream and returns that
 * stream's bytes.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class Base64 {
	private final static Base64Encoder encoder = new Base64Encoder();
		
	public static byte[] encode(final byte[] input)  {
		final ByteArrayOutputStream bOut = new ByteArrayOutputStream();
			
		try {
			encoder.encode(input, 0, input.length, bOut);
		} 
		catch (final IOException e) {
			// IOException is rethrown unchecked, so callers need no try block.
			throw new RuntimeException("exception encoding base64 string: " + e);
		}
			
		return bOut.toByteArray();
	}
}
