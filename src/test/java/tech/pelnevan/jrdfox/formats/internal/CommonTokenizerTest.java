package tech.pelnevan.jrdfox.formats.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

public class CommonTokenizerTest {

	/**
	 * Returns the tokens of a text as "TYPE text", or "ERROR" for an error token, up to and
	 * excluding the end of the input.
	 */
	protected static List<String> tokens(String text) throws IOException {
		CommonTokenizer tokenizer = new CommonTokenizer(new StringReader(text));
		List<String> tokens = new ArrayList<>();
		for (tokenizer.nextToken(); !tokenizer.isEOF(); tokenizer.nextToken())
			tokens.add(tokenizer.isErrorToken() ? "ERROR" : tokenizer.getTokenType() + " " + tokenizer.getToken());
		return tokens;
	}

	@Test
	public void lessThanOrIRI() throws IOException {
		assertEquals(Arrays.asList("VARIABLE ?x", "NON_SYMBOL <", "INTEGER 3", "NON_SYMBOL )"), tokens("?x<3) "));
		// The input may end right after the operand: no '>' closes an IRI, so '<' is still an operator.
		assertEquals(Arrays.asList("VARIABLE ?x", "NON_SYMBOL <", "INTEGER 3", "NON_SYMBOL )", "NON_SYMBOL ."), tokens("?x<3)."));
		assertEquals(Arrays.asList("VARIABLE ?x", "NON_SYMBOL <=", "VARIABLE ?y"), tokens("?x<=?y"));
		assertEquals(Arrays.asList("QUOTED_IRI http://ex.org/a#b", "NON_SYMBOL ."), tokens("<http://ex.org/a\\u0023b>."));
		assertEquals(Arrays.asList("ERROR", "SYMBOL x"), tokens("<bad\\n> x"));
	}

	@Test
	public void stringsAndTheirEscapes() throws IOException {
		assertEquals(Arrays.asList("QUOTED_STRING a\tb\"c'\\\u00e9\ud83d\ude00", "LANGUAGE_TAG @en-GB"), tokens("\"a\\tb\\\"c\\'\\\\\\u00e9\\U0001F600\"@en-GB"));
		assertEquals(Arrays.asList("QUOTED_STRING ", "QUOTED_STRING x\"y"), tokens("\"\" 'x\"y'"));
		assertEquals(Arrays.asList("QUOTED_STRING a\n''b'", "NON_SYMBOL ^^", "PNAME_LN xsd:string"), tokens("'''a\n''b\\''''^^xsd:string"));
		assertEquals(Arrays.asList("ERROR", "SYMBOL x"), tokens("\"bad\\q\" x"));
		assertEquals("ERROR", tokens("\"open\n\"").get(0));
	}

	@Test
	public void namesNumbersAndOperators() throws IOException {
		assertEquals(Arrays.asList("PNAME_LN ex:a-b.c:d", "NON_SYMBOL ."), tokens("ex:a\\-b.c:d."));
		assertEquals(Arrays.asList("PNAME_NS ex:", "PNAME_LN :1", "BLANK_NODE _:b.1", "NON_SYMBOL :-", "SYMBOL a", "VARIABLE $v"), tokens("ex: :1 _:b.1 :- a $v"));
		assertEquals(Arrays.asList("INTEGER 1", "NON_SYMBOL .", "DECIMAL .5", "DECIMAL_WITH_EXPONENT 1.e3", "INTEGER_WITH_EXPONENT 2E-1", "NON_SYMBOL -", "INTEGER 7"), tokens("1. .5 1.e3 2E-1 -7"));
		assertEquals(Arrays.asList("NON_SYMBOL &&", "NON_SYMBOL ||", "NON_SYMBOL !=", "NON_SYMBOL !", "NON_SYMBOL ^", "NON_SYMBOL ?", "NON_SYMBOL @"), tokens("&& || != ! ^ ? @ # comment ?x"));
	}

	@Test
	public void positionsAndRecovery() throws IOException {
		CommonTokenizer tokenizer = new CommonTokenizer(new StringReader("ex:a\n  \u00e9t\u00e9:b ~~ ?x"));
		tokenizer.nextToken();
		tokenizer.nextToken();
		assertEquals("\u00e9t\u00e9:b", tokenizer.getToken());
		assertEquals(2, tokenizer.getCurrentCodePointLine());
		assertEquals(3, tokenizer.getCurrentCodePointColumn());
		tokenizer.nextToken();
		assertEquals(true, tokenizer.isErrorToken());
		assertEquals(9, tokenizer.getCurrentCodePointColumn());
		tokenizer.recover();
		assertEquals("?x", tokenizer.getToken());
		assertEquals(12, tokenizer.getCurrentCodePointColumn());
	}

}
