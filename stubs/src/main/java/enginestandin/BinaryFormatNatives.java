// Stand-in for the native engine library (see package-info.java).
package enginestandin;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import tech.pelnevan.jrdfox.client.BinaryDataStoreFormat;
import tech.pelnevan.jrdfox.exceptions.DuplicateResourceException;
import tech.pelnevan.jrdfox.exceptions.FileException;
import tech.pelnevan.jrdfox.exceptions.JRDFoxException;

/**
 * The binary save and load natives of <code>local.LocalServerConnection</code>, which
 * <code>stubs/native/standin.c</code> forwards here (each method has the native's name and
 * parameters).
 * <p>
 * A data store is saved as: {@link #MAGIC} (as by {@link DataOutputStream#writeUTF}), the version
 * of this format {@link #VERSION} and the ordinal of the <code>BinaryDataStoreFormat</code> asked
 * for (each an <code>int</code>), the data store's parameters ({@link #writeParameters}), then its
 * committed content ({@link DataStoreContent#save}). Both formats are written the same way, and
 * either is loaded. Loading creates the named data store with the saved parameters, or with the
 * ones given instead of them, and installs the saved content. Data sources and statistics are not
 * saved.
 */
public final class BinaryFormatNatives {

	/** The string that every saved data store starts with. */
	public static final String MAGIC = "jrdfox-standin-data-store";
	/** The version of the format that this stand-in writes and reads. */
	public static final int VERSION = 1;

	private BinaryFormatNatives() {
	}

	public static void nSaveDataStoreToBinaryFormatStream(long serverConnectionPtr, String dataStoreName, OutputStream stream, int binaryDataStoreFormat) throws JRDFoxException {
		save(serverConnectionPtr, dataStoreName, 0, stream, binaryDataStoreFormat);
	}

	/**
	 * Saves a data store at a version. The stand-in keeps only the current version of a data store,
	 * on one line of versions, so the branch is not looked at, and the version must be the current
	 * one (or 0, which stands for it).
	 */
	public static void nSaveDataStoreToBinaryFormatStream(long serverConnectionPtr, String dataStoreName, String branch, long version, OutputStream stream, int binaryDataStoreFormat) throws JRDFoxException {
		save(serverConnectionPtr, dataStoreName, version, stream, binaryDataStoreFormat);
	}

	public static void nSaveDataStoreToBinaryFormatFile(long serverConnectionPtr, String dataStoreName, String filePath, int binaryDataStoreFormat) throws JRDFoxException {
		nSaveDataStoreToBinaryFormatFile(serverConnectionPtr, dataStoreName, null, 0, filePath, binaryDataStoreFormat);
	}

	/**
	 * Saves a data store at a version into a file (see the stream form).
	 */
	public static void nSaveDataStoreToBinaryFormatFile(long serverConnectionPtr, String dataStoreName, String branch, long version, String filePath, int binaryDataStoreFormat) throws JRDFoxException {
		ServerConnectionNatives.server(serverConnectionPtr).getDataStore(dataStoreName);
		try (OutputStream stream = new FileOutputStream(filePath)) {
			save(serverConnectionPtr, dataStoreName, version, stream, binaryDataStoreFormat);
		}
		catch (IOException exception) {
			throw new FileException("The file '" + filePath + "' cannot be written: " + exception.getMessage(), exception);
		}
	}

	public static void nLoadDataStoreFromBinaryFormatStream(long serverConnectionPtr, String dataStoreName, InputStream stream) throws JRDFoxException {
		load(serverConnectionPtr, dataStoreName, stream, null);
	}

	public static void nLoadDataStoreFromBinaryFormatFile(long serverConnectionPtr, String dataStoreName, String filePath) throws JRDFoxException {
		nLoadDataStoreFromBinaryFormatFileOverride(serverConnectionPtr, dataStoreName, filePath, null);
	}

	/**
	 * @param parameters the parameters of the new data store, which replace the saved ones.
	 */
	public static void nLoadDataStoreFromBinaryFormatStreamOverride(long serverConnectionPtr, String dataStoreName, InputStream stream, String[] parameters) throws JRDFoxException {
		load(serverConnectionPtr, dataStoreName, stream, parameters);
	}

	/**
	 * @param parameters the parameters of the new data store, which replace the saved ones, or
	 *            <code>null</code> to keep those.
	 */
	public static void nLoadDataStoreFromBinaryFormatFileOverride(long serverConnectionPtr, String dataStoreName, String filePath, String[] parameters) throws JRDFoxException {
		try (InputStream stream = new FileInputStream(filePath)) {
			load(serverConnectionPtr, dataStoreName, stream, parameters);
		}
		catch (IOException exception) {
			throw new FileException("The file '" + filePath + "' cannot be read: " + exception.getMessage(), exception);
		}
	}

