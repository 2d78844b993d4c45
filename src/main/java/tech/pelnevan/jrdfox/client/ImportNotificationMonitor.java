package tech.pelnevan.jrdfox.client;

import tech.pelnevan.jrdfox.Prefixes;

/**
 * An interface for observing interesting events that occur during the processing of
 * updates.
 */
public interface ImportNotificationMonitor {

	/**
	 * The types of notifications for which an update notification monitor might be notified.
	 * 
	 */
	public static enum NotificationType {
		/**
		 * Represents a processing problem that can be recovered from; the engine will simply skip to a later position.
		 */
		ERROR,
		/**
		 * Represents a condition in which the data source is unusual but does not preclude processing.
		 */
		WARNING;
	}

	/**
	 * Notifies that import processing is about to start.
	 * 
	 */
	public void importProcessStarted();

	/**
	 * Notifies that processing of a new data file is about to start.
	 * 
	 * @param dataFileNumber
	 *            a number identifying the data file being imported, dependent upon its position in the collection of data files passed to
	 *            `importData`.
	 * @param dataFileName
	 *            the name of the data file being imported.
	 */
	public void importJobStarted(int dataFileNumber, String dataFileName);

	/**
	 * Called by the import process to notify the monitor. Note that:
	 * <ul>
	 * <li> different logical notifications might be reported in parallel (from different threads), and </li>
	 * <li> different threads might belong to different logical notifications (i.e., even if two threads call 'importNotification' around the same time, it is possible
	 * that they belong to different logical notifications).</li>
	 * </ul>
	 * 
	 * @param dataFileNumber
	 *            a number identifying the data file being imported, dependent upon its position in the collection of data files passed to
	 *            `importData`.
	 * @param type
	 *            the type of the notification being reported; please refer to its documentation.
	 * @param lineReported
	 *            the line explicitly associated with the warning, or <code>-1</code> if an explicit record is not available, or the underlying data source does not support lines.
	 * @param columnReported
	 *            the column explicitly associated with the warning, or <code>-1</code> if an explicit column is not available, or the underlying data source does not support lines.
	 * @param notificationMessage
	 *            the message being reported.
	 * @param notificationCode
	 *            the code identifying the notification being reported.
	 * @return an action that the import process should take as a result of this notification.
	 */
	public NotificationAction importNotification(int dataFileNumber, NotificationType type, long lineReported, long columnReported, String notificationMessage, long notificationCode);

	/**
	 * Notifies that the processing of the current data file has completed.
	 * 
	 * @param dataFileNumber
	 *            a number identifying the data file being imported, dependent upon its position in the collection of data files passed to
	 *            `importData`.
	 */
	public void importJobFinished(int dataFileNumber);
	
	/**
	 * Notifies that all import processing has completed.
	 * 
	 * @param result
	 *            an object that contains information about the results of the processing of the data files that have been imported since <code>importProcessStarted</code> was called
	 * @param prefixes
	 *            prefixes used during the inputs.
	 */
	public void importProcessFinished(ImportResult result, Prefixes prefixes);

	/**
	 * A monitor with empty implementations for all the methods in {@link ImportNotificationMonitor}.
	 */
	public static final ImportNotificationMonitor s_nullMonitor=new ImportNotificationMonitor() { 
		// Every callback is ignored and every notification returns CONTINUE, so all recoverable
		// errors are skipped silently.
		@Override public void importProcessStarted() {}
		@Override public void importJobStarted(final int dataFileNumber,final String dataFileName) {}
		// Because the action returned is always CONTINUE, this monitor never stops or truncates an
		// import.
		@Override public NotificationAction importNotification(final int dataFileNumber,final NotificationType type,final long lineReported,final long columnReported,final String notificationMessage,long notificationCode) { return NotificationAction.CONTINUE; } 
		@Override public void importJobFinished(int dataFileNumber) {}
		@Override public void importProcessFinished(final ImportResult result,final Prefixes prefixes) {}
	};

	
	/**
	 * A monitor that stops the import with an exception on the first error reported.
	 */
	public static final ImportNotificationMonitor s_firstErrorExceptionMonitor = new ImportNotificationMonitor() {
		@Override public void importProcessStarted() {}
		@Override public void importJobStarted(final int dataFileNumber,final String dataFileName) {}
		// Only ERROR notifications abort the import; warnings pass through.
		@Override public NotificationAction importNotification(final int dataFileNumber,final NotificationType type,final long lineReported,final long columnReported,final String notificationMessage,long notificationCode) {
			// Stopping with an exception means no changes from any in-progress source are applied,
			// and importData throws after finalising the prefixes.
			if (type == NotificationType.ERROR) {
				return NotificationAction.STOP_IMPORT_WITH_EXCEPTION;
			}
			else {
				// WARNING notifications continue, so an import with warnings but no errors
				// completes normally under this monitor.
				return NotificationAction.CONTINUE;
			}
		} 
		// Per-job and process callbacks are no-ops; only the notification decision differs from
		// the null monitor.
		@Override public void importJobFinished(int dataFileNumber) {}
		@Override public void importProcessFinished(final ImportResult result,final Prefixes prefixes) {}
	};


	/**
	 * Actions that can be taken in response to import notifications.
	 */
	public enum NotificationAction {
		/**
		 * The default action. The import process will continue as if the notification were ignored.
		 */
		CONTINUE,
		/**
		 * No further data will be imported from this data source (or from the current position of this data source). 
		 * Bytes up to the point this action is requested will be imported as usual, then import from the 
		 * source will stop.
		 */
		SKIP_REST_OF_INPUT,
		/**
		 * The overall import process (which might consist of multiple data sources) will be terminated. 
		 * 
		 * No changes from the data source where this notification originated, nor to data imported from 
		 * other in-progress data sources, will be applied to the DataStore.
		 * 
		 * The importData() method will finalise the prefixes but it will return normally (though it 
		 * will not carry on importing from other sources).
		 */
		STOP_IMPORT_NO_EXCEPTION,
		/**
		 * As STOP_IMPORT_NO_EXCEPTION, but the importData() method will finalise the prefixes and then throw an exception.
		 */
		STOP_IMPORT_WITH_EXCEPTION,
	}

}
