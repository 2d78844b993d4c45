package tech.pelnevan.jrdfox.formats.internal;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * Splits Turtle, SPARQL 1.1 and Datalog text into tokens. Whitespace and
 * comments from '#' to the end of the line separate tokens. Numbers are read
 * without a sign: '-' and '+' are always tokens of their own.
 */
public class CommonTokenizer {

	/**
	 * The types of tokens.
	 */
	public enum TokenType {
		/** The end of the input; the token text is empty. */
		EOF,
		/** Input that forms no valid token, such as an unterminated string. */
		ERROR,
		/** Punctuation or an operator, such as '{', '.', '?', ':-', '<=' or '^^'. */
		NON_SYMBOL,
		/** A bare name, such as a keyword, 'a', 'true' or a function name. */
		SYMBOL,
		/** A variable, with its '?' or '$'. */
		VARIABLE,
		/** A blank node label, with its '_:'. */
		BLANK_NODE,
		/** An IRI in angle brackets; the text omits the brackets and has its UCHAR escapes decoded. */
		QUOTED_IRI,
		/** A prefix name with its colon, such as 'ex:'. */
		PNAME_NS,
		/** A prefixed name, such as 'ex:name'; the text has the backslashes of the local name's escapes dropped. */
		PNAME_LN,
		/** A string in single or double quotes, short or long; the text omits the quotes and has escapes decoded. */
		QUOTED_STRING,
		/** A language tag, with its '@', such as '@en-GB'; '@prefix' and '@base' are read as such tags too. */
		LANGUAGE_TAG,
		/** Digits, such as '12'. */
		INTEGER,
		/** Digits with an exponent, such as '12e3'. */
		INTEGER_WITH_EXPONENT,
		/** Digits with a fraction, such as '1.5' or '.5'. */
		DECIMAL,
		/** Digits with a fraction and an exponent, such as '1.5e3', '1.e3' or '.5e3'. */
		DECIMAL_WITH_EXPONENT
	}

	/**
	 * The code points that form a non-symbol token by themselves or as the
	 * first of '<=', '>=', '!=', '&&', '||' and '^^'. The tokens ':-', '?', '$'
	 * and '@' are read where names, variables and language tags are.
	 */
	protected static final String s_nonSymbols = "{}()[].,;=*+-/!<>^|&";

	/**
	 * The code points that a backslash escapes in a local name (PN_LOCAL_ESC).
	 */
	protected static final String s_localEscapes = "_~.-!$&'()*+,;=/?#@%";

	/**
	 * The source of the code points.
	 */
	protected final InputSource m_inputSource;

	/**
	 * The first code point not yet read into a token, or -1 at the end of the input.
	 */
	protected int m_codePoint;

	/**
	 * The line and the column of {@link #m_codePoint}, both counted from 1.
	 */
	protected int m_line;
	protected int m_column;

	/**
	 * The values of {@link #m_codePoint}, {@link #m_line} and {@link #m_column}
	 * when the input source took its latest snapshot.
	 */
	protected int m_markedCodePoint;
	protected int m_markedLine;
	protected int m_markedColumn;

	/**
	 * The type of the current token.
	 */
	protected TokenType m_tokenType;

	/**
	 * The text of the current token.
	 */
	protected final StringBuilder m_token;

	/**
	 * The line and the column of the first code point of the current token.
	 */
	protected int m_tokenLine;
	protected int m_tokenColumn;

	/**
	 * Constructs a tokenizer that reads from an input source. The first token
	 * is read by the first call of {@link #nextToken()}.
	 *
	 * @param inputSource the source of the code points
	 */
	public CommonTokenizer(InputSource inputSource) {
		m_inputSource = inputSource;
		// A space at column 0 stands before the input, so skipping it reads the first code
		// point at line 1, column 1.
		m_codePoint = ' ';
		m_line = 1;
		m_column = 0;
		m_tokenType = TokenType.EOF;
		m_token = new StringBuilder();
	}

	/**
	 * Constructs a tokenizer that reads UTF-8 bytes.
	 *
	 * @param inputStream the stream of the bytes
	 */
	public CommonTokenizer(InputStream inputStream) {
		this(new UTF8InputSource(inputStream));
	}

