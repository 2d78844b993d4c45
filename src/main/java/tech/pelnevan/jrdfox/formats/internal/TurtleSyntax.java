package tech.pelnevan.jrdfox.formats.internal;

/**
 * Character classes of the Turtle and SPARQL 1.1 grammars that names are made of.
 */
public class TurtleSyntax {

	/**
	 * Returns whether a code point matches the production PN_CHARS_BASE, which
	 * can start a prefix name or a bare name.
	 *
	 * @param codePoint the code point
	 * @return {@code true} if the code point matches PN_CHARS_BASE
	 */
	public static boolean is_PN_CHARS_BASE(int codePoint) {
		return
			('A' <= codePoint && codePoint <= 'Z') ||
			('a' <= codePoint && codePoint <= 'z') ||
			(0x00C0 <= codePoint && codePoint <= 0x00D6) ||
			(0x00D8 <= codePoint && codePoint <= 0x00F6) ||
			(0x00F8 <= codePoint && codePoint <= 0x02FF) ||
			(0x0370 <= codePoint && codePoint <= 0x037D) ||
			(0x037F <= codePoint && codePoint <= 0x1FFF) ||
			(0x200C <= codePoint && codePoint <= 0x200D) ||
			(0x2070 <= codePoint && codePoint <= 0x218F) ||
			(0x2C00 <= codePoint && codePoint <= 0x2FEF) ||
			(0x3001 <= codePoint && codePoint <= 0xD7FF) ||
			(0xF900 <= codePoint && codePoint <= 0xFDCF) ||
			(0xFDF0 <= codePoint && codePoint <= 0xFFFD) ||
			(0x10000 <= codePoint && codePoint <= 0xEFFFF);
	}

	/**
	 * Returns whether a code point matches PN_CHARS_U, that is, PN_CHARS_BASE or '_'.
	 */
	static boolean is_PN_CHARS_U(int codePoint) {
		return codePoint == '_' || is_PN_CHARS_BASE(codePoint);
	}

	/**
	 * Returns whether a code point matches PN_CHARS, the production of the
	 * code points that can continue a name.
	 */
	static boolean is_PN_CHARS(int codePoint) {
		return
			is_PN_CHARS_U(codePoint) ||
			codePoint == '-' ||
			('0' <= codePoint && codePoint <= '9') ||
			codePoint == 0x00B7 ||
			(0x0300 <= codePoint && codePoint <= 0x036F) ||
			(0x203F <= codePoint && codePoint <= 0x2040);
	}

	/**
	 * Returns whether a code point matches PN_CHARS or is '.', that is, whether
	 * it can occur inside a name after its first code point (a name must still
	 * not end with '.').
	 *
	 * @param codePoint the code point
	 * @return {@code true} if the code point matches PN_CHARS or is '.'
	 */
	public static boolean is_PN_CHARS_DOT(int codePoint) {
		return codePoint == '.' || is_PN_CHARS(codePoint);
	}

}
