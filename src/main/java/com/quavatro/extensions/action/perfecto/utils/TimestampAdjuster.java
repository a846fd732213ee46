/*
 * Shifts the timestamps of Perfecto report entries so that they line up with a reference time.
 * adjustAllTimestamps aligns all entries with the script start. adjustVitalsTimestamps aligns
 * vitals entries with the earliest "Vitals start" action. Each method builds shifted copies and
 * then replaces the caller's collection contents in place. A shift happens when the gap exceeds
 * that method's limit, or when the earliest entry comes before the reference.
 */
package com.quavatro.extensions.action.perfecto.utils;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.quavatro.extensions.action.perfecto.NLLogger;
import com.quavatro.extensions.action.perfecto.entry.APIDataEntryAll;
import com.quavatro.rest.dataexchange.model.Entry;
import com.quavatro.rest.dataexchange.util.Entries;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class TimestampAdjuster {
	// Used to adjust time at script level
	private static final int ACTIONS_TIMESTAMP_DIFFERENCE_LIMIT = 60 * 1000; // 1m
	/**
	 * The allowed gap for adjustVitalsTimestamps. For example, with a start action at 10,000 and
	 * earliest vitals at 11,000, the difference is -1,000, so nothing shifts; earliest vitals at
	 * 9,500 gives 500 and does shift.
	 */
	private static final int VITALS_TIMESTAMP_DIFFERENCE_LIMIT = 3 * 1000; // 3s
	private final NLLogger logger;

	public TimestampAdjuster(final NLLogger logger) {
		this.logger = logger;
	}

	public void adjustVitalsTimestamps(final String reportKey, final Multimap<String, Entry> actions, final Multimap<String, Entry> vitalsEntries) {
		final Entry vitalsStartAction = getVitalsStartAction(actions.values());
		final long earliestVitalsTimestamp = getEarliestTimestamp(vitalsEntries.values());
		// Does nothing when there is no start action or vitalsEntries is empty, which the
		// Long.MAX_VALUE sentinel signals.
		if ((vitalsStartAction != null) && (earliestVitalsTimestamp != Long.MAX_VALUE)) {
			final long vitalsStartCommandTimestamp = vitalsStartAction.getTimestamp();
			final long difference = vitalsStartCommandTimestamp - earliestVitalsTimestamp;
			if ((Math.abs(difference) > VITALS_TIMESTAMP_DIFFERENCE_LIMIT) || (earliestVitalsTimestamp < vitalsStartCommandTimestamp)) {
				logger.debug(reportKey + ": " + "Adjusting Vitals timestamps for " + vitalsEntries.values().size() + " vitals entries by " + difference
						+ " milliseconds based on " + "Vitals Start command done at " + vitalsStartCommandTimestamp + ", earliest vitals timestamp: "
						+ earliestVitalsTimestamp);
				final Multimap<String, Entry> allEntriesNew = HashMultimap.create();
				// keys() yields a key once per mapping, so a key's values are walked repeatedly;
				// HashMultimap keeps equal key-entry pairs only once.
				for (final String key : vitalsEntries.keys()) {
					final Collection<Entry> oldEntries = vitalsEntries.get(key);
					for (final Entry oldEntry : oldEntries) {
						final Entry newEntry = Entries.shift(oldEntry, difference);
						allEntriesNew.put(key, newEntry);
					}
				}
				// Clearing and refilling keeps the caller's multimap instance, so the caller sees
				// the shifted entries.
				vitalsEntries.clear();
				vitalsEntries.putAll(allEntriesNew);
			} else {
				logger.debug(reportKey + ": " + "No vitals timestamp adjustment necessary for " + vitalsEntries.values().size() + " vitals with a difference of "
						+ difference + " milliseconds based on " + "Vitals Start command done at " + vitalsStartCommandTimestamp);
			}
		}
	}

	/**
	 * Returns the earliest entry whose path has three elements, with "Actions" second and "Vitals
	 * start" (any case) third, or null if none matches. The strict comparison keeps the first of
	 * equal timestamps.
	 */
	static Entry getVitalsStartAction(final Collection<Entry> entries) {
		Entry retVal = null;
		for (final Entry e : entries) {
			final boolean rightPath = (e.getPath().size() == EXPECTED_PATH_SIZE) && "Actions".equals(e.getPath().get(1))
					&& "Vitals start".equalsIgnoreCase(e.getPath().get(2));
			if (rightPath && ((retVal == null) || (e.getTimestamp() < retVal.getTimestamp()))) {
				retVal = e;
			}
		}
		return retVal;
	}

	/**
	 * Returns Long.MAX_VALUE for an empty collection.
	 */
	static long getEarliestTimestamp(final Collection<Entry> entries) {
		long earliest = Long.MAX_VALUE;
		for (final Entry e : entries) {
			earliest = Math.min(e.getTimestamp(), earliest);
		}
		return earliest;
	}

	/**
	 * An empty list leaves the earliest timestamp at Long.MAX_VALUE; the loop then shifts nothing
	 * and only logs.
	 */
	public void adjustAllTimestamps(final String reportKey, final List<APIDataEntryAll> allEntries, final long scriptStartTime) {
		long earliestTimestampReceived = Long.MAX_VALUE;
		for (final APIDataEntryAll apiDataEntryAll : allEntries) {
			earliestTimestampReceived = Math.min(earliestTimestampReceived, apiDataEntryAll.getApiDataEntry().getTimestamp());
		}

		final long difference = scriptStartTime - earliestTimestampReceived;
		if ((Math.abs(difference) > ACTIONS_TIMESTAMP_DIFFERENCE_LIMIT) || (earliestTimestampReceived < scriptStartTime)) {
			logger.debug(reportKey + ": " + "Adjusting overall timestamps for " + allEntries.size() + " entries by " + difference
					+ " milliseconds based on an actual start timestamp of " + scriptStartTime + ", earliest action timestamp from Perfecto: "
					+ earliestTimestampReceived);
			final List<APIDataEntryAll> newAllEntries = new ArrayList<>(allEntries.size());
			for (final APIDataEntryAll allEntry : allEntries) {
				// Copies context and device ID unchanged; only the data entry is replaced by its
				// shifted copy.
				final APIDataEntryAll newAllEntry = new APIDataEntryAll();
				newAllEntry.setApiDataContext(allEntry.getApiDataContext());
				newAllEntry.setDeviceID(allEntry.getDeviceID());
				newAllEntry.setApiDataEntry(Entries.shift(allEntry.getApiDataEntry(), difference));
				newAllEntries.add(newAllEntry);
			}
			allEntries.clear();
			allEntries.addAll(newAllEntries);
		} else {
			logger.debug(reportKey + ": " + "No overall timestamp adjustment necessary for " + allEntries.size() + " entries with a difference of " + difference
					+ " milliseconds based on an actual start timestamp of " + scriptStartTime);
		}
	}

	/**
	 * The exact path length getVitalsStartAction requires before reading indexes 1 and 2.
	 */
	private static final int EXPECTED_PATH_SIZE = 3;
}
