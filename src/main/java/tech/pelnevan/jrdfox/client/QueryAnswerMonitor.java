package tech.pelnevan.jrdfox.client;

import java.util.List;

import tech.pelnevan.jrdfox.exceptions.JRDFoxException;

/**
 * Allows an application to monitor the process of answering a query.
 * 
 */
public interface QueryAnswerMonitor {

	/**
	 * Called when query answering starts.
	 * 
	 * @param answerVariables The names of the variables for which query answers will be produced.
	 * @throws JRDFoxException If message processing results in an error.
	 */
	public void queryAnswersStarted(String[] answerVariables) throws JRDFoxException;

	/**
	 * Called for every query answer tuple.
	 * 
	 * @param tuple The current answer tuple.
	 * @param multiplicity The multiplicity of the current answer tuple.
	 * @throws JRDFoxException If message processing results in an error.
	 */
	public void processQueryAnswer(List<ResourceValue> tuple, long multiplicity) throws JRDFoxException;

	/**
	 * Called when query answering finishes.
	 * 
	 * @throws JRDFoxException If message processing results in an error.
	 */
	public void queryAnswersFinished() throws JRDFoxException;

}
