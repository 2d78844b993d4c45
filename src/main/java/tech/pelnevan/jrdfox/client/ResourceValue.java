package tech.pelnevan.jrdfox.client;

import java.util.function.Consumer;

import tech.pelnevan.jrdfox.Prefixes;
import tech.pelnevan.jrdfox.logic.Datatype;
import tech.pelnevan.jrdfox.logic.expression.Resource;

/**
 * Represents resource returned as the result of a query
 * 
 */
public interface ResourceValue {

	/**
	 * @return The lexical form of the literal.
	 */
	public String getLexicalForm();

	/**
	 * @return The datatype of the literal.
	 */
	public Datatype getDatatype();

	/**
	 * Converts this resource query result to a {@link Resource}
	 * 
	 * @return A resource corresponding to this resource query result.
	 */
	public Resource toResource();

	/**
	 * Returns a string uniquely identifying this individual with all IRIs given in unabbreviated form (and therefore parseable
	 * by {@link Resource#create(String, Datatype)}). 
	 * 
	 * @return A string uniquely identifying the individual.
	 */
	public String toString();

	/**
	 * Converts this object to string by abbreviating all IRIs with the supplied prefixes (and therefore parseable 
	 * by {@link Resource#create(String, Datatype)}).
	 * 
	 * @param prefixes The snapshot of RDF prefixes to use to abbreviate IRIs in the syntactic representation of this object.
	 * @return The string representation of this object.
	 */
	public String toString(Prefixes prefixes);

	/**
	 * Only the first position characters are written, which lets callers quote a prefix of the
	 * string, such as the text before a language tag. Newline and carriage return become \n and
	 * \r.
	 */
	static void appendString(Consumer<String> consumer, String lexicalForm, int position) {
		consumer.accept("\"");
		for (int i = 0; i < position; ++i) {
			char ch = lexicalForm.charAt(i);
			switch (ch) {
			case '\n':
				consumer.accept("\\n");
				break;
			case '\r':
				consumer.accept("\\r");
				break;
			// Backslash and double quote deliberately fall through into default. The escaping
			// backslash is emitted first, then the character itself, so a"b is written as "a\"b".
			case '\\':
			case '"':
				consumer.accept("\\");
			default:
				consumer.accept(Character.toString(ch));
			}
		}
		consumer.accept("\"");
	}

	static void toString(Prefixes prefixes,Consumer<String> consumer, String lexicalForm, Datatype datatype) {
		switch (datatype) {
		case INVALID_DATATYPE: {
			consumer.accept("UNDEF");
			break;
		}
		case IRI_REFERENCE: {
			prefixes.encodeIRI(lexicalForm, consumer);
			break;
		}
		case BLANK_NODE: {
			consumer.accept("_:");
			consumer.accept(lexicalForm);
			break;
		}
		case XSD_STRING: {
			appendString(consumer, lexicalForm, lexicalForm.length());
			break;
		}
		case RDF_PLAIN_LITERAL: {
			// The last '@' is used because the text part may itself contain '@'. The tag follows
			// the final one.
			int atPosition = lexicalForm.lastIndexOf('@');
			int length = lexicalForm.length();
			if (atPosition == -1)
				appendString(consumer, lexicalForm, length);
			else {
				appendString(consumer, lexicalForm, atPosition);
				// The '@' and the tag are appended unquoted only when at least one character
				// follows the '@'. For "hi@" the result is "hi" and the trailing '@' is dropped.
				// For "hi@en" the result is "hi"@en.
				if (atPosition + 1 < length)
					for (int i = atPosition; i < length; ++i)
						consumer.accept(Character.toString(lexicalForm.charAt(i)));
			}
			break;
		}
		// Integers and booleans are written bare, in their lexical form, with no quotes and no
		// datatype suffix.
		case XSD_INTEGER: {
			consumer.accept(lexicalForm);
			break;
		}
		case XSD_BOOLEAN: {
			consumer.accept(lexicalForm);
			break;
		}
		// Every other datatype is written as a quoted lexical form followed by ^^ and the datatype
		// IRI, abbreviated by prefixes where possible.
		default: {
			appendString(consumer, lexicalForm, lexicalForm.length());
			consumer.accept("^^");
			prefixes.encodeIRI(datatype.getIRI(), consumer);
			break;
		}
		}
	}

}
