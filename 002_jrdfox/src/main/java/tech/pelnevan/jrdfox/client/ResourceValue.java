/*
 * Exposes a resource as a lexical form plus a Datatype, with conversions to a Resource and to
 * text. The two static helpers render such a pair in N-Triples and Turtle term syntax, passing the
 * output piecewise to a Consumer<String> instead of building a String.
 */
package tech.pelnevan.jrdfox.client;

import java.util.function.Consumer;

import tech.pelnevan.jrdfox.Prefixes;
import tech.pelnevan.jrdfox.logic.Datatype;
import tech.pelnevan.jrdfox.logic.expression.Resource;

/**
 * A resource value contains the lexical form and datatype of a resource.
 **/
public interface ResourceValue {

    boolean isValid();

    String getLexicalForm();

    Datatype getDatatype();

    Resource toResource();

    @Override
    String toString();

    String toString(final Prefixes prefixes);

    /**
     * Writes the first lexicalFormLength characters inside double quotes, escaping newline,
     * carriage return, quote and backslash; other characters, tabs included, pass through
     * unchanged, so the text a"b with length 3 comes out as "a\"b".
     */
    @SuppressWarnings("fallthrough")
    public static void appendString(final Consumer<String> consumer,
            final String lexicalForm, final int lexicalFormLength) {
        consumer.accept("\"");
        for (int i = 0; i < lexicalFormLength; ++i) {
            final char c = lexicalForm.charAt(i);
            switch (c) {
            case '\n':
                consumer.accept("\\n");
                break;
            case '\r':
                consumer.accept("\\r");
                break;
            case '"':
            case '\\':
                // No break on purpose: the backslash is emitted here and control falls into
                // default, which emits the character itself; the annotation on the method silences
                // the warning for this.
                consumer.accept("\\");
            default:
                consumer.accept(Character.toString(c));
                break;
            }
        }
        consumer.accept("\"");
    }

    static void toString(final Prefixes prefixes,
            final Consumer<String> consumer, final String lexicalForm,
            final Datatype datatype) {
        switch (datatype) {
        case INVALID_DATATYPE:
            consumer.accept("UNDEF");
            break;
        case IRI_REFERENCE:
            prefixes.encodeIRI(lexicalForm, consumer);
            break;
        case BLANK_NODE:
            consumer.accept("_:");
            consumer.accept(lexicalForm);
            break;
        case XSD_STRING:
            appendString(consumer, lexicalForm, lexicalForm.length());
            break;
        case RDF_PLAIN_LITERAL: {
            // The last @ splits text from language tag, so hi@en gives "hi"@en; with no @ the
            // whole form is quoted, and when @ is the final character, as in x@, only "x" is
            // written and the @ is dropped.
            final int atIndex = lexicalForm.lastIndexOf('@');
            final int lexicalFormLength = lexicalForm.length();
            if (atIndex != -1) {
                appendString(consumer, lexicalForm, atIndex);
                if (atIndex + 1 < lexicalFormLength) {
                    // Starts at atIndex so the @ itself is written before the tag.
                    for (int i = atIndex; i < lexicalFormLength; ++i) {
                        consumer.accept(
                                Character.toString(lexicalForm.charAt(i)));
                    }
                }
            } else {
                appendString(consumer, lexicalForm, lexicalFormLength);
            }
            break;
        }
        // Integers and booleans are written bare, without quotes or a datatype suffix.
        case XSD_INTEGER:
            consumer.accept(lexicalForm);
            break;
        case XSD_BOOLEAN:
            consumer.accept(lexicalForm);
            break;
        // Every other datatype becomes the quoted form followed by ^^ and its datatype IRI,
        // shortened through prefixes.
        default: {
            appendString(consumer, lexicalForm, lexicalForm.length());
            consumer.accept("^^");
            prefixes.encodeIRI(datatype.getIRI(), consumer);
            break;
        }
        }
    }

}
