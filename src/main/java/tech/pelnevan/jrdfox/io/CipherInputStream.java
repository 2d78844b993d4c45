/*
 * Decrypts a stream laid out as a 16-byte IV followed by blocks, each made of an 8-byte length
 * header and AES-CBC ciphertext padded to the cipher block size. The caller must call initialize
 * with the key before reading. readInputBlock refills the shared m_inputBlock in place, and both
 * read methods serve bytes between m_dataCurrentIndex and m_dataEndIndex. Because update keeps the
 * cipher's chaining state, each block continues the chain of the one before it. A clean end at a
 * header boundary yields -1, while a cut inside a header or body throws IOException.
 */
package tech.pelnevan.jrdfox.io;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

/**
 *	A decrypting input stream
 *	that reads encrypted data in chunks
 *	and performs the decryption on each chunk separately.
 */

public class CipherInputStream extends InputStream {

	/**
	 * Length of the header in front of each encrypted block; the first this many bytes of
	 * m_inputBlock hold it.
	 */
	protected static final int SIZE_T_SIZE = 8;

	protected final InputStream m_inputStream;
	protected final Cipher m_cipher;

	protected final int m_cipherBlockSize;
	protected final int m_cipherBlockSizeMinusOne;

	protected final int m_inputBlockSize;
	protected final byte[] m_inputBlock;
	/**
	 * Equal current and end indexes mean the buffered plaintext is used up; both start at
	 * SIZE_T_SIZE, so the first read loads a block.
	 */
	protected int m_dataCurrentIndex;
	protected int m_dataEndIndex;

	public CipherInputStream(
		final InputStream inputStream
	) throws IOException {
		m_inputStream = inputStream;
		try {
			m_cipher = Cipher.getInstance("AES/CBC/NoPadding");
		} catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
			throw new IOException(e);
		}
		m_cipherBlockSize = m_cipher.getBlockSize();
		if (m_cipherBlockSize > 256)
			throw new IOException("The cipher block size of " + m_cipherBlockSize + " bytes is not supported.");
		m_cipherBlockSizeMinusOne = m_cipherBlockSize - 1;
		// Rounds 65536 up to a multiple of the cipher block size; with 16-byte AES blocks it stays
		// 65536.
		m_inputBlockSize = (65536 + m_cipherBlockSizeMinusOne) / m_cipherBlockSize * m_cipherBlockSize;
		m_inputBlock = new byte[SIZE_T_SIZE + m_inputBlockSize];
		m_dataEndIndex = SIZE_T_SIZE;
		m_dataCurrentIndex = SIZE_T_SIZE;
	}

	/**
	 * Returns false only when the very first read hits end of stream; reaching the end after some
	 * bytes have arrived throws instead.
	 */
	protected boolean readExactlyFromStream(
		final byte[] buffer,
        final int offsetInit,
        final int lengthInit,
		final String messageForErrorOnIncompleteRead
	) throws IOException {
		int offset = offsetInit;
		int length = lengthInit;
        int read = m_inputStream.read(buffer, offset, length);
        if (read == -1)
        	return false;
        while (true) {
        	if (read == length)
        		return true;
    		offset += read;
    		length -= read;
        	read = m_inputStream.read(buffer, offset, length);
            if (read == -1)
                break;
        }
        throw new IOException(messageForErrorOnIncompleteRead);
	}

	public boolean initialize(
		final Key key
	) throws InvalidKeyException, InvalidAlgorithmParameterException, IOException {
		// Matches the 16-byte AES block, which CBC requires as the IV length.
		final int ivLength = 16;
		final byte[] iv = new byte[ivLength];
		if (!readExactlyFromStream(iv, 0, ivLength, "Incomplete IV."))
			return false;
		final IvParameterSpec ivSpec = new IvParameterSpec(iv);
		// Until this runs, update in readInputBlock fails, so every read depends on initialize
		// having returned true.
		m_cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
		return true;
	}

	protected int getBlockSize(
	) throws IOException {
		for (int i = 3; i < 8; ++i)
			if (m_inputBlock[i] != 0)
				throw new IOException("The persisted stream format is invalid: block size is larger than " + (1 << 24) + ".");
		// Only the low three bytes may be nonzero, read little-endian: bytes 00 10 00 give 16 *
		// 256 = 4096.
		return Byte.toUnsignedInt(m_inputBlock[2]) * 65536 + Byte.toUnsignedInt(m_inputBlock[1]) * 256 + Byte.toUnsignedInt(m_inputBlock[0]);
	}

	protected void readInputBlock(
	) throws IOException {
		if (readExactlyFromStream(m_inputBlock, 0, SIZE_T_SIZE, "Incomplete encrypted block header.")) {
			final int dataSize = getBlockSize();
			if (dataSize == 0)
				throw new IOException("Invalid data size in the encrypted block header.");
			// For example, a dataSize of 100 with 16-byte blocks pads to 112; only the first 100
			// decrypted bytes become readable.
			final int paddedDataSize = (dataSize + m_cipherBlockSizeMinusOne) / m_cipherBlockSize * m_cipherBlockSize;
			if (paddedDataSize > m_inputBlockSize)
				throw new IOException("Invalid data size in the encrypted block header.");
			if (!readExactlyFromStream(m_inputBlock, SIZE_T_SIZE, paddedDataSize, "Incomplete encrypted block data."))
				throw new IOException("Incomplete encrypted block data.");
			try {
				// Decrypts in place over the ciphertext; with NoPadding the output length must
				// equal the input length.
				final int resultSize = m_cipher.update(m_inputBlock, SIZE_T_SIZE, paddedDataSize, m_inputBlock, SIZE_T_SIZE);
				if (resultSize != paddedDataSize)
					throw new IOException("Decryption returned a block of size " + resultSize + ", which is different from the padded size of " + paddedDataSize + ".");
			} catch (ShortBufferException e) {
				throw new IOException("Cipher input stream decryption call failed.", e);
			}
			m_dataEndIndex = SIZE_T_SIZE + dataSize;
		}
		else
			m_dataEndIndex = SIZE_T_SIZE;
		m_dataCurrentIndex = SIZE_T_SIZE;		
	}

	@Override public int read (
	) throws IOException {
		if (m_dataCurrentIndex == m_dataEndIndex) {
			readInputBlock();
			if (m_dataCurrentIndex == m_dataEndIndex)
				return -1;
		}
		final byte value = m_inputBlock[m_dataCurrentIndex];
		++m_dataCurrentIndex;
		return value & 0xff;
	}

	@Override public int read(
		final byte[] buffer,
		final int offset,
		final int lengthInit
	) throws IOException {
		if (lengthInit == 0)
			return 0;
		if (m_dataCurrentIndex == m_dataEndIndex) {
			readInputBlock();
			if (m_dataCurrentIndex == m_dataEndIndex)
				return -1;
		}
		// Copies at most what remains of the current block, so one call never spans two blocks.
		final int length = Math.min(m_dataEndIndex - m_dataCurrentIndex, lengthInit);
		System.arraycopy(m_inputBlock, m_dataCurrentIndex, buffer, offset, length);
		m_dataCurrentIndex += length;
		return length;
	}

	@Override public void close(
	) throws IOException {
		m_inputStream.close();
	}

}
