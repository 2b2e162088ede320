/*
 * Encodes bytes as symbols from a 64-entry alphabet, turning each group of three input bytes into
 * four six-bit indices and padding a final short group with padChar. The constructor fills the
 * alphabet and builds a reverse table from symbol value to index, which encode does not read.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public final class Base64Encoder
{

	private byte[] alphabet;
	private byte padChar;
	private byte[] decodeTable;

	/**
	 * Stores each alphabet position at the slot named by its symbol value, so every symbol value
	 * must be below the table size of 128.
	 */
	private void buildDecodeTable()
	{
		for(int i = 0; i < alphabet.length; i++)
			decodeTable[alphabet[i]] = (byte) i;
	}

	public Base64Encoder()
	{
		alphabet = (new byte[] {65, 66, 67, 68, 69, 
				70, 71, 72, 73, 74, 
				75, 76, 77, 78, 79, 
				80, 81, 82, 83, 84,
				85, 86, 87, 88, 89, 
				90, 97, 98, 99, 100, 
				101, 102, 103, 104, 105, 
				106, 107, 108, 109, 110, 
				111, 112, 113, 114, 115, 
				116, 117, 118, 119, 120, 
				121, 122, 48, 49, 50, 
				51, 52, 53, 54, 55,
				56, 57, 43, 47});
		padChar = 61;
		decodeTable = new byte[128];
		buildDecodeTable();
	}

	/**
	 * Returns the number of symbols written. For example, length 7 gives two full groups (8
	 * symbols), and the leftover byte adds 4 more, so it returns 12.
	 */
	public final int encode(byte[] input, int offset, int length, OutputStream out) throws IOException
	{
		//offset 未使用，始终从下标0开始编码
		int remainder = length % 3;
		int fullLength = length - remainder;
		int end = 0 + fullLength;
		for(int pos = 0; pos < end; pos += 3)
		{
			// Masking with 255 maps signed bytes to 0..255, so the right shifts don't bring in
			// sign bits.
			int b0 = input[pos] & 255;
			int b1 = input[pos + 1] & 255;
			int b2 = input[pos + 2] & 255;
			out.write(alphabet[b0 >>> 2 & 63]);
			out.write(alphabet[(b0 << 4 | b1 >>> 4) & 63]);
			out.write(alphabet[(b1 << 2 | b2 >>> 6) & 63]);
			out.write(alphabet[b2 & 63]);
		}

		switch(remainder)
		{
		case 1:
		{
			// A single leftover byte gives two indices: its top six bits, then its low two bits
			// moved to the top of the next index. Two pad symbols follow.
			int b0 = input[fullLength + 0] & 255;
			int c0 = b0 >>> 2 & 63;
			int c1 = b0 << 4 & 63;
			out.write(alphabet[c0]);
			out.write(alphabet[c1]);
			out.write(padChar);
			out.write(padChar);
			break;
		}
		case 2:
		{
			int b0 = input[fullLength + 0] & 255;
			int b1 = input[fullLength + 0+ 1] & 255;
			int c0 = b0 >>> 2 & 63;
			int c1 = (b0 << 4 | b1 >>> 4) & 63;
			int c2 = b1 << 2 & 63;
			out.write(alphabet[c0]);
			out.write(alphabet[c1]);
			out.write(alphabet[c2]);
			out.write(padChar);
			break;
		}
		default:
			break;
		}
		return (fullLength / 3 << 2) + (remainder == 0 ? 0 : 4);
	}
}
