package tech.pelnevan.jrdfox.local;

import java.io.IOException;
import java.io.InputStream;

import tech.pelnevan.jrdfox.exceptions.JRDFoxException;

/**
 * An input stream that wraps a native JRDFox input stream.
 */
public class LocalInputStream extends InputStream {

	/** The native pointer to the wrapped input stream. */
	protected long m_inputStreamPtr;

	/**
	 * Closes the input stream.
	 * @param inputStreamPtr     a pointer to the native data structures representing the input stream.
	 */
	static protected native void nClose(long inputStreamPtr);
	/**
	 * Reads bytes from the input stream.
	 * @param inputStreamPtr     a pointer to the native data structures representing the input stream.
	 * @param byteBuffer         the byte buffer to read to.
	 * @param offset             the offset in the byte buffer.
	 * @param length             the maximum number of bytes to read.
	 * @return the number of read bytes, or -1 at the end of the stream.
	 */
	static protected native int nRead(long inputStreamPtr,byte[] byteBuffer,int offset,int length) throws JRDFoxException;

	/**
	 * Creates a wrapper for the input stream.
	 * @param inputStreamPtr a pointer to the native data structures representing the input stream.
	 */
	protected LocalInputStream(long inputStreamPtr) {
		m_inputStreamPtr=inputStreamPtr;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int read() throws IOException {
		try {
			byte[] answer=new byte[1];
			// Masking maps the byte to 0..255, so a 0xFF byte is not mistaken for end of stream
			// (-1).
			return nRead(m_inputStreamPtr,answer,0,1)==-1?-1:(answer[0]&0xFF);
		}
		catch (JRDFoxException exception) {
			throw new IOException(exception);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int read(byte[] buffer,int offset,int length) throws IOException {
		try {
			return nRead(m_inputStreamPtr,buffer,offset,length);
		}
		catch (JRDFoxException exception) {
			throw new IOException(exception);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void close() {
		// Zeroing the pointer makes a second close do nothing.
		if (m_inputStreamPtr!=0) {
			nClose(m_inputStreamPtr);
			m_inputStreamPtr=0L;
		}
	}

}
