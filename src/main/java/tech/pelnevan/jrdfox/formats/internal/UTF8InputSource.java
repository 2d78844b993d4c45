package tech.pelnevan.jrdfox.formats.internal;

import java.io.IOException;
import java.io.InputStream;

/**
 * An input source that decodes code points from a sequence of UTF-8 bytes.
 */
public class UTF8InputSource extends InputSource {

	/**
	 * The underlying input stream from which the input is read.
	 */
	protected final InputStream m_inputStream;
	
	/**
	 * Constructs an input source based on an input stream.
	 * 
	 * @param inputStream the underlying input stream from which the input is read
	 */
	public UTF8InputSource(InputStream inputStream) {
		m_inputStream = inputStream;
	}
	
	@Override
	protected final int readNextCodePoint() throws IOException {
		int result;
		int byte1 = m_inputStream.read(), byte2, byte3, byte4;
		// -1 at end of stream has its high bits set, so it fails every lead-byte test above and
		// reaches the EOF branch.
		if ((byte1 & 0x80) == 0) { // [0xxxxxxx] - one byte code point
			result = byte1;
		}
		else if ((byte1 & 0xE0) == 0xC0) { // [110xxxxx]
			byte2 = m_inputStream.read();
			if ((byte2 & 0xC0) != 0x80) // [10xxxxxx]
				throw new IOException("Invalid UTF-8 encoding in the input.");
			// For example C3 A9 gives (0x03 << 6) | 0x29 = 0xE9. C0 80 would give 0 and is
			// rejected as overlong.
			result = (((byte1 & 0x1F) << 6) | (byte2 & 0x3F));
			if (result < 0x80) // Is it an overlong encoding?
				throw new IOException("Invalid UTF-8 encoding in the input.");
		}
		else if ((byte1 & 0xF0) == 0xE0) { // [1110xxxx]
			byte2 = m_inputStream.read();
			byte3 = m_inputStream.read();
			if ((byte2 & 0xC0) != 0x80 || (byte3 & 0xC0) != 0x80) // [10xxxxxx]
				throw new IOException("Invalid UTF-8 encoding in the input.");
			result = (((byte1 & 0x0F) << 12) | (byte2 & 0x3F) << 6 | (byte3 & 0x3F));
			// Three-byte forms must encode at least 0x800 and must not encode surrogates D800 to
			// DFFF.
			if (result < 0x800 || (0xD7FF < result && result < 0xE000)) // overlong encoding or surrogate
				throw new IOException("Invalid UTF-8 encoding in the input.");
		}
		else if ((byte1 & 0xF8) == 0xF0) { // [11110xxx]
			byte2 = m_inputStream.read();
			byte3 = m_inputStream.read();
			byte4 = m_inputStream.read();
			if ((byte2 & 0xC0) != 0x80 || (byte3 & 0xC0) != 0x80 || (byte4 & 0xC0) != 0x80) // [10xxxxxx]
				throw new IOException("Invalid UTF-8 encoding in the input.");
			result = (((byte1 & 0x07) << 18) | (byte2 & 0x3F) << 12 | (byte3 & 0x3F) << 6 | (byte4 & 0x3F));
			// Four-byte forms must encode between 0x10000 and 0x10FFFF. F4 90 80 80 would give
			// 0x110000 and is rejected.
			if (result < 0x10000 || 0x10FFFF < result) // overlong encoding or beyond the Unicode range
				throw new IOException("Invalid UTF-8 encoding in the input.");
		}
		else if (byte1 == -1) { // EOF reached
			result = -1;
		}
		else {
			// Stray continuation bytes (10xxxxxx) and lead bytes F8 to FF end up here.
			throw new IOException("Invalid UTF-8 encoding in the input.");
		}
		return result;
	}
	
}
