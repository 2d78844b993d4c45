/*
 * Checks Prefixes only through its public results: the DeclareResult of each declaration, the
 * DecodeResult and text of each decode, and the string encodeIRI picks for an IRI. Each test
 * builds its own Prefixes, so declarations never carry from one test to the next. The shared
 * s_emptyPrefixes and s_defaultPrefixes are only read, or checked to refuse changes.
 */
package tech.pelnevan.jrdfox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import tech.pelnevan.jrdfox.Prefixes.DeclareResult;
import tech.pelnevan.jrdfox.Prefixes.DecodeResult;

public class PrefixesTest {

	/**
	 * Asserts the result and returns what decodeIRI appended to a fresh builder. The unbound and
	 * unprefixed cases below expect "" back, so a failed decode must append nothing.
	 */
	protected static String decode(Prefixes prefixes, String prefixedName, DecodeResult expectedResult) {
		StringBuilder builder = new StringBuilder();
		assertEquals(expectedResult, prefixes.decodeIRI(prefixedName, builder));
		return builder.toString();
	}

	@Test
	public void declareDecodeEncodeAndErrorResults() {
		Prefixes prefixes = new Prefixes();
		assertEquals(DeclareResult.DECLARED_NEW, prefixes.declarePrefix("ex:", "http://ex.org/"));
		// Binding a name again to the same IRI reports DECLARED_NO_CHANGE, not DECLARED_NEW.
		assertEquals(DeclareResult.DECLARED_NO_CHANGE, prefixes.declarePrefix("ex:", "http://ex.org/"));
		assertEquals("http://ex.org/a", decode(prefixes, "ex:a", DecodeResult.DECODED));
		assertEquals("ex:a", prefixes.encodeIRI("http://ex.org/a"));
		// An IRI under no declared prefix IRI comes back whole, in angle brackets.
		assertEquals("<http://other.org/a>", prefixes.encodeIRI("http://other.org/a"));
		assertEquals("<http://ex.org/a>", Prefixes.s_emptyPrefixes.encodeIRI("http://ex.org/a"));
		// A prefix name must end with its colon, so "ex" is refused.
		assertEquals(DeclareResult.INVALID_PREFIX_NAME, prefixes.declarePrefix("ex", "http://ex.org/"));
		// A new IRI for a bound name reports REPLACED_EXISTING, and the next decode uses the new
		// IRI.
		assertEquals(DeclareResult.REPLACED_EXISTING, prefixes.declarePrefix("ex:", "http://ex.org/2/"));
		assertEquals("http://ex.org/2/a", decode(prefixes, "ex:a", DecodeResult.DECODED));
		assertEquals("", decode(prefixes, "other:a", DecodeResult.PREFIX_NAME_NOT_BOUND));
		// "a" has no colon at all, so the result is NO_PREFIX_NAME rather than
		// PREFIX_NAME_NOT_BOUND.
		assertEquals("", decode(prefixes, "a", DecodeResult.NO_PREFIX_NAME));
		assertThrows(UnsupportedOperationException.class, () -> Prefixes.s_emptyPrefixes.declarePrefix("ex:", "http://ex.org/"));
		assertThrows(UnsupportedOperationException.class, () -> Prefixes.s_defaultPrefixes.declarePrefix("ex:", "http://ex.org/"));
	}

	@Test
	public void prefixNamesMustBeValid() {
		Prefixes prefixes = new Prefixes();
		// The bare ":" is a valid, empty prefix name.
		assertEquals(DeclareResult.DECLARED_NEW, prefixes.declarePrefix(":", "http://ex.org/"));
		// Dots and hyphens are allowed inside a name, and non-ASCII letters are allowed in the
		// next line.
		assertEquals(DeclareResult.DECLARED_NEW, prefixes.declarePrefix("a.b-c:", "http://ex.org/"));
		assertEquals(DeclareResult.DECLARED_NEW, prefixes.declarePrefix("\u00e9t\u00e9:", "http://ex.org/"));
		// Refused in turn: a trailing dot, a leading digit, a leading underscore, a second colon
		// and a space.
		assertEquals(DeclareResult.INVALID_PREFIX_NAME, prefixes.declarePrefix("a.:", "http://ex.org/"));
		assertEquals(DeclareResult.INVALID_PREFIX_NAME, prefixes.declarePrefix("1a:", "http://ex.org/"));
		assertEquals(DeclareResult.INVALID_PREFIX_NAME, prefixes.declarePrefix("_a:", "http://ex.org/"));
		assertEquals(DeclareResult.INVALID_PREFIX_NAME, prefixes.declarePrefix("a:b:", "http://ex.org/"));
		assertEquals(DeclareResult.INVALID_PREFIX_NAME, prefixes.declarePrefix("a b:", "http://ex.org/"));
		// Only the three accepted declarations are stored; a refused name adds no entry.
		assertEquals(3, prefixes.getPrefixIRIsByPrefixName().size());
	}

	@Test
	public void encodedLocalNamesNeedNoEscapes() {
		Prefixes prefixes = new Prefixes();
		prefixes.declarePrefix("d:", "http://ex.org/d");
		prefixes.declarePrefix("ex:", "http://ex.org/");
		// The longest prefix IRI wins, unless it leaves a local name that would need escapes.
		assertEquals("d:e", prefixes.encodeIRI("http://ex.org/de"));
		// With d: the local name would be "-e", so the shorter ex: is chosen to avoid escapes.
		assertEquals("ex:d-e", prefixes.encodeIRI("http://ex.org/d-e"));
		// An IRI equal to a prefix IRI encodes with an empty local name.
		assertEquals("ex:", prefixes.encodeIRI("http://ex.org/"));
		// A local name may start with a digit and hold inner dots and colons.
		assertEquals("ex:1a.b:c", prefixes.encodeIRI("http://ex.org/1a.b:c"));
		// A trailing dot, a percent sequence, a slash and a leading dot each fall back to the
		// bracketed IRI.
		assertEquals("<http://ex.org/a.>", prefixes.encodeIRI("http://ex.org/a."));
		assertEquals("<http://ex.org/a%20b>", prefixes.encodeIRI("http://ex.org/a%20b"));
		assertEquals("<http://ex.org/a/b>", prefixes.encodeIRI("http://ex.org/a/b"));
		assertEquals("<http://ex.org/.a>", prefixes.encodeIRI("http://ex.org/.a"));
		// Backslash escapes in a local name are dropped when decoding.
		assertEquals("http://ex.org/a.b~c", decode(prefixes, "ex:a.b\\~c", DecodeResult.DECODED));
	}

}