	/**
	 * Constructs a tokenizer that reads UTF-16 characters.
	 *
	 * @param reader the reader of the characters
	 */
	public CommonTokenizer(Reader reader) {
		this(new UTF16InputSource(reader));
	}

	/**
	 * Moves to the next token.
	 *
	 * @throws IOException if the input cannot be read
	 */
	public void nextToken() throws IOException {
		m_token.setLength(0);
		while (true) {
			if (m_codePoint == '#') {
				while (m_codePoint != '\n' && m_codePoint != -1)
					advance();
			}
			else if (isWhitespace(m_codePoint))
				advance();
			else
				break;
		}
		m_tokenLine = m_line;
		m_tokenColumn = m_column;
		if (m_codePoint == -1)
			m_tokenType = TokenType.EOF;
		else if (m_codePoint == '"' || m_codePoint == '\'')
			readQuotedString();
		else if (m_codePoint == '<')
			readQuotedIRIOrNonSymbol();
		else if (m_codePoint == '?' || m_codePoint == '$')
			readVariableOrNonSymbol();
		else if (m_codePoint == '@')
			readLanguageTagOrNonSymbol();
		else if (m_codePoint == '_')
			readBlankNode();
		else if (isDigit(m_codePoint) || m_codePoint == '.')
			readNumberOrNonSymbol();
		else if (m_codePoint == ':' || TurtleSyntax.is_PN_CHARS_BASE(m_codePoint))
			readName();
		else
			readNonSymbol();
	}

	/**
	 * Moves past any error tokens, so that the current token is a valid one
	 * or the end of the input. Does nothing if the current token is no error.
	 *
	 * @throws IOException if the input cannot be read
	 */
	public void recover() throws IOException {
		// Every error token consumes at least one code point, so this ends.
		while (m_tokenType == TokenType.ERROR)
			nextToken();
	}

	/**
	 * Returns whether the current token is an error.
	 */
	public boolean isErrorToken() {
		return m_tokenType == TokenType.ERROR;
	}

	/**
	 * Returns whether the current token is the end of the input.
	 */
	public boolean isEOF() {
		return m_tokenType == TokenType.EOF;
	}

	/**
	 * Returns whether the current token is neither the end of the input nor an error.
	 */
	public boolean isGood() {
		return m_tokenType != TokenType.EOF && m_tokenType != TokenType.ERROR;
	}

	/**
	 * Returns whether the current token is punctuation or an operator.
	 */
	public boolean isNonSymbol() {
		return m_tokenType == TokenType.NON_SYMBOL;
	}

	/**
	 * Returns whether the current token is a bare name.
	 */
	public boolean isSymbol() {
		return m_tokenType == TokenType.SYMBOL;
	}

	/**
	 * Returns whether the current token is an IRI in angle brackets.
	 */
	public boolean isQuotedIRI() {
		return m_tokenType == TokenType.QUOTED_IRI;
	}

	/**
	 * Returns whether the current token is a prefixed name with a local part.
	 */
	public boolean is_PNAME_LN() {
		return m_tokenType == TokenType.PNAME_LN;
	}

	/**
	 * Returns whether the current token is a prefix name ending with a colon.
	 */
	public boolean is_PNAME_NS() {
		return m_tokenType == TokenType.PNAME_NS;
	}

	/**
	 * Returns whether the current token is a variable.
	 */
	public boolean isVariable() {
		return m_tokenType == TokenType.VARIABLE;
	}

	/**
	 * Returns whether the current token is a blank node label.
	 */
	public boolean isBlankNode() {
		return m_tokenType == TokenType.BLANK_NODE;
	}

	/**
	 * Returns whether the current token is a quoted string.
	 */
	public boolean isQuotedString() {
		return m_tokenType == TokenType.QUOTED_STRING;
	}

	/**
	 * Returns whether the current token is a language tag.
	 */
	public boolean isLanguageTag() {
		return m_tokenType == TokenType.LANGUAGE_TAG;
	}

	/**
	 * Returns whether the current token is an integer without an exponent.
	 */
	public boolean isInteger() {
		return m_tokenType == TokenType.INTEGER;
	}

	/**
	 * Returns whether the current token is an integer with an exponent.
	 */
	public boolean isIntegerWithExponent() {
		return m_tokenType == TokenType.INTEGER_WITH_EXPONENT;
	}

