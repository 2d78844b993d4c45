package tech.pelnevan.jrdfox.client;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

/**
 * A factory for an input source that reads data.
 * 
 */
public class InputSourceFactory {

	protected final String m_name;
	protected final String m_baseIRI;
	protected final Object m_content;

	/**
	 * Protected so that instances come from the static factory methods, which decide the name and
	 * base IRI for each content kind.
	 */
	protected InputSourceFactory(String name, String baseIRI, Object content) {
		m_name = name;
		// The content object is kept as given. Its runtime type, File, URL, String or InputStream,
		// is what tells the kinds of source apart.
		m_content = content;
		m_baseIRI = baseIRI;
	}

	/**
	 * @return The name associated with the data produced by this input source.
	 */
	public String getName() {
		return m_name;
	}

	/**
	 * @return The base IRI relative to which relative IRIs in the data stored in this input source will be interpreted.
	 */
	public String getBaseIRI() {
		return m_baseIRI;
	}

	/**
	 * @return An object that describes the actual content of this input source. The type of the object and its humanly readable form (when produced with {@link Object#toString()} depends on its actual implementation type. The following are supported: java.io.File, java.net.URL, java.lang.String, and java.io.InputStream.
	 */
	public Object getContent() {
		return m_content;
	}

	/**
	 * Returns a factory for a scalable input source that reads data from a file
	 * 
	 * @param file A Java File that describes the location of the data being read.
	 * @return A factory for a scalable input source that reads data from a file
	 */
	public static InputSourceFactory newInputSourceFactory(File file) {
		// The name is the path exactly as written, while the base IRI comes from File.toURI and is
		// therefore an absolute file URI. A relative path such as data.ttl keeps that short name
		// but gets a base IRI resolved against the working directory. A null file throws
		// NullPointerException here.
		return new InputSourceFactory(file.toString(), file.toURI().toString(), file);
	}

	/**
	 * Returns a factory for a scalable input source that reads data from a URL
	 * 
	 * @param url A Java URL that describes the location of the data being read.
	 * @return A factory for a scalable input source that reads data from a URL
	 */
	public static InputSourceFactory newInputSourceFactory(URL url) {
		// For a URL the name and the base IRI are the same string, so relative IRIs in the data
		// resolve against the URL itself.
		return new InputSourceFactory(url.toString(), url.toString(), url);
	}

	/**
	 * Returns a factory for a scalable input source that reads data from a Java string.
	 * 
	 * @param name The name of the input source.
	 * @param baseIRI The base IRI relative to which all relative IRIs occurring in the string will be interpreted.
	 * @param content The actual string that wil be loaded.
	 * @return A factory for a scalable input source that reads data from a string
	 */
	public static InputSourceFactory newInputSourceFactory(String name, String baseIRI, String content) {
		// The name and base IRI are taken as given, with no check. The caller must supply a base
		// IRI whenever the content uses relative IRIs.
		return new InputSourceFactory(name, baseIRI, content);
	}

	/**
	 * Returns a factory for a scalable input source that reads data from a stream.
	 * 
	 * @param name The name of the input source.
	 * @param baseIRI The base IRI relative to which all relative IRIs occurring in the stream will be interpreted.
	 * @param content The stream from which data will be read.
	 * @return A factory for a scalable input source that reads data from a stream
	 */
	public static InputSourceFactory newInputSourceFactory(String name, String baseIRI, InputStream content) {
		return new InputSourceFactory(name, baseIRI, content);
	}

}
