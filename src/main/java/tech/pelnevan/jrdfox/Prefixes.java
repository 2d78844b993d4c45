package tech.pelnevan.jrdfox;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import tech.pelnevan.jrdfox.formats.internal.TurtleSyntax;

/**
 * A set of prefix declarations, mapping prefix names (with their colon, such as <code>ex:</code>
 * or <code>:</code>) to IRIs. It expands prefixed names into IRIs and abbreviates IRIs into prefixed
 * names.
 */
public class Prefixes {

	/**
	 * An IRI bound to a prefix name.
	 */
	public static class PrefixData {

		protected final String m_IRI;

		protected PrefixData(String IRI) {
			m_IRI = IRI;
		}

		/**
		 * @return the IRI.
		 */
		public String getIRI() {
			return m_IRI;
		}

		/**
		 * @return the IRI in its <code>&lt;IRI&gt;</code> form.
		 */
		public String getEncodedIRI() {
			return "<" + m_IRI + ">";
		}

	}

	/**
	 * The result of declaring a prefix.
	 */
	public static enum DeclareResult {
		/** The prefix name was not bound and now is. */
		DECLARED_NEW,
		/** The prefix name was already bound to the same IRI. */
		DECLARED_NO_CHANGE,
		/** The prefix name was bound to another IRI, which the new one replaced. */
		REPLACED_EXISTING,
		/** The prefix name is not of the form <code>PN_PREFIX? ':'</code>; nothing was declared. */
		INVALID_PREFIX_NAME
	}

	/**
	 * The result of expanding a prefixed name.
	 */
	public static enum DecodeResult {
		/** The prefixed name was expanded. */
		DECODED,
		/** The string holds no colon, so it has no prefix name. */
		NO_PREFIX_NAME,
		/** The prefix name is not bound. */
		PREFIX_NAME_NOT_BOUND
	}

	/**
	 * Prefixes that declare nothing, so that every IRI is printed in full; they cannot be changed.
	 */
	public static final Prefixes s_emptyPrefixes = new Prefixes(true);

	/**
	 * The standard prefixes <code>rdf:</code>, <code>rdfs:</code>, <code>xsd:</code> and
	 * <code>owl:</code>, used for display; they cannot be changed.
	 */
	public static final Prefixes s_defaultPrefixes = new Prefixes(true);

	static {
		s_defaultPrefixes.m_prefixIRIsByPrefixName.put("rdf:", new PrefixData("http://www.w3.org/1999/02/22-rdf-syntax-ns#"));
		s_defaultPrefixes.m_prefixIRIsByPrefixName.put("rdfs:", new PrefixData("http://www.w3.org/2000/01/rdf-schema#"));
		s_defaultPrefixes.m_prefixIRIsByPrefixName.put("xsd:", new PrefixData("http://www.w3.org/2001/XMLSchema#"));
		s_defaultPrefixes.m_prefixIRIsByPrefixName.put("owl:", new PrefixData("http://www.w3.org/2002/07/owl#"));
	}

	protected final boolean m_shared;
	protected final Map<String, PrefixData> m_prefixIRIsByPrefixName;

	/**
	 * Creates a set with no declarations.
	 */
	public Prefixes() {
		this(false);
	}

	protected Prefixes(boolean shared) {
		m_shared = shared;
		m_prefixIRIsByPrefixName = new TreeMap<>();
	}

	/**
	 * @return the declared prefix names mapped to their IRIs, as a map that cannot be changed.
	 */
	public Map<String, PrefixData> getPrefixIRIsByPrefixName() {
		return Collections.unmodifiableMap(m_prefixIRIsByPrefixName);
	}

	/**
	 * Binds a prefix name to an IRI.
	 *
	 * @param prefixName a prefix name, such as <code>ex:</code>.
	 * @param prefixIRI the IRI.
	 * @return the result of the declaration.
	 * @throws UnsupportedOperationException on {@link #s_emptyPrefixes} and {@link #s_defaultPrefixes}.
	 */
	public DeclareResult declarePrefix(String prefixName, String prefixIRI) {
		if (m_shared)
			throw new UnsupportedOperationException("The shared prefixes cannot be changed.");
		if (!isValidPrefixName(prefixName))
			return DeclareResult.INVALID_PREFIX_NAME;
		PrefixData previous = m_prefixIRIsByPrefixName.put(prefixName, new PrefixData(prefixIRI));
		if (previous == null)
			return DeclareResult.DECLARED_NEW;
		else if (previous.m_IRI.equals(prefixIRI))
			return DeclareResult.DECLARED_NO_CHANGE;
		else
			return DeclareResult.REPLACED_EXISTING;
	}