	/**
	 * @param version the version the data store must be at, or 0 for any.
	 * @param binaryDataStoreFormat the ordinal of a <code>BinaryDataStoreFormat</code>.
	 */
	protected static void save(long serverConnectionPtr, String dataStoreName, long version, OutputStream stream, int binaryDataStoreFormat) throws JRDFoxException {
		checkFormat(binaryDataStoreFormat);
		Server server = ServerConnectionNatives.server(serverConnectionPtr);
		DataStore dataStore = server.getDataStore(dataStoreName);
		DataStoreContent content;
		synchronized (dataStore) {
			if (version != 0)
				dataStore.checkVersion(version);
			content = dataStore.m_content;
		}
		try {
			DataOutputStream output = new DataOutputStream(new BufferedOutputStream(stream));
			output.writeUTF(MAGIC);
			output.writeInt(VERSION);
			output.writeInt(binaryDataStoreFormat);
			writeParameters(output, dataStore.m_parameters);
			content.save(output);
			output.flush();
		}
		catch (IOException exception) {
			throw new JRDFoxException("The data store '" + dataStoreName + "' cannot be written: " + exception.getMessage(), exception);
		}
	}

	/**
	 * @param parameters the parameters of the new data store, or <code>null</code> for the saved
	 *            ones.
	 * @throws JRDFoxException a {@link DuplicateResourceException} when there is a data store of that
	 *             name, or another exception when the stream does not hold a saved data store.
	 */
	protected static void load(long serverConnectionPtr, String dataStoreName, InputStream stream, String[] parameters) throws JRDFoxException {
		Server server = ServerConnectionNatives.server(serverConnectionPtr);
		Map<String, String> givenParameters = parameters == null ? null : Server.toMap(parameters);
		synchronized (server) {
			if (server.m_dataStores.containsKey(dataStoreName))
				throw new DuplicateResourceException("There is already a data store '" + dataStoreName + "'.");
		}
		try {
			DataInputStream input = new DataInputStream(new ByteArrayInputStream(stream.readAllBytes()));
			if (!input.readUTF().equals(MAGIC) || input.readInt() != VERSION)
				throw new IOException("it does not start as a data store saved by this stand-in does");
			checkFormat(input.readInt());
			Map<String, String> savedParameters = readParameters(input);
			synchronized (server) {
				server.createDataStore(dataStoreName, givenParameters == null ? savedParameters : givenParameters);
				try {
					server.getDataStore(dataStoreName).m_content.load(input);
					if (input.read() != -1)
						throw new IOException("more follows the saved data store");
				}
				catch (JRDFoxException | IOException | RuntimeException exception) {
					server.m_dataStores.remove(dataStoreName);
					throw exception;
				}
			}
		}
		catch (IOException exception) {
			throw new JRDFoxException("The input does not hold a saved data store: " + exception.getMessage(), exception);
		}
	}

	protected static void checkFormat(int binaryDataStoreFormat) throws JRDFoxException {
		if (binaryDataStoreFormat < 0 || binaryDataStoreFormat >= BinaryDataStoreFormat.values().length)
			throw new JRDFoxException("The binary data store format " + binaryDataStoreFormat + " is not known.");
	}

	/**
	 * Writes a string as the length of its UTF-8 encoding (an <code>int</code>) and that encoding.
	 */
	public static void writeText(DataOutputStream output, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		output.writeInt(bytes.length);
		output.write(bytes);
	}

	/**
	 * Reads a string that {@link #writeText} wrote.
	 */
	public static String readText(DataInputStream input) throws IOException {
		int length = input.readInt();
		if (length < 0)
			throw new IOException("a string has a negative length");
		byte[] bytes = input.readNBytes(length);
		if (bytes.length != length)
			throw new EOFException("it ends within a string");
		return new String(bytes, StandardCharsets.UTF_8);
	}

	/**
	 * Writes parameters as their number (an <code>int</code>), then each key and value by
	 * {@link #writeText}.
	 */
	public static void writeParameters(DataOutputStream output, Map<String, String> parameters) throws IOException {
		output.writeInt(parameters.size());
		for (Map.Entry<String, String> parameter : parameters.entrySet()) {
			writeText(output, parameter.getKey());
			writeText(output, parameter.getValue());
		}
	}

	/**
	 * Reads parameters that {@link #writeParameters} wrote.
	 */
	public static Map<String, String> readParameters(DataInputStream input) throws IOException {
		int size = input.readInt();
		Map<String, String> parameters = new LinkedHashMap<>();
		for (int index = 0; index < size; index++)
			parameters.put(readText(input), readText(input));
		return parameters;
	}

}
