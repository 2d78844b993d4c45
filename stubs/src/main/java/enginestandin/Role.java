// Stand-in for the native engine library (see package-info.java).
package enginestandin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import tech.pelnevan.jrdfox.exceptions.JRDFoxException;

/**
 * A role of a {@link Server}, with its password hash, the roles it was granted (its memberships)
 * and its privileges by resource specifier.
 */
public class Role {

	/** The bytes of salt in a password hash. */
	protected static final int SALT_LENGTH = 16;
	/** The bytes of SHA-256 digest in a password hash. */
	protected static final int DIGEST_LENGTH = 32;
	protected static final SecureRandom s_random = new SecureRandom();

	protected final String m_name;
	/** The hex form of the salt followed by SHA-256(salt, password in UTF-8). */
	protected String m_passwordHash;
	protected final Set<String> m_memberships;
	protected final Map<String, Byte> m_privileges;

	/**
	 * @param name the name of the role.
	 * @param passwordHash its password hash, as {@link #hashPassword(String)} makes it.
	 */
	public Role(String name, String passwordHash) {
		m_name = name;
		m_passwordHash = passwordHash;
		m_memberships = new TreeSet<>();
		m_privileges = new TreeMap<>();
	}

	/**
	 * @param password a password.
	 * @return the hash of the password with a new random salt.
	 * @throws JRDFoxException if the password is <code>null</code>.
	 */
	public static String hashPassword(String password) throws JRDFoxException {
		byte[] salt = new byte[SALT_LENGTH];
		s_random.nextBytes(salt);
		return HexFormat.of().formatHex(salt) + HexFormat.of().formatHex(digest(salt, password));
	}

	/**
	 * @param passwordHash a string given as a password hash.
	 * @return the hash, in lower case.
	 * @throws JRDFoxException if the string is not a hash as {@link #hashPassword(String)} makes it.
	 */
	public static String checkPasswordHash(String passwordHash) throws JRDFoxException {
		if (passwordHash == null || passwordHash.length() != 2 * (SALT_LENGTH + DIGEST_LENGTH) || !passwordHash.chars().allMatch(HexFormat::isHexDigit))
			throw new JRDFoxException("A password hash is " + 2 * (SALT_LENGTH + DIGEST_LENGTH) + " hexadecimal digits.");
		return passwordHash.toLowerCase();
	}

	protected static byte[] digest(byte[] salt, String password) throws JRDFoxException {
		if (password == null)
			throw new JRDFoxException("A password must be given.");
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			digest.update(salt);
			return digest.digest(password.getBytes(StandardCharsets.UTF_8));
		}
		catch (NoSuchAlgorithmException exception) {
			throw new JRDFoxException("SHA-256 is not available.", exception);
		}
	}

	/**
	 * @param password a password.
	 * @return whether the password is that of this role.
	 * @throws JRDFoxException if the password is <code>null</code>.
	 */
	public boolean hasPassword(String password) throws JRDFoxException {
		byte[] hash = HexFormat.of().parseHex(m_passwordHash);
		byte[] salt = Arrays.copyOf(hash, SALT_LENGTH);
		byte[] expected = Arrays.copyOfRange(hash, SALT_LENGTH, hash.length);
		return MessageDigest.isEqual(expected, digest(salt, password));
	}

}
