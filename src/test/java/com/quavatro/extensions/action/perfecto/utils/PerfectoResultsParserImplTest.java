/*
 * Checks PerfectoResultsParserImpl against the sample run under example/sample: the XML report,
 * the HTML report and one vitals CSV. Each test covers one kind of result: devices, actions with
 * the run summary, timers, links, or vitals. Results come back as multimaps keyed by device ID,
 * and NO_VALUE collects what belongs to no device. getSummary is called only after getActions on
 * the same parser, and its entry is expected among those actions. The link test feeds
 * getURLEntries with the contexts from getDevices and with links pulled out of the HTML into a
 * PerfectoScriptResults.
 */
package com.quavatro.extensions.action.perfecto.utils;

import static com.quavatro.extensions.action.perfecto.utils.PerfectoResultsParserImpl.NO_VALUE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.common.collect.Iterables;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Multimap;
import com.quavatro.extensions.action.perfecto.TestLogger;
import com.quavatro.extensions.action.perfecto.data.PerfectoScriptResults;
import com.quavatro.rest.dataexchange.model.Context;
import com.quavatro.rest.dataexchange.model.Entry;
import com.quavatro.rest.dataexchange.model.Status;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.w3c.dom.Node;

public class PerfectoResultsParserImplTest {
    private static final String SCRIPT = "Login.xml";
    /**
     * Relative paths resolve against the working directory, so the tests must run from the folder
     * that holds example/.
     */
    private static final String XML = "example/sample/report.xml";
    private static final String HTML = "example/sample/report.html";
    private static final String PHONE = "0A1B2C3D";
    private static final String TABLET = "9Z8Y7X6W";

    /**
     * JUnit 4 builds a new test instance for each test method, so whatever this parser keeps, such
     * as the summary, never carries over from one test to the next.
     */
    private final PerfectoResultsParserImpl parser = new PerfectoResultsParserImpl(new TestLogger(false));

    /**
     * Parses report.xml again on each call, so each caller gets its own DOM tree.
     */
    private static Node root() throws Exception {
        return XMLUtilities.readXmlFile(XML);
    }

