/*
 * Checks TimestampAdjuster's two shifts: vitals moved onto the "Vitals start" action of the parsed
 * sample report, and whole runs moved onto a given real start time. The first test builds its
 * input with PerfectoResultsParserImpl from the same sample files as the parser test. The second
 * wraps hand-made entries in APIDataEntryAll. Both read the results back through the collections
 * they passed in, so the adjuster is expected to put the shifted entries in place of the old ones.
 */
package com.quavatro.extensions.action.perfecto.utils;

import static org.junit.Assert.assertEquals;

import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;
import com.quavatro.extensions.action.perfecto.TestLogger;
import com.quavatro.extensions.action.perfecto.entry.APIDataEntryAll;
import com.quavatro.rest.dataexchange.model.Entry;
import com.quavatro.rest.dataexchange.model.EntryBuilder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class TimestampAdjusterTest {
    private final TestLogger logger = new TestLogger(false);
    private final TimestampAdjuster adjuster = new TimestampAdjuster(logger);

    private static Entry entry(final long timestamp, final String... path) {
        // The value is fixed at 1.0 because only the path and timestamp matter to the adjuster.
        return new EntryBuilder(Arrays.asList(path), timestamp).value(1.0).build();
    }

    @Test
    public void vitalsAreAlignedOnTheVitalsStartActionWhenTheyStartBeforeItOrFarFromIt() throws Exception {
        final PerfectoResultsParserImpl parser = new PerfectoResultsParserImpl(logger);
        final Multimap<String, Entry> actions = parser.getActions("Login.xml", XMLUtilities.readXmlFile("example/sample/report.xml"),
                "example/sample/report.html");
        final String csv = new String(Files.readAllBytes(new File("example/sample/0A1B2C3D_vitals.csv").toPath()), StandardCharsets.UTF_8);
        final Multimap<String, Entry> vitals = parser.parseVitalsFile("Login.xml", "0A1B2C3D", csv);

        // The sample's vitals start 5 s before the "Vitals start" action at 1700000001000.
        adjuster.adjustVitalsTimestamps("report", actions, vitals);
        assertEquals(5, vitals.size());
        // The earliest vital at 1699999996000 shifted by +5000 ms lands on the action time of
        // 1700000001000. All five entries remain after the shift.
        assertEquals(1700000001000L, TimestampAdjuster.getEarliestTimestamp(vitals.values()));

        // Vitals starting up to 3 s after the action stay where they are.
        final Multimap<String, Entry> late = LinkedListMultimap.create();
        // At 1700000003500 this is 2.5 s after the action, inside the 3 s allowance, so it is not
        // moved.
        late.put("0A1B2C3D", entry(1700000003500L, "Login.xml", "Vitals", "CPU"));
        adjuster.adjustVitalsTimestamps("report", actions, late);
        assertEquals(1700000003500L, late.values().iterator().next().getTimestamp());
    }

    @Test
    public void allEntriesAreAlignedOnTheRealStartTimeWhenTheyStartBeforeItOrAMinuteAfter() {
        final List<APIDataEntryAll> all = new ArrayList<>();
        // The two entries are 4 s apart so the test can check that the spacing survives the shift.
        for (final long timestamp : new long[] {1000L, 5000L}) {
            final APIDataEntryAll apiDataEntryAll = new APIDataEntryAll();
            apiDataEntryAll.setDeviceID("0A1B2C3D");
            apiDataEntryAll.setApiDataEntry(entry(timestamp, "Login.xml", "Actions", "Click"));
            all.add(apiDataEntryAll);
        }

        adjuster.adjustAllTimestamps("report", all, 100000L);
        // The earliest value of 1000 becomes 100000, a shift of +99000, so 5000 becomes 104000.
        assertEquals(Arrays.asList(100000L, 104000L), Arrays.asList(all.get(0).getApiDataEntry().getTimestamp(), all.get(1).getApiDataEntry().getTimestamp()));
        // The device ID on the wrapper is unaffected by the shift.
        assertEquals("0A1B2C3D", all.get(1).getDeviceID());

        // Entries starting less than a minute after the real start are kept.
        adjuster.adjustAllTimestamps("report", all, 50000L);
        assertEquals(100000L, all.get(0).getApiDataEntry().getTimestamp());
    }
}