	/**
	 * Returns whether the current token is a decimal without an exponent.
	 */
	public boolean isDecimal() {
		return m_tokenType == TokenType.DECIMAL;
	}

	/**
	 * Returns whether the current token is a decimal with an exponent.
	 */
	public boolean isDecimalWithExponent() {
		return m_tokenType == TokenType.DECIMAL_WITH_EXPONENT;
	}

	/**
	 * Returns the text of the current token (see {@link TokenType} for what
	 * each type keeps).
	 */
	public String getToken() {
		return m_token.toString();
	}

	/**
	 * Returns the text of the current token from an index on, such as a
	 * variable's name without its '?'.
	 *
	 * @param from the index of the first char returned
	 */
	public String getToken(int from) {
		return m_token.substring(from);
	}

	/**
	 * Appends the text of the current token to a builder.
	 *
	 * @param builder the builder
	 */
	public void appendToken(StringBuilder builder) {
		builder.append(m_token);
	}

	/**
	 * Returns the type of the current token.
	 */
	public TokenType getTokenType() {
		return m_tokenType;
	}

	/**
	 * Returns whether the current token is the non-symbol token {@code c}.
	 */
	public boolean nonSymbolTokenEquals(char c) {
		return m_tokenType == TokenType.NON_SYMBOL && tokenEqualsNoType(c);
	}

	/**
	 * Returns whether the current token is the non-symbol token {@code s}.
	 */
	public boolean nonSymbolTokenEquals(String s) {
		return tokenEquals(TokenType.NON_SYMBOL, s);
	}

	/**
	 * Returns whether the current token is a non-symbol token of one char in {@code chars}.
	 */
	public boolean nonSymbolTokenEqualsOneOf(char... chars) {
		for (char c : chars)
			if (nonSymbolTokenEquals(c))
				return true;
		return false;
	}

	/**
	 * Returns whether the current token is the symbol {@code s}, with the same case.
	 */
	public boolean symbolTokenEquals(String s) {
		return tokenEquals(TokenType.SYMBOL, s);
	}

	/**
	 * Returns whether the current token is a symbol that in lower case is {@code s},
	 * so that keywords match in any case.
	 *
	 * @param s the symbol in lower case
	 */
	public boolean symbolLowerCaseTokenEquals(String s) {
		return lowerCaseTokenEquals(TokenType.SYMBOL, s);
	}

	/**
	 * Returns whether the current token, of any type, is the single char {@code c}.
	 */
	public boolean tokenEqualsNoType(char c) {
		return m_token.length() == 1 && m_token.charAt(0) == c;
	}

	/**
	 * Returns whether the current token has the type {@code tokenType} and the text {@code s}.
	 */
	public boolean tokenEquals(TokenType tokenType, String s) {
		return m_tokenType == tokenType && s.contentEquals(m_token);
	}

	/**
	 * Returns whether the current token has the type {@code tokenType} and its
	 * text in lower case is {@code s}.
	 */
	public boolean lowerCaseTokenEquals(TokenType tokenType, String s) {
		if (m_tokenType != tokenType || m_token.length() != s.length())
			return false;
		for (int index = 0; index < s.length(); ++index)
			if (Character.toLowerCase(m_token.charAt(index)) != s.charAt(index))
				return false;
		return true;
	}

	/**
	 * Returns the line, counted from 1, of the first code point of the current token.
	 */
	public int getCurrentCodePointLine() {
		return m_tokenLine;
	}

	/**
	 * Returns the column, counted in code points from 1, of the first code
	 * point of the current token.
	 */
	public int getCurrentCodePointColumn() {
		return m_tokenColumn;
	}

	/**
	 * Reads the next code point into {@link #m_codePoint}.
	 */
	protected void advance() throws IOException {
		if (m_codePoint != -1) {
			if (m_codePoint == '\n') {
				++m_line;
				m_column = 1;
			}
			else
				++m_column;
			m_codePoint = m_inputSource.nextCodePoint();
		}
	}

	/**
	 * Appends the current code point to the token and reads the next one.
	 */
	protected void appendAndAdvance() throws IOException {
		m_token.appendCodePoint(m_codePoint);
		advance();
	}

