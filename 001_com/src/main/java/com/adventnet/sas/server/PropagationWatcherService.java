/*
 * Watches a lock file and, each time its callback runs, replays new lines of a properties file as
 * propagation tasks. onCreate reads the signature line from the lock file. It drops the pass if
 * that signature repeats the last one handled or fails verification, then reads the properties
 * file from its end backwards. Lines newer than the last handled time are collected until the
 * first one that does not qualify, then run oldest first through Propagator.invokeTask. The time,
 * line and signature handled last are kept in this listener instance. start and stop share one
 * static WatchFile, and PropagationWatcherTask switches between them from configuration.
 */
package com.adventnet.sas.server;

import com.adventnet.sas.security.util.SecurityUtil;
import com.adventnet.sas.util.APIFactory;
import com.zoho.conf.Configuration;
import com.zoho.sas.util.WatchFile;
import com.zoho.sas.util.WatchFileListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.RandomAccessFile;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class PropagationWatcherService implements WatchFileListener {

	private static final Logger LOGGER = Logger.getLogger(PropagationWatcherService.class.getName());

	/**
	 * Splits a line into time, type name and value list; any fields after the third are ignored.
	 */
	private static final String SEPARATOR = "#";

	/**
	 * Whole-string match of unsigned digits only, so "-5" or " 7" with a leading space goes to the
	 * string list.
	 */
	private static final Pattern DIGIT_PATTERN = Pattern.compile("\\d+");
	
	private static final String PROP_FILE = System.getProperty("user.home") + File.separator + "dad" + File.separator
			+ "AdventNet" + File.separator + "Sas" + File.separator + "propagation.properties";

	private static final String LOCK_FILE = System.getProperty("user.home") + File.separator + "dad" + File.separator
			+ "AdventNet" + File.separator + "Sas" + File.separator + "propagation.lock";

	private static final String GET_GRIDCONFIG_PROPVAL_IN_RO = "com.zoho.cache.cg.RedisConnectionPoolHandler.GetGridConfDBPropValue";
	
	private static final String GET_GRIDCONFIG_PROPVAL = "com.adventnet.sas.util.GridTakeOverUtil.GetGridConfDBPropValue";
	
	private static WatchFile watchFile = null;

	/**
	 * Set when the instance is built, so lines stamped before the listener existed are never run;
	 * each start after stop makes a new instance and resets this.
	 */
	private long lastProcessedTime = System.currentTimeMillis();
	
	/**
	 * Needed because the time test accepts equal times, so the newest handled line would qualify
	 * again without this comparison.
	 */
	private String lastProcessedEntry = null;

	/**
	 * Set only after a pass ends with no exception escaping, so a failed pass can run again with
	 * the same signature.
	 */
	private String lastProcessedSignature = null;

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zoho.sas.util.WatchFileListener#onCreate()
	 */
	@Override
	public void onCreate() {

		LOGGER.log(Level.INFO, "Propagation Watcher Service Started");
		try {
			// Null when the lock file is missing, unreadable or empty; the repeat check is then
			// skipped and only verification applies.
			String signature = getSignature();
			if (!verifySignature(signature)) {
				return;
			}
			File propFile = new File(PROP_FILE);
			if (!propFile.exists()) {
				LOGGER.log(Level.INFO,
						"The propagation.properties file is missing. Hence, the execution skipped.");
				return;
			}

			PropagationFileReader reader = null;
			
			// Filled by push while reading newest-first, so pop yields oldest-first: lines A, B, C
			// are read as C, B, A and leave the deque as A, B, C.
			Deque<PropagationEntry> propagationEntries = new ArrayDeque<>();
			try {
				reader = new PropagationFileReader(propFile);
				String entry = null;
				while ((entry = reader.readLine()) != null) {

					String[] entryArr = entry.split(SEPARATOR);

					// A line with fewer than two '#' separators, or with empty trailing fields,
					// splits into fewer than three parts because split drops trailing empty
					// strings.
					if (entryArr.length < 3) {
						LOGGER.log(Level.SEVERE, "Invalid propagation entry skipped. {0}", entry);
						continue;
					}
					// False means the line is not newer than the last handled time or repeats the
					// last handled line; reading stops there and the lines before it are not
					// examined.
					if(!addPropagationEntry(entry, entryArr, propagationEntries)) {
						break;
					}
				}
			} finally {
				// The reader stays null when its constructor throws.
				if (Objects.nonNull(reader)) {
					reader.close();
				}
			}
			// Tasks run only after the whole scan, so a read error means none of this pass's lines
			// are run.
			while (!propagationEntries.isEmpty()) {
				PropagationEntry propagationEntry = propagationEntries.pop();
				Propagator.invokeTask(propagationEntry);
				// Advanced for each entry; invokeTask swallows task failures, so a failed task
				// still counts as handled.
				lastProcessedTime = propagationEntry.getAddedTime();
				lastProcessedEntry = propagationEntry.getEntry();
			}
			lastProcessedSignature = signature;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error occured while processing the propagation entries. Ex : ", e);
			audit("Error occured while processing the propagation entries. Ex : " + e);
		}
		LOGGER.log(Level.INFO, "Propagation Watcher Service Completed");
	}

	private boolean verifySignature(String signature) {
		// lastProcessedSignature is null on the first pass, so only verification applies then.
		if(Objects.nonNull(lastProcessedSignature) && Objects.nonNull(signature) && isLastProcessedSignature(signature)) {
			LOGGER.log(Level.INFO,
					"The signature was already used to process the progation entries. Hence, the execution skipped.");
			return false;
		}
		try {
			// Any exception other than GridSecurityException escapes to the catch in onCreate.
			SecurityUtil.verifySignature(signature);
			return true;
		} catch (SecurityUtil.GridSecurityException e) {
			LOGGER.log(Level.SEVERE, "The signature verification is failed. Ex : ", e);
		}
		return false;
	}

	private boolean isLastProcessedSignature(String signature) {

		// Reports a repeat when part 0 matches and either of parts 2 and 3 of one signature equals
		// either of them in the other: "a-b-c-d" against "a-x-d-y" matches on "d". A signature
		// with fewer than three parts never matches.
		String[] previousSignatureParams = lastProcessedSignature.split("-");
		String[] currentSignatureParams = signature.split("-");

		for (int i = 2; i < previousSignatureParams.length && i < 4 ; i++) {
			for (int j = 2; j < currentSignatureParams.length && j < 4; j++) {
				if (previousSignatureParams[i].equals(currentSignatureParams[j]) &&
						previousSignatureParams[0].equals(currentSignatureParams[0])) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * To read the signature contents from propagation.lock file
	 * 
	 * @return the signature contents
	 */
	private String getSignature() {
		// Only the first line is read; an empty file gives null.
		try (BufferedReader br = new BufferedReader(new FileReader(LOCK_FILE), 1024)) {
			return br.readLine();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error occured while reading the signature. Ex : ", e);
		}
		return null;
	}

	/**
	 * Audit failures are only logged, so callers inside catch blocks are not interrupted.
	 */
	private static void audit(String msg) {
		try {
			APIFactory.getAuditLocal().audit(msg);
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Error occured while auditing propagation failure. Ex : ", ex);
		}
	}

	private boolean addPropagationEntry(String entry, String[] entryArr, Deque<PropagationEntry> propagationEntries) {

		// Returns true to keep scanning, malformed lines included; it returns false only when the
		// line is not newer or repeats the last handled one.
		boolean added = false;

		// A non-numeric time drops the line and the scan goes on.
		long addedTime;
		try {
			addedTime = Long.parseLong(entryArr[0]);
		} catch (NumberFormatException e) {
			LOGGER.log(Level.SEVERE, "Invalid propagation time : " + entry + ", so propagation skipped. Ex : ", e);
			return true;
		}
		// addedTime >= lastProcessedTime - SO processing the request
		// entry.equals(lastProcessedEntry) - SO skipping the entry
		if (addedTime >= lastProcessedTime && !entry.equals(lastProcessedEntry)) {

			PropagationEntry propagationEntry = new PropagationEntry();
			propagationEntry.setAddedTime(addedTime);
			try {
				// The type is given by the constant's name here, not by its number as in the
				// database path, and case must match.
				propagationEntry.setPropagationType(Propagator.PropagationType.valueOf(entryArr[1]));
			} catch(IllegalArgumentException e) {
				LOGGER.log(Level.SEVERE,"Invalid enum type : " + entry+ ", so propagation skipped. Ex : ", e);
				return true;
			}
			// Example: "5000#USER_THREADLOCAL_CACHE_PROPAGATION#12,abc" gives longWorks [12] and
			// stringWorks ["abc"]; the whole field is trimmed, but each value is not.
			String[] values = entryArr[2].trim().split(",");
			for (String value : values) {
				// A digit run beyond Long.MAX_VALUE matches but fails in Long.parseLong, and the line is dropped.
				if (DIGIT_PATTERN.matcher(value).matches()) {
					List<Long> longWorks = propagationEntry.getLongWorks();
					if (Objects.isNull(longWorks)) {
						longWorks = new ArrayList<>();
						propagationEntry.setLongWorks(longWorks);
					}
					// Converted String value to long value
					try {
						longWorks.add(Long.parseLong(value));
					} catch (NumberFormatException e) {
						LOGGER.log(Level.SEVERE, "Invalid propagation value : " + entry + ", so propagation skipped. Ex : ", e);
						return true;
					}
				} else {
					List<String> stringWorks = propagationEntry.getStringWorks();
					if (Objects.isNull(stringWorks)) {
						stringWorks = new ArrayList<>();
						propagationEntry.setStringWorks(stringWorks);
					}
					stringWorks.add(value);
				}
			}
			propagationEntry.setEntry(entry);
			// push adds at the front of the deque, which gives the oldest-first order when entries
			// are popped.
			propagationEntries.push(propagationEntry);
			added = true;
		}

		return added;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zoho.sas.util.WatchFileListener#onDelete()
	 */
	@Override
	public void onDelete() {

	}

	/**
	 * to start the watcher service to watch for changes in the propagation.lock
	 * file
	 */
	public static void start() {
		// A non-null watchFile marks a running watcher; repeated start calls only log.
		if (Objects.isNull(watchFile)) {
			try {
				// Each start gives a fresh listener, whose time and signature state begin anew.
				watchFile = new WatchFile(new File(LOCK_FILE), new PropagationWatcherService());
				watchFile.setDaemon(true);
				watchFile.start();
				LOGGER.log(Level.INFO, "Watcher service for propagation.properties has been started.");
			} catch (Exception e) {
				// Cleared so a later start can try again.
				watchFile = null;
				LOGGER.log(Level.SEVERE, "Error occured while starting propagation.properties Watcher service. Ex : ",
						e);
				audit("Error occured while starting propagation.properties Watcher service. Ex : " + e);
			}
		} else {
			LOGGER.log(Level.INFO, "Watcher service for propagation.properties is already running.");
		}
	}

	/**
	 * to stop the watcher service to watch for changes in the propagation.lock file
	 */
	public static void stop() {
		if (Objects.nonNull(watchFile)) {
			try {
				watchFile.interrupt();
				LOGGER.log(Level.INFO, "Watcher service for propagation.properties has been stopped.");
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE,
						"Error occured while stopping propagation.properties Watcher service. Ex : ", e);
				audit("Error occured while stopping propagation.properties Watcher service. Ex : " + e);
			} finally {
				// Cleared even when interrupt throws, so the next start builds a new watcher.
				watchFile = null;
			}
		}
	}
	
	public static boolean status() {
		// Will return true by default
		return Configuration.getBoolean("zcp.sas.properties.propagation.enabled", true);
	}

	/**
	 * Reads a file's lines from last to first in chunks of BUFFER_SIZE bytes, prepending bytes to
	 * sb until a line break. filePos is where the unread part ends and cursor is the next byte to
	 * take from data.
	 */
	class PropagationFileReader {

		private static final int BUFFER_SIZE = 4096;
		private long filePos;
		private byte[] data = null;
		private int cursor = -1;
		private StringBuilder sb = new StringBuilder();
		private RandomAccessFile raf;

		public PropagationFileReader(File file) throws Exception {
			raf = new RandomAccessFile(file, "r");
			// Starts at the end of the file, so the first line returned is the file's last line.
			filePos = raf.length();
		}

		public void close() {
			try {
				this.raf.close();
			} catch (Exception ex) {
				LOGGER.log(Level.SEVERE, "Unable to close the random access file. Ex : ",ex);
			}
		}
		
		/**
		 * For a file holding "1#A#5\n2#B#x\n", successive calls return "2#B#x", then "1#A#5", then
		 * null.
		 */
		public String readLine() throws Exception {
			while (true) {
				if (cursor < 0)// First time or previous buffer is over
				{
					// At the start of the file, a partial line left in sb is the file's first
					// line.
					if (filePos == 0) {
						return sb.length() == 0 ? null : sbToString();
					}
					// Example: a 10000-byte file loads bytes 5904-9999, then 1808-5903, then
					// 0-1807.
					long start = Math.max(filePos - PropagationFileReader.BUFFER_SIZE, 0);
					long end = filePos;
					int len = (int) (end - start);
					data = new byte[len];
					raf.seek(start);
					int countRead = raf.read(data, 0, len);
					// RandomAccessFile.read may return fewer bytes than asked; that is treated as
					// a failure, not retried.
					if (countRead != len) {
						throw new Exception("Count of requested bytes and actually read bytes don't match");
					}
					cursor = len - 1;
					filePos = start;
				}

				for (; (cursor >= 0);) {
					char c = (char) data[cursor];

					int newLineMatchByteCount;

					if ((newLineMatchByteCount = getNewLineMatchByteCount(data, cursor, c)) > 0) {
						cursor -= newLineMatchByteCount;
						// A run of breaks with nothing collected yet, such as the trailing newline
						// or a blank line, is skipped by reading again.
						return sb.length() == 0 ? readLine() : sbToString();
					}

					sb.insert(0, c);
					cursor--;
				}

			}
		}

		/**
		 * Counts consecutive CR and LF bytes backwards from index within this buffer, so "\r\n"
		 * counts as 2 and blank lines merge into one run.
		 */
		private int getNewLineMatchByteCount(byte[] data, int index, char c) {
			int i = 0;
			while (c == '\r' || c == '\n') {
				i++;
				if (index > 0) {
					index--;
				} else {
					break;
				}
				c = (char) data[index];
			}

			return i;
		}

		private String sbToString() {
			final String line = sb.toString();
			// Clearing is needed because one line may be built across several chunks.
			sb.setLength(0);
			return line;
		}

	}
	
	/**
	 * Ignores both lists: it starts the watcher only when both the production flag and status are
	 * true, and stops it otherwise.
	 */
	public static class PropagationWatcherTask implements Propagator.Task {
		
		@Override
		public void executeTask(List<Long> longWorks, List<String> stringWorks) throws Exception {
			if(Configuration.getBoolean("production") && PropagationWatcherService.status()) {
				PropagationWatcherService.start();
			} else {
				PropagationWatcherService.stop();
			}
		}
	}
}
