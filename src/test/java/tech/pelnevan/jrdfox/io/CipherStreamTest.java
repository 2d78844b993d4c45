/*
 * Checks that CipherInputStream reads back what CipherOutputStream wrote under one fixed AES key,
 * and that a stream cut short ends in an IOException rather than in partial data.
 */
package tech.pelnevan.jrdfox.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

public class CipherStreamTest {

	protected static final SecretKeySpec KEY = new SecretKeySpec("0123456789abcdef".getBytes(), "AES");

	/**
	 * The data must hold at least one byte, since its first byte goes through write(int) and the
	 * rest through write(byte[], int, int), so both write paths are used; the buffer is read only
	 * after the try block has closed the stream.
	 */
	protected static byte[] encrypt(byte[] data) throws Exception {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		try (CipherOutputStream output = new CipherOutputStream(buffer)) {
			output.initialize(KEY);
			output.write(data[0]);
			output.write(data, 1, data.length - 1);
		}
		return buffer.toByteArray();
	}

	@Test
	public void roundTripAcrossSeveralBlocks() throws Exception {
		byte[] data = new byte[200000];
		new Random(7).nextBytes(data);
		byte[] encrypted = encrypt(data);
		CipherInputStream input = new CipherInputStream(new ByteArrayInputStream(encrypted));
		input.initialize(KEY);
		assertArrayEquals(data, input.readAllBytes());
		assertEquals(-1, input.read());
	}

	@Test
	public void streamCutShortIsReported() throws Exception {
		byte[] encrypted = encrypt(new byte[1000]);
		// Dropping the final 10 bytes leaves the last encrypted block incomplete, which the
		// assertion below expects readAllBytes to report with this exact message.
		CipherInputStream input = new CipherInputStream(new ByteArrayInputStream(Arrays.copyOf(encrypted, encrypted.length - 10)));
		input.initialize(KEY);
		IOException exception = assertThrows(IOException.class, input::readAllBytes);
		assertEquals("Incomplete encrypted block data.", exception.getMessage());
	}

}