	/**
	 * Expands a prefixed name, such as <code>ex:name</code>, into an IRI.
	 *
	 * @param prefixedName the prefixed name; backslash escapes in its local part are removed.
	 * @param builder the builder to which the IRI is appended when the result is
	 *            {@link DecodeResult#DECODED}.
	 * @return the result of the expansion.
	 */
	public DecodeResult decodeIRI(String prefixedName, StringBuilder builder) {
		int colon = prefixedName.indexOf(':');
		if (colon == -1)
			return DecodeResult.NO_PREFIX_NAME;
		PrefixData prefixData = m_prefixIRIsByPrefixName.get(prefixedName.substring(0, colon + 1));
		if (prefixData == null)
			return DecodeResult.PREFIX_NAME_NOT_BOUND;
		builder.append(prefixData.m_IRI);
		for (int index = colon + 1; index < prefixedName.length(); ++index) {
			char ch = prefixedName.charAt(index);
			if (ch == '\\' && index + 1 < prefixedName.length())
				ch = prefixedName.charAt(++index);
			builder.append(ch);
		}
		return DecodeResult.DECODED;
	}

	/**
	 * Writes an IRI as a prefixed name using the longest declared IRI that leaves a local name
	 * needing no escapes, or else as <code>&lt;IRI&gt;</code>.
	 *
	 * @param IRI the IRI.
	 * @param consumer the consumer that receives the text.
	 */
	public void encodeIRI(String IRI, Consumer<String> consumer) {
		String bestPrefixName = null;
		int bestLength = -1;
		for (Map.Entry<String, PrefixData> entry : m_prefixIRIsByPrefixName.entrySet()) {
			String prefixIRI = entry.getValue().m_IRI;
			if (prefixIRI.length() > bestLength && IRI.startsWith(prefixIRI) && isPlainLocalName(IRI, prefixIRI.length())) {
				bestPrefixName = entry.getKey();
				bestLength = prefixIRI.length();
			}
		}
		if (bestPrefixName == null) {
			consumer.accept("<");
			consumer.accept(IRI);
			consumer.accept(">");
		}
		else {
			consumer.accept(bestPrefixName);
			consumer.accept(IRI.substring(bestLength));
		}
	}

	/**
	 * Returns an IRI as a prefixed name or as <code>&lt;IRI&gt;</code>; see {@link #encodeIRI(String, Consumer)}.
	 *
	 * @param IRI the IRI.
	 * @return the text of the IRI.
	 */
	public String encodeIRI(String IRI) {
		StringBuilder builder = new StringBuilder();
		encodeIRI(IRI, builder::append);
		return builder.toString();
	}

	protected static boolean isValidPrefixName(String prefixName) {
		int length = prefixName.length();
		if (length == 0 || prefixName.charAt(length - 1) != ':')
			return false;
		if (length == 1)
			return true;
		// PN_PREFIX: PN_CHARS_BASE ((PN_CHARS | '.')* PN_CHARS)?
		if (!TurtleSyntax.is_PN_CHARS_BASE(prefixName.codePointAt(0)) || prefixName.charAt(length - 2) == '.')
			return false;
		for (int index = Character.charCount(prefixName.codePointAt(0)); index < length - 1; index += Character.charCount(prefixName.codePointAt(index)))
			if (!TurtleSyntax.is_PN_CHARS_DOT(prefixName.codePointAt(index)))
				return false;
		return true;
	}

	/**
	 * Checks whether the part of an IRI from a position on is a PN_LOCAL that needs no escapes.
	 */
	protected static boolean isPlainLocalName(String IRI, int start) {
		int length = IRI.length();
		if (start == length)
			return true;
		if (IRI.charAt(length - 1) == '.')
			return false;
		int codePoint = IRI.codePointAt(start);
		if (!TurtleSyntax.is_PN_CHARS_BASE(codePoint) && codePoint != '_' && codePoint != ':' && (codePoint < '0' || codePoint > '9'))
			return false;
		for (int index = start + Character.charCount(codePoint); index < length; index += Character.charCount(codePoint)) {
			codePoint = IRI.codePointAt(index);
			if (!TurtleSyntax.is_PN_CHARS_DOT(codePoint) && codePoint != ':')
				return false;
		}
		return true;
	}

}
