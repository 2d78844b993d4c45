package tech.pelnevan.jrdfox.impl;

import java.io.IOException;
import java.io.InputStream;

import tech.pelnevan.jrdfox.exceptions.JRDFoxException;

public class JRDFoxInputStream extends InputStream {

	protected long m_inputStreamPtr;

	/**
	 * Read bytes from the given native input stream into the given array starting
	 * from the given offset.
	 * 
	 * @param inputStreamPtr the native input stream.
	 * @param buffer         the array to read the data into.
	 * @param offset         the offset in the array to start reading the data at.
	 * @param length         the number of bytes to read from the stream into the
	 *                       array.
	 * @exception JRDFoxException Thrown in case of the error to return the result.
	 * @return the number of actually read bytes; -1 indicates the end of stream.
	 */
	protected static native int nRead(long inputStreamPtr, byte[] buffer, int offset, int length) throws JRDFoxException;

	/**
	 * Close a native (opened) input stream.
	 * 
	 * @param inputStreamPtr the native input stream.
	 */
	protected static native void nClose(long inputStreamPtr);

	protected JRDFoxInputStream(final long inputStreamPtr) {
		super();
		m_inputStreamPtr = inputStreamPtr;
	}

	@Override
	public int read() throws IOException {
		try {
			// The native result is -1 at end of stream. The byte is masked to 0..255 so that 0xFF
			// is not confused with -1, as InputStream requires.
			final byte[] buffer = new byte[1];
			return nRead(m_inputStreamPtr, buffer, 0, 1) == -1 ? -1 : buffer[0] & 0xFF;
		} catch (final JRDFoxException exception) {
			// InputStream methods may only throw IOException, so native errors are wrapped.
			throw new IOException(exception);
		}
	}

	@Override
	public int read(final byte[] buffer, final int offset, final int length) throws IOException {
		try {
			return nRead(m_inputStreamPtr, buffer, offset, length);
		} catch (final JRDFoxException exception) {
			throw new IOException(exception);
		}
	}

	@Override
	public void close() {
		// Zeroing the pointer makes a repeated close() a no-op.
		if (m_inputStreamPtr != 0) {
			nClose(m_inputStreamPtr);
			m_inputStreamPtr = 0;
		}
	}

}
