package tech.pelnevan.jrdfox.formats.internal;

import java.io.IOException;
import java.io.Reader;

/**
 * An input source that decodes code points from a sequence of UTF-16 code units.
 */
public class UTF16InputSource extends InputSource {

	/**
	 * The underlying reader from which the input is read.
	 */
	protected final Reader m_reader;
	
	/**
	 * Constructs an input source based on a reader.
	 * 
	 * @param reader the underlying reader from which the input is read
	 */
	public UTF16InputSource(Reader reader) {
		m_reader = reader;
	}
	
	@Override
	protected final int readNextCodePoint() throws IOException {
		int ch1, ch2, ch;
		ch1 = m_reader.read();
		// A high surrogate must be followed by a low one. For example D83D DE00 gives ((0x3D <<
		// 10) | 0x200) + 0x10000 = 0x1F600.
		if (0xD800 <= ch1 && ch1 <= 0xDBFF) {
			ch2 = m_reader.read();
			if (0xDC00 <= ch2 && ch2 <= 0xDFFF)
				ch = ((ch1 - 0xD800) << 10 | (ch2 - 0xDC00)) + 0x10000;
			else
				throw new IOException("Invalid UTF-16 ecoding.");
		}
		else
			ch = ch1;
		return ch;
	}
	
}