	/**
	 * Remembers the current position, for {@link #reset(int)} or {@link #unmark()}.
	 */
	protected int mark() {
		m_markedCodePoint = m_codePoint;
		m_markedLine = m_line;
		m_markedColumn = m_column;
		return m_inputSource.takeSnapshot();
	}

	/**
	 * Returns to the position remembered by {@link #mark()}.
	 */
	protected void reset(int snapshot) {
		m_inputSource.restoreSnapshot(snapshot);
		m_codePoint = m_markedCodePoint;
		m_line = m_markedLine;
		m_column = m_markedColumn;
	}

	/**
	 * Keeps the current position and forgets the one remembered by {@link #mark()}.
	 */
	protected void unmark() {
		m_inputSource.stopBuffering();
	}

	/**
	 * Makes the current token an error. The offending code point becomes part
	 * of it unless it is whitespace or the end of the input.
	 */
	protected void error() throws IOException {
		if (m_codePoint != -1 && !isWhitespace(m_codePoint))
			appendAndAdvance();
		m_tokenType = TokenType.ERROR;
	}

	/**
	 * Reads a non-symbol token, or an error if the current code point starts none.
	 */
	protected void readNonSymbol() throws IOException {
		int first = m_codePoint;
		if (s_nonSymbols.indexOf(first) < 0) {
			error();
			return;
		}
		appendAndAdvance();
		if ((m_codePoint == '=' && (first == '<' || first == '>' || first == '!')) || (m_codePoint == first && (first == '&' || first == '|' || first == '^')))
			appendAndAdvance();
		m_tokenType = TokenType.NON_SYMBOL;
	}

	/**
	 * Reads an IRI, or the operator '<' or '<='. As in the SPARQL grammar, '<'
	 * starts an IRI only if a '>' closes it before any code point that an IRI
	 * cannot contain, so "?x<3 " gives '<', and so does "?x<3" at the end of
	 * the input. An IRI with a bad escape is an error.
	 */
	protected void readQuotedIRIOrNonSymbol() throws IOException {
		int snapshot = mark();
		advance();
		boolean valid = true;
		while (true) {
			int c = m_codePoint;
			if (c == '>') {
				advance();
				unmark();
				m_tokenType = valid ? TokenType.QUOTED_IRI : TokenType.ERROR;
				return;
			}
			else if (c == '\\') {
				advance();
				valid &= readEscape(false);
			}
			else if (c > 0x20 && "<\"{}|^`".indexOf(c) < 0)
				appendAndAdvance();
			else if (!valid) {
				unmark();
				error();
				return;
			}
			else
				break;
		}
		reset(snapshot);
		m_token.setLength(0);
		readNonSymbol();
	}

	/**
	 * Reads a string in single or double quotes, in the short or the long
	 * (tripled quotes) form, and decodes its escapes. A short string may not
	 * span lines.
	 */
	protected void readQuotedString() throws IOException {
		int quote = m_codePoint;
		advance();
		boolean isLong = false;
		if (m_codePoint == quote) {
			advance();
			if (m_codePoint != quote) {
				m_tokenType = TokenType.QUOTED_STRING;
				return;
			}
			advance();
			isLong = true;
		}
		boolean valid = true;
		while (true) {
			int c = m_codePoint;
			if (c == -1 || (!isLong && (c == '\n' || c == '\r'))) {
				error();
				return;
			}
			advance();
			if (c == quote) {
				if (!isLong)
					break;
				// Fewer than three quotes in a long string are part of it.
				if (m_codePoint == quote) {
					advance();
					if (m_codePoint == quote) {
						advance();
						break;
					}
					m_token.appendCodePoint(quote);
				}
				m_token.appendCodePoint(quote);
			}
			else if (c == '\\')
				valid &= readEscape(true);
			else
				m_token.appendCodePoint(c);
		}
		// A bad escape makes the whole string, up to its closing quote, an error.
		m_tokenType = valid ? TokenType.QUOTED_STRING : TokenType.ERROR;
	}

