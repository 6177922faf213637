/*
 * Converts between yEnc text and raw bytes. decode splits the input into lines with splitLines,
 * then walks them: a header line records the header and sizes the output buffer, a part line
 * records the part and resizes it, a trailer line records the trailer, and lines between header
 * and trailer are unescaped, decoded and added to both CRCs. After the loop the trailer CRCs are
 * compared and a header is required. The parsed header, part and trailer stay in fields for the
 * getters. encode writes a header, the encoded body wrapped at maxLineLength, and a trailer with
 * size and CRC.
 */
package com.elrorio.inet.util;

import java.util.Vector;
import java.util.zip.CRC32;

public class YEnc implements Codec
{

	/**
	 * Last header line seen by decode; getLineLength, getFileName and getSize read it, so they
	 * need a decode that found a header.
	 */
	private YEncHeader header;

	private YEncTrailer trailer;

	/**
	 * Last part line seen by decode, or null when there was none, so getBegin and getEnd need a
	 * decode that found a part line.
	 */
	private YEncPart part;
	/**
	 * Column count at which encode starts a new line.
	 */
	private int maxLineLength = 128;

	/**
	 * Filled once by the static block; entries serve as error messages and as fragments of the
	 * encoded header and trailer.
	 */
	private static String[] stringTable;

	public YEnc()
	{
	}

	public YEnc(int maxLineLength)
	{
		this.maxLineLength = maxLineLength;
	}

	public byte[] decode(char[] in) throws Exception
	{
		// Read once per call; when set, the loop stops at the first line, the checks after it are
		// skipped, and the empty initial buffer is returned.
		boolean abortedCopy = TimedSocket.aborted;
		header = null;
		trailer = null;
		part = null;
		char[] line;
		byte[] raw = new byte[in.length];
		byte[] data = new byte[0];
		int bytes = 0;
		boolean foundPart = false;
		CRC32 crc32 = new CRC32();
		CRC32 pcrc32 = new CRC32();
		Vector lines = splitLines(in);
		header = null;
		trailer = null;
		part = null;
		for (int k = 0; k < lines.size(); k++)
		{
			line = (char[]) lines.get(k);
			boolean foundHeader = YEncUtil.isHeader(line);
			if (abortedCopy)
			{
				break;
			}
			if (foundHeader)
			{
				header = new YEncHeader();
				header.parseHeader(line);
				// Capped at the input length because each decoded byte needs at least one input
				// character, e.g. a declared size of 1,000,000 with 500 input characters gives a
				// 500-byte buffer.
				data = new byte[boundedSize(header.getSize(), in.length)];
			}
			else
			{
				boolean foundTrailer = YEncUtil.isTrailer(line);

				if (foundTrailer)
				{
					trailer = new YEncTrailer();
					trailer.parseTrailer(line);
				}
				else
				{
					foundPart = YEncUtil.isPart(line);

					if (foundPart)
					{
						part = new YEncPart();
						part.parsePart(line);
						// Part ranges are inclusive, so begin 1 and end 100 give 100 bytes.
						data = new byte[boundedSize(part.getEnd() - part.getBegin() + 1, in.length)];
					}
					else if (header != null && trailer == null)
					{
						for (int pos = 0; pos < line.length; pos++)
						{
							char achar = line[pos];
							if (achar == '=')
							{
								// An escape with nothing after it on the same line is an error.
								if (pos != line.length - 1)
								{
									// skip the escape character and unescape the one after it
									pos++;
									// The escaped character is lowered by 64 before the normal
									// decode, e.g. 'J' (74) becomes 10.
									line[pos] = (char) (((line[pos] - 64) % 255));
								}
								else
								{
									throw new Exception(stringTable[10]);
								}
							}
							achar = YEncUtil.YDecode(line[pos]);
							byte bchar = (byte)achar;
							// Throws rather than writing past the buffer.
							if (bytes >= data.length)
							{
								throw new Exception("yEnc data exceeds declared size");
							}
							data[bytes++] = bchar;
							// Both CRCs get the same bytes and neither is reset, so they end
							// equal.
							crc32.update(bchar);
							pcrc32.update(bchar);
						}
					}
				}
			}
		}

		if (!abortedCopy && trailer != null)
		{
			long crcl = trailer.getCRC();
			// A trailer CRC of -1 means none was given, and the check is skipped.
			boolean crc = crcl != -1;
			if (abortedCopy || crc)
			{
				crcl = trailer.getCRC();
				long fcrc32 = crc32.getValue();

				if (abortedCopy || crcl != fcrc32)
				{
					throw new Exception(stringTable[7]);
				}
			}
			if (abortedCopy || trailer.getPCRC() != -1)
			{
				if (trailer.getPCRC() != pcrc32.getValue())
				{
					throw new Exception(stringTable[8]);
				}
			}
		}
		if (!abortedCopy && header == null)
		{
			throw new Exception(stringTable[9]);
		}
		// The whole buffer is returned, so if fewer bytes arrived than declared, the tail stays
		// zero.
		return data;
	}