    private static String read(final String path) throws Exception {
        // Reads the whole file and decodes it as UTF-8.
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void devicesAreReadWithTheContextForDataWithoutDevice() throws Exception {
        // The instance ID given here is expected on every context. The three contexts are the two
        // handsets plus one under NO_VALUE for data that names no device.
        final Map<String, Context> devices = parser.getDevices(SCRIPT, "instance-1", root());
        assertEquals(3, devices.size());
        final Context phone = devices.get(PHONE);
        assertEquals(Arrays.asList("NA-US-BOS", "Android", "Galaxy S9", "instance-1", SCRIPT),
                Arrays.asList(phone.getLocation(), phone.getOs(), phone.getHardware(), phone.getInstanceId(), phone.getScript()));
        assertEquals("iPhone 8", devices.get(TABLET).getHardware());
        // The NO_VALUE context has no hardware but still carries the script name.
        assertNull(devices.get(NO_VALUE).getHardware());
        assertEquals(SCRIPT, devices.get(NO_VALUE).getScript());
    }

    @Test
    public void actionsAndSummaryAreRead() throws Exception {
        // The cast lets the test index entries by position. It throws ClassCastException if
        // getActions ever returns a multimap that is not list-backed.
        final ListMultimap<String, Entry> actions = (ListMultimap<String, Entry>) parser.getActions(SCRIPT, root(), HTML);

        final Entry vitalsStart = actions.get(PHONE).get(0);
        assertEquals(Arrays.asList(SCRIPT, "Actions", "Vitals start"), vitalsStart.getPath());
        // Timestamps are epoch milliseconds.
        assertEquals(1700000001000L, vitalsStart.getTimestamp());
        assertEquals("started", vitalsStart.getStatus().getMessage());

        // A timer action takes its ID from its first parameter and, without handset, goes under NO_VALUE.
        final Entry timer = actions.get(NO_VALUE).get(0);
        assertEquals(Arrays.asList(SCRIPT, "Actions", "Timer start", "login"), timer.getPath());
        assertEquals(NO_VALUE, timer.getStatus().getCode());

        // The identifier is kept as is, the action is entered once per device, the "_act" link wins.
        final Entry click = actions.get(TABLET).get(0);
        // assertEquals compares with equals, so the phone's second action must match the tablet's
        // first in every field.
        assertEquals(click, actions.get(PHONE).get(1));
        assertEquals(Arrays.asList(SCRIPT, "Actions", "Click", "Login button"), click.getPath());
        assertEquals(1.25, click.getValue(), 0);
        assertEquals("seconds", click.getUnit());
        assertEquals(Status.State.PASS, click.getStatus().getState());
        // The backslash in the attachment name appears URL-encoded as %5C.
        assertEquals("https://cloud.invalid/services/reports/attachment?name=screenshots%5Cclick_act.png", click.getUrl());

        // Only the title is taken out of an XPath identifier.
        final Entry edit = actions.get(TABLET).get(1);
        assertEquals(Arrays.asList(SCRIPT, "Actions", "Edit set", "User name"), edit.getPath());
        assertEquals(Status.State.FAIL, edit.getStatus().getState());
        // The failed action carries no value at all, not zero.
        assertNull(edit.getValue());

        final Entry summary = parser.getSummary();
        assertEquals(summary, actions.get(NO_VALUE).get(1));
        // The summary sits at the script level, with no "Actions" segment.
        assertEquals(Arrays.asList(SCRIPT), summary.getPath());
        assertEquals(12.5, summary.getValue(), 0);
        // This is the same timestamp the timer and link tests expect.
        assertEquals(1700000012500L, summary.getTimestamp());
        assertEquals(Arrays.asList(Status.State.FAIL, "FAILED", "Edit set failed"),
                Arrays.asList(summary.getStatus().getState(), summary.getStatus().getCode(), summary.getStatus().getMessage()));
    }

    @Test
    public void timersAreReadAtTheEndOfTheExecution() throws Exception {
        // The timer ID "login" matches the one taken from the "Timer start" action, but here it
        // sits under "Timers".
        final Multimap<String, Entry> timers = parser.getTimers(SCRIPT, root(), HTML);
        assertEquals(1, timers.size());
        final Entry timer = timers.get(NO_VALUE).iterator().next();
        assertEquals(Arrays.asList(SCRIPT, "Timers", "login"), timer.getPath());
        assertEquals(2.5, timer.getValue(), 0);
        assertEquals(1700000012500L, timer.getTimestamp());
    }

    @Test
    public void linksAreExtractedAndEnteredForTheirDevice() throws Exception {
        final String html = read(HTML);
        final PerfectoScriptResults results = new PerfectoScriptResults();
        // Only the video links are checked directly. The Shunra and vitals links are checked
        // through the entries built from them.
        results.getShunraLinks().addAll(parser.extractShunraLinks(html));
        results.getVideoLinks().addAll(parser.extractVideoLinks(html));
        results.getVitalsLinks().addAll(parser.extractVitalsLinks(html));
        assertEquals(Arrays.asList("https://cloud.invalid/repository/9Z8Y7X6W/video/run1.mp4"), new ArrayList<>(results.getVideoLinks()));

        final Node root = root();
        // Both getDevices and getURLEntries read the same parsed root.
        final Multimap<String, Entry> urls = parser.getURLEntries(SCRIPT, results, parser.getDevices(SCRIPT, "i", root), root);
        // There are three entries: Shunra and Vitals for the phone, and one video for the tablet.
        assertEquals(3, urls.size());
        // Indexing after the copy relies on the multimap keeping insertion order per device,
        // Shunra before Vitals.
        final List<Entry> phone = new ArrayList<>(urls.get(PHONE));
        assertEquals(Arrays.asList(SCRIPT, "Links", "Shunra"), phone.get(0).getPath());
        // The device ID is appended as a device parameter. The vitals link instead carries
        // type=vitals.
        assertEquals("https://cloud.invalid/services/reports/attachment?name=network%5Crun1.shunra&device=0A1B2C3D", phone.get(0).getUrl());
        assertEquals(Arrays.asList(SCRIPT, "Links", "Vitals"), phone.get(1).getPath());
        assertEquals("https://cloud.invalid/services/reports/attachment?name=vitals%5C0A1B2C3D_vitals.csv&type=vitals", phone.get(1).getUrl());
        assertEquals(Arrays.asList(SCRIPT, "Links", "Videos"), urls.get(TABLET).iterator().next().getPath());
        assertEquals(1700000012500L, phone.get(0).getTimestamp());
    }

    @Test
    public void vitalsFilesAreListedAndParsed() throws Exception {
        // This takes the report's file path, not a parsed node. The name comes back raw, with an
        // unencoded backslash, unlike the encoded download links.
        assertEquals(Arrays.asList("vitals\\0A1B2C3D_vitals.csv"), parser.getVitalsDownloadLinks(XML));

        // All entries go under the device ID passed in, whatever the CSV holds.
        final Multimap<String, Entry> vitals = parser.parseVitalsFile(SCRIPT, PHONE, read("example/sample/0A1B2C3D_vitals.csv"));
        // The timestamp columns are no values; "n/a" and the row with a negative timestamp are dropped.
        final List<String> rows = new ArrayList<>();
        for (final Entry entry : vitals.get(PHONE)) {
            // Path index 2 is the column header. The expected units match the text in each
            // header's parentheses.
            rows.add(entry.getPath().get(2) + "=" + entry.getValue() + " " + entry.getUnit() + "@" + entry.getTimestamp());
        }
        // Expected order is row by row, with columns in header order within a row. The millisecond
        // timestamps pass through unchanged.
        assertEquals(Arrays.asList("CPU Total (%)=12.5 %@1699999996000", "Memory Used (MB)=512.0 MB@1699999996000",
                "Memory Used (MB)=520.0 MB@1699999997000", "CPU Total (%)=14.0 %@1699999998000",
                "Memory Used (MB)=540.0 MB@1699999998000"), rows);

        // A row whose trailing value is empty is shorter than the header: only that value is skipped.
        final Multimap<String, Entry> shortRow = parser.parseVitalsFile(SCRIPT, PHONE, "Timestamp,CPU Total (%),Memory Used (MB)\n1699999996000,12.5,\n");
        // Only the CPU value survives, as the single entry for the device.
        assertEquals(Arrays.asList(SCRIPT, "Vitals", "CPU Total (%)"), Iterables.getOnlyElement(shortRow.get(PHONE)).getPath());
    }
}