	/**
	 * Reads and decodes an escape after its backslash: a UCHAR ('u' with 4 or
	 * 'U' with 8 hex digits) or, if {@code characterEscapes}, an ECHAR (one of
	 * t b n r f " ' and backslash). Returns false, without reading the
	 * offending code point, if the escape is bad.
	 */
	protected boolean readEscape(boolean characterEscapes) throws IOException {
		int digits;
		if (m_codePoint == 'u')
			digits = 4;
		else if (m_codePoint == 'U')
			digits = 8;
		else {
			int index = characterEscapes ? "tbnrf\"'\\".indexOf(m_codePoint) : -1;
			if (index < 0)
				return false;
			m_token.append("\t\b\n\r\f\"'\\".charAt(index));
			advance();
			return true;
		}
		advance();
		int codePoint = 0;
		for (; digits > 0; --digits) {
			int value = hexValue(m_codePoint);
			if (value < 0)
				return false;
			codePoint = codePoint * 16 + value;
			advance();
		}
		// Eight digits beyond 7FFFFFFF wrap to negative values, which are invalid too.
		if (!Character.isValidCodePoint(codePoint) || (0xD800 <= codePoint && codePoint <= 0xDFFF))
			return false;
		m_token.appendCodePoint(codePoint);
		return true;
	}

	/**
	 * Reads a variable, or '?' or '$' alone if no name follows.
	 */
	protected void readVariableOrNonSymbol() throws IOException {
		appendAndAdvance();
		if (TurtleSyntax.is_PN_CHARS_U(m_codePoint) || isDigit(m_codePoint)) {
			// VARNAME continues with PN_CHARS except '-'.
			while (TurtleSyntax.is_PN_CHARS(m_codePoint) && m_codePoint != '-')
				appendAndAdvance();
			m_tokenType = TokenType.VARIABLE;
		}
		else
			m_tokenType = TokenType.NON_SYMBOL;
	}

	/**
	 * Reads a language tag, or '@' alone if no letter follows.
	 */
	protected void readLanguageTagOrNonSymbol() throws IOException {
		appendAndAdvance();
		if (!isLetter(m_codePoint)) {
			m_tokenType = TokenType.NON_SYMBOL;
			return;
		}
		while (isLetter(m_codePoint))
			appendAndAdvance();
		while (m_codePoint == '-') {
			// A '-' belongs to the tag only if a letter or digit follows it.
			int snapshot = mark();
			advance();
			boolean isSubtag = isLetter(m_codePoint) || isDigit(m_codePoint);
			reset(snapshot);
			if (!isSubtag)
				break;
			appendAndAdvance();
			while (isLetter(m_codePoint) || isDigit(m_codePoint))
				appendAndAdvance();
		}
		m_tokenType = TokenType.LANGUAGE_TAG;
	}

	/**
	 * Reads a blank node label.
	 */
	protected void readBlankNode() throws IOException {
		appendAndAdvance();
		if (m_codePoint != ':') {
			error();
			return;
		}
		appendAndAdvance();
		if (!TurtleSyntax.is_PN_CHARS_U(m_codePoint) && !isDigit(m_codePoint)) {
			error();
			return;
		}
		m_tokenType = TokenType.BLANK_NODE;
		readNameCharacters(false);
	}

	/**
	 * Reads the longest INTEGER, DECIMAL or DOUBLE of the grammar, or '.'
	 * alone if no number starts here. The number is found by looking ahead and
	 * then read again, so "1." before a space gives 1 and '.'.
	 */
	protected void readNumberOrNonSymbol() throws IOException {
		int snapshot = mark();
		TokenType tokenType = null;
		int length = 0;
		int integerDigits = skipDigits();
		if (integerDigits > 0) {
			tokenType = TokenType.INTEGER;
			length = integerDigits;
		}
		boolean hasDot = (m_codePoint == '.');
		int fractionDigits = 0;
		if (hasDot) {
			advance();
			fractionDigits = skipDigits();
			if (fractionDigits > 0) {
				tokenType = TokenType.DECIMAL;
				length = integerDigits + 1 + fractionDigits;
			}
		}
		if ((m_codePoint == 'e' || m_codePoint == 'E') && integerDigits + fractionDigits > 0) {
			int exponentLength = integerDigits + (hasDot ? 1 : 0) + fractionDigits + 1;
			advance();
			if (m_codePoint == '+' || m_codePoint == '-') {
				advance();
				++exponentLength;
			}
			int exponentDigits = skipDigits();
			if (exponentDigits > 0) {
				tokenType = hasDot ? TokenType.DECIMAL_WITH_EXPONENT : TokenType.INTEGER_WITH_EXPONENT;
				length = exponentLength + exponentDigits;
			}
		}
		reset(snapshot);
		if (tokenType == null)
			readNonSymbol();
		else {
			for (; length > 0; --length)
				appendAndAdvance();
			m_tokenType = tokenType;
		}
	}