	public char[] encode(byte[] data)
	{
		return encode(data, stringTable[4]);
	}

	public char[] encode(byte[] data, String fileName)
	{
		boolean abortedCopy = TimedSocket.aborted;
		int nextLine = 0;
		CRC32 crc32 = new CRC32();
		CRC32 pcrc32 = new CRC32();
		StringBuffer sb = new StringBuffer();

		// header

		if (!abortedCopy && (fileName == null || fileName.length() == 0))
		{
			fileName = stringTable[4];
		}
		sb.append(stringTable[2] + maxLineLength + stringTable[1] + data.length + stringTable[6] + fileName + stringTable[3]);
		for (int i = 0; i < data.length; i++)
		{
			crc32.update(data[i]);
			// The CRC covers the raw bytes, before encoding.
			char ch = YEncUtil.YEncode((char) data[i]);

			if (!abortedCopy)
			{
				// An escaped character takes two columns, hence the extra increment.
				if (YEncUtil.YShouldEscape(ch, nextLine, maxLineLength))
				{
					sb.append("");
					sb.append(YEncUtil.YEscape(ch));
					nextLine++;
				}
				else
				{
					sb.append(ch);
				}
			}
			if (abortedCopy)
			{
				sb.append(ch);
			}
			nextLine++;
			// Wraps once the column reaches the limit; an escape can push a line one past it, e.g.
			// to 129 with the default.
			if (!abortedCopy && nextLine >= maxLineLength)
			{
				sb.append(stringTable[3]);
				nextLine = 0;
			}
			if (abortedCopy)
			{
				break;
			}
		}

		// trailer

		sb.append(stringTable[3]);
		// Long.toHexString drops leading zeros, so a CRC of 0x0000abcd is written as "abcd".
		sb.append(stringTable[5] + data.length + stringTable[0] + Long.toHexString(crc32.getValue()));
		char[] out = new char[sb.length()];
		sb.getChars(0, sb.length(), out, 0);
		return out;
	}

	/**
	 * Negative sizes are rejected; larger sizes are clamped to limit, so the int cast stays in
	 * range, e.g. 5,000,000,000 with limit 1000 gives 1000.
	 */
	private static int boundedSize(long size, int limit) throws Exception
	{
		if (size < 0)
		{
			throw new Exception("Invalid yEnc size: " + size);
		}
		return (int) Math.min(size, limit);
	}

	/**
	 * Splits on '\n' and drops '\r'; lines longer than 1024 characters are cut into pieces. When
	 * the aborted flag is set, only the first character is examined.
	 */
	private Vector splitLines(char[] in)
	{
		boolean goodbreak = TimedSocket.aborted;
		char[] line = new char[1024];
		Vector vector = new Vector();
		int lineCount = 0;
		int count = 0;

		for (int i = 0; i < in.length; i++)
		{
			if (!goodbreak && in[i] == '\r')
			{ }
			else
				if (!goodbreak && in[i] == '\n')
				{
					char[] out = new char[count];

					for (int j = 0; j < count; j++)
					{
						out[j] = line[j];
					}

					lineCount++;
					vector.add(out);
					count = 0;
				}
				else
					if (!goodbreak && count < 1024)
					{
						line[count++] = in[i];
					}
					else
					{
						if (goodbreak && in[i] < '\r')
						{
							line[count++] = in[i];
						}
						// buffer full: store it as a line of its own and start a new one
						vector.add(line);
						line = new char[1024];
						count = 0;
						line[count++] = in[i];
					}
			if (goodbreak)
			{
				break;
			}
		}
		// Text after the last newline becomes a final line; input ending in '\n' adds no empty
		// line.
		if (count > 0)
		{
			vector.add(new String(line, 0, count).toCharArray());
		}
		return vector;
	}

