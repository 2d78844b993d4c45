// Stand-in for the native engine library (see package-info.java).
package enginestandin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import tech.pelnevan.jrdfox.client.DataSourceInfo;
import tech.pelnevan.jrdfox.client.DataSourceTableInfo;
import tech.pelnevan.jrdfox.exceptions.FileException;
import tech.pelnevan.jrdfox.exceptions.JRDFoxException;
import tech.pelnevan.jrdfox.logic.Datatype;

/**
 * A data source of a {@link DataStore}: a delimited file, given by the parameters {@link #TYPE}
 * (<code>delimitedFile</code>, the only type), {@link #FILE} (its path), {@link #HEADER}
 * (<code>true</code> when its first record names the columns; <code>false</code> by default) and
 * {@link #DELIMITER} (one character; <code>,</code> by default). Records are separated by line
 * ends, and a field in double quotes may hold the delimiter, line ends and doubled quotes; blank
 * lines are skipped.
 * <p>
 * It has one table, named after the file. The file is read again on each look at the table, so
 * the table shows the file as it is. The table has as many columns as its widest record (or its
 * header); they are named by the header, or <code>c1</code>, <code>c2</code>... when it names
 * none. A column's datatype is worked out from its non-empty values: {@link Datatype#XSD_INTEGER}
 * when each is an integer, {@link Datatype#XSD_DECIMAL} when each is a decimal,
 * {@link Datatype#XSD_DOUBLE} when each is a number, else {@link Datatype#XSD_STRING}. A value has
 * its column's datatype; an empty (or missing) one is <code>UNDEF</code> (an empty lexical form
 * with {@link Datatype#INVALID_DATATYPE}).
 */
public class DataSource {

	public static final String TYPE = "type";
	public static final String DELIMITED_FILE = "delimitedFile";
	public static final String FILE = "file";
	public static final String HEADER = "header";
	public static final String DELIMITER = "delimiter";

	protected static final Pattern INTEGER = Pattern.compile("[+-]?[0-9]+");
	protected static final Pattern DECIMAL = Pattern.compile("[+-]?([0-9]+(\\.[0-9]*)?|\\.[0-9]+)");
	protected static final Pattern DOUBLE = Pattern.compile("[+-]?([0-9]+(\\.[0-9]*)?|\\.[0-9]+)([eE][+-]?[0-9]+)?");
	/** The datatypes a column can have, each taking the values of those before it. */
	protected static final List<Datatype> COLUMN_DATATYPES = List.of(Datatype.XSD_INTEGER, Datatype.XSD_DECIMAL, Datatype.XSD_DOUBLE, Datatype.XSD_STRING);

	protected final String m_name;
	/** The parameters, with the defaults of those not given. */
	protected final Map<String, String> m_parameters;
	protected final File m_file;
	protected final boolean m_header;
	protected final char m_delimiter;

	/**
	 * @param name the name of the data source.
	 * @param parameters its parameters.
	 * @throws JRDFoxException a {@link FileException} when the file cannot be read, or another
	 *             exception when the name is empty or a parameter is missing, not known or not
	 *             allowed.
	 */
	public DataSource(String name, Map<String, String> parameters) throws JRDFoxException {
		if (name == null || name.isEmpty())
			throw new JRDFoxException("A data source name must not be empty.");
		m_name = name;
		Map<String, String> complete = new LinkedHashMap<>();
		complete.put(TYPE, null);
		complete.put(FILE, null);
		complete.put(HEADER, "false");
		complete.put(DELIMITER, ",");
		for (Map.Entry<String, String> parameter : parameters.entrySet()) {
			if (!complete.containsKey(parameter.getKey()))
				throw new JRDFoxException("The data source parameter '" + parameter.getKey() + "' is not known; the parameters are " + complete.keySet() + ".");
			complete.put(parameter.getKey(), parameter.getValue());
		}
		if (!DELIMITED_FILE.equals(complete.get(TYPE)))
			throw new JRDFoxException("The data source parameter '" + TYPE + "' must be '" + DELIMITED_FILE + "', not '" + complete.get(TYPE) + "'.");
		if (complete.get(FILE) == null || complete.get(FILE).isEmpty())
			throw new JRDFoxException("The data source parameter '" + FILE + "' must give the path of the file.");
		if (!"true".equals(complete.get(HEADER)) && !"false".equals(complete.get(HEADER)))
			throw new JRDFoxException("The data source parameter '" + HEADER + "' must be true or false, not '" + complete.get(HEADER) + "'.");
		String delimiter = complete.get(DELIMITER);
		if (delimiter == null || delimiter.length() != 1 || delimiter.equals("\"") || delimiter.equals("\n") || delimiter.equals("\r"))
			throw new JRDFoxException("The data source parameter '" + DELIMITER + "' must be one character other than a double quote or a line end, not '" + complete.get(DELIMITER) + "'.");
		m_parameters = Collections.unmodifiableMap(complete);
		m_file = new File(complete.get(FILE));
		m_header = Boolean.parseBoolean(complete.get(HEADER));
		m_delimiter = delimiter.charAt(0);
		readRecords();
	}

	public DataSourceInfo getInfo() {
		return new DataSourceInfo(m_name, m_parameters, 1);
	}