	/**
	 * Reads a symbol, a prefix name with its colon, a prefixed name, or ':-'.
	 * A name followed by ':' is a prefix; otherwise it is a symbol.
	 */
	protected void readName() throws IOException {
		if (m_codePoint != ':') {
			appendAndAdvance();
			readNameCharacters(false);
			if (m_codePoint != ':') {
				m_tokenType = TokenType.SYMBOL;
				return;
			}
		}
		appendAndAdvance();
		// A local name cannot start with '-', so ':-' is always the rule operator.
		if (m_token.length() == 1 && m_codePoint == '-') {
			appendAndAdvance();
			m_tokenType = TokenType.NON_SYMBOL;
		}
		else if (TurtleSyntax.is_PN_CHARS_U(m_codePoint) || isDigit(m_codePoint) || m_codePoint == ':' || m_codePoint == '%' || m_codePoint == '\\') {
			m_tokenType = TokenType.PNAME_LN;
			readNameCharacters(true);
		}
		else
			m_tokenType = TokenType.PNAME_NS;
	}

	/**
	 * Reads the code points that continue a name: PN_CHARS and '.', though
	 * not at the end, and, in a local name, also ':', %-encodings (kept as
	 * they are) and backslash escapes (without the backslash). A bad
	 * %-encoding or escape makes the token an error.
	 */
	protected void readNameCharacters(boolean local) throws IOException {
		while (true) {
			if (m_codePoint == '.') {
				int snapshot = mark();
				while (m_codePoint == '.')
					advance();
				boolean isInside = isNameCharacter(m_codePoint, local);
				reset(snapshot);
				if (!isInside)
					return;
				while (m_codePoint == '.')
					appendAndAdvance();
			}
			else if (local && m_codePoint == '%') {
				appendAndAdvance();
				for (int index = 0; index < 2; ++index) {
					if (hexValue(m_codePoint) < 0) {
						error();
						return;
					}
					appendAndAdvance();
				}
			}
			else if (local && m_codePoint == '\\') {
				advance();
				if (s_localEscapes.indexOf(m_codePoint) < 0) {
					error();
					return;
				}
				appendAndAdvance();
			}
			else if (isNameCharacter(m_codePoint, local))
				appendAndAdvance();
			else
				return;
		}
	}

	/**
	 * Returns whether a code point can continue a name, or a local name if {@code local}.
	 */
	protected static boolean isNameCharacter(int codePoint, boolean local) {
		return TurtleSyntax.is_PN_CHARS(codePoint) || (local && (codePoint == ':' || codePoint == '%' || codePoint == '\\'));
	}

	/**
	 * Skips digits and returns how many were skipped.
	 */
	protected int skipDigits() throws IOException {
		int count = 0;
		while (isDigit(m_codePoint)) {
			advance();
			++count;
		}
		return count;
	}

	protected static boolean isWhitespace(int codePoint) {
		return codePoint == ' ' || codePoint == '\t' || codePoint == '\r' || codePoint == '\n';
	}

	protected static boolean isDigit(int codePoint) {
		return '0' <= codePoint && codePoint <= '9';
	}

	protected static boolean isLetter(int codePoint) {
		return ('a' <= codePoint && codePoint <= 'z') || ('A' <= codePoint && codePoint <= 'Z');
	}

	/**
	 * Returns the value of a hex digit, or -1 if the code point is none.
	 */
	protected static int hexValue(int codePoint) {
		if (isDigit(codePoint))
			return codePoint - '0';
		else if ('a' <= codePoint && codePoint <= 'f')
			return codePoint - 'a' + 10;
		else if ('A' <= codePoint && codePoint <= 'F')
			return codePoint - 'A' + 10;
		else
			return -1;
	}

}