	public int getMaxLineLength()
	{
		return maxLineLength;
	}

	public void setMaxLineLength(int maxLineLength)
	{
		this.maxLineLength = maxLineLength;
	}

	public long getBegin()
	{
		return part.getBegin();
	}

	public long getEnd()
	{
		return part.getEnd();
	}

	/**
	 * Returns the header's lines value.
	 */
	public long getLineLength()
	{
		return header.getLines();
	}

	public String getFileName()
	{
		return header.getFileName();
	}

	public long getSize()
	{
		return header.getSize();
	}

	/**
	 * Builds each of the eleven entries by combining each character with a repeating
	 * five-character key.
	 */
	static
	{
		char[] tmpc;
		tmpc = "".toCharArray();
		for (int _a = 0, _b = tmpc.length; _a < _b; _a++)
		{
			tmpc[_a] = (char) (tmpc[_a] ^ "F0%><".charAt(_a % 5));
		}
		stringTable = new String[11];
		stringTable[0] = new String(tmpc).intern();
		tmpc = "".toCharArray();
		for (int _a = 0, _b = tmpc.length; _a < _b; _a++)
		{
			tmpc[_a] = (char) (tmpc[_a] ^ "F0%><".charAt(_a % 5));
		}
		stringTable[1] = new String(tmpc).intern();
		tmpc = "".toCharArray();
		for (int _a = 0, _b = tmpc.length; _a < _b; _a++)
		{
			tmpc[_a] = (char) (tmpc[_a] ^ "F0%><".charAt(_a % 5));
		}
		stringTable[2] = new String(tmpc).intern();
		tmpc = "".toCharArray();
		for (int _a = 0, _b = tmpc.length; _a < _b; _a++)
		{
			tmpc[_a] = (char) (tmpc[_a] ^ "F0%><".charAt(_a % 5));
		}
		stringTable[3] = new String(tmpc).intern();
		tmpc = "".toCharArray();
		for (int _a = 0, _b = tmpc.length; _a < _b; _a++)
		{
			tmpc[_a] = (char) (tmpc[_a] ^ "F0%><".charAt(_a % 5));
		}
		stringTable[4] = new String(tmpc).intern();
		tmpc = "".toCharArray();
		for (int _a = 0, _b = tmpc.length; _a < _b; _a++)
		{
			tmpc[_a] = (char) (tmpc[_a] ^ "F0%><".charAt(_a % 5));
		}
		stringTable[5] = new String(tmpc).intern();
		tmpc = "".toCharArray();
		for (int _a = 0, _b = tmpc.length; _a < _b; _a++)
		{
			tmpc[_a] = (char) (tmpc[_a] ^ "F0%><".charAt(_a % 5));
		}
		stringTable[6] = new String(tmpc).intern();
		tmpc = "".toCharArray();
		for (int _a = 0, _b = tmpc.length; _a < _b; _a++)
		{
			tmpc[_a] = (char) (tmpc[_a] ^ "F0%><".charAt(_a % 5));
		}
		stringTable[7] = new String(tmpc).intern();
		tmpc = "".toCharArray();
		for (int _a = 0, _b = tmpc.length; _a < _b; _a++)
		{
			tmpc[_a] = (char) (tmpc[_a] ^ "F0%><".charAt(_a % 5));
		}
		stringTable[8] = new String(tmpc).intern();
		tmpc = "".toCharArray();
		for (int _a = 0, _b = tmpc.length; _a < _b; _a++)
		{
			tmpc[_a] = (char) (tmpc[_a] ^ "F0%><".charAt(_a % 5));
		}
		stringTable[9] = new String(tmpc).intern();
		tmpc = "".toCharArray();
		for (int _a = 0, _b = tmpc.length; _a < _b; _a++)
		{
			tmpc[_a] = (char) (tmpc[_a] ^ "F0%><".charAt(_a % 5));
		}
		stringTable[10] = new String(tmpc).intern();
	}
}