	/**
	 * @return the name of the only table: the name of the file.
	 */
	public String getTableName() {
		return m_file.getName();
	}

	/**
	 * @return the table's name, column names and column datatypes.
	 * @throws JRDFoxException a {@link FileException} when the file cannot be read.
	 */
	public DataSourceTableInfo getTableInfo() throws JRDFoxException {
		List<List<String>> records = readRecords();
		List<List<String>> rows = getRows(records);
		int numberOfColumns = getNumberOfColumns(records);
		String[] columnNames = new String[numberOfColumns];
		for (int column = 0; column < numberOfColumns; column++)
			columnNames[column] = m_header && column < records.get(0).size() ? records.get(0).get(column) : "c" + (column + 1);
		return new DataSourceTableInfo(getTableName(), columnNames, getColumnDatatypes(rows, numberOfColumns));
	}

	/**
	 * @param numberOfRows the number of rows wanted from the first, or a negative number for all.
	 * @return {int[] rowLengths, String[] lexicalForms, short[] datatypeOrdinals}: each row has a
	 *         value for each column, and the values of the rows are laid end to end.
	 * @throws JRDFoxException a {@link FileException} when the file cannot be read.
	 */
	public Object[] getTableData(int numberOfRows) throws JRDFoxException {
		List<List<String>> records = readRecords();
		List<List<String>> rows = getRows(records);
		int numberOfColumns = getNumberOfColumns(records);
		Datatype[] columnDatatypes = getColumnDatatypes(rows, numberOfColumns);
		if (numberOfRows >= 0 && numberOfRows < rows.size())
			rows = rows.subList(0, numberOfRows);
		int[] rowLengths = new int[rows.size()];
		String[] lexicalForms = new String[rows.size() * numberOfColumns];
		short[] datatypeOrdinals = new short[lexicalForms.length];
		int index = 0;
		for (int row = 0; row < rows.size(); row++) {
			rowLengths[row] = numberOfColumns;
			for (int column = 0; column < numberOfColumns; column++) {
				String value = getValue(rows.get(row), column);
				lexicalForms[index] = value;
				datatypeOrdinals[index] = (short) (value.isEmpty() ? Datatype.INVALID_DATATYPE : columnDatatypes[column]).ordinal();
				index++;
			}
		}
		return new Object[] { rowLengths, lexicalForms, datatypeOrdinals };
	}

	protected List<List<String>> getRows(List<List<String>> records) {
		return m_header && !records.isEmpty() ? records.subList(1, records.size()) : records;
	}

	protected static int getNumberOfColumns(List<List<String>> records) {
		int numberOfColumns = 0;
		for (List<String> record : records)
			numberOfColumns = Math.max(numberOfColumns, record.size());
		return numberOfColumns;
	}

	protected static String getValue(List<String> row, int column) {
		return column < row.size() ? row.get(column) : "";
	}

	protected static Datatype[] getColumnDatatypes(List<List<String>> rows, int numberOfColumns) {
		Datatype[] columnDatatypes = new Datatype[numberOfColumns];
		for (int column = 0; column < numberOfColumns; column++) {
			int datatypeIndex = 0;
			boolean hasValue = false;
			for (List<String> row : rows) {
				String value = getValue(row, column);
				if (!value.isEmpty()) {
					hasValue = true;
					int valueIndex = INTEGER.matcher(value).matches() ? 0 : DECIMAL.matcher(value).matches() ? 1 : DOUBLE.matcher(value).matches() ? 2 : 3;
					datatypeIndex = Math.max(datatypeIndex, valueIndex);
				}
			}
			columnDatatypes[column] = hasValue ? COLUMN_DATATYPES.get(datatypeIndex) : Datatype.XSD_STRING;
		}
		return columnDatatypes;
	}

	/**
	 * @return the records of the file (the header's first, when it has one), each as its fields.
	 * @throws JRDFoxException a {@link FileException} when the file cannot be read.
	 */
	protected List<List<String>> readRecords() throws JRDFoxException {
		String text;
		try {
			text = new String(Files.readAllBytes(m_file.toPath()), StandardCharsets.UTF_8);
		}
		catch (IOException exception) {
			throw new FileException("The file '" + m_file + "' of the data source '" + m_name + "' cannot be read: " + exception, exception);
		}
		List<List<String>> records = new ArrayList<>();
		List<String> record = new ArrayList<>();
		StringBuilder field = new StringBuilder();
		boolean quoted = false;
		boolean inRecord = false;
		for (int index = 0; index < text.length(); index++) {
			char character = text.charAt(index);
			if (quoted) {
				if (character != '"')
					field.append(character);
				else if (index + 1 < text.length() && text.charAt(index + 1) == '"')
					field.append(text.charAt(++index));
				else
					quoted = false;
			}
			else if (character == '\n' || character == '\r') {
				if (inRecord) {
					record.add(field.toString());
					records.add(record);
					record = new ArrayList<>();
					field.setLength(0);
					inRecord = false;
				}
			}
			else {
				inRecord = true;
				if (character == '"')
					quoted = true;
				else if (character == m_delimiter) {
					record.add(field.toString());
					field.setLength(0);
				}
				else
					field.append(character);
			}
		}
		if (inRecord) {
			record.add(field.toString());
			records.add(record);
		}
		return records;
	}

}
