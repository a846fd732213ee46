/*
 * Runs one script end to end against a cloud served from a report folder and prints each parsed
 * entry. main reads the repository keys from repository.txt in that folder, starts the cloud with
 * them, and points a client at the cloud's API URL. The client first starts the script and then
 * downloads its reports. The HTML report fills the three link sets, and the parsed XML root feeds
 * the device, action, timer and URL parsing. Vitals files are fetched through the same client for
 * each matching device, and timestamps are shifted using the execution's report key and start time
 * before printing.
 */
package com.quavatro.extensions.action.perfecto.example;

import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;
import com.quavatro.extensions.action.perfecto.NLLogger;
import com.quavatro.extensions.action.perfecto.api.PerfectoConnectionParameters;
import com.quavatro.extensions.action.perfecto.api.PerfectoHttpClient;
import com.quavatro.extensions.action.perfecto.api.PerfectoHttpClients;
import com.quavatro.extensions.action.perfecto.data.PerfectoScriptResults;
import com.quavatro.extensions.action.perfecto.data.PerfectoScriptResultsContext;
import com.quavatro.extensions.action.perfecto.data.UnloggedException;
import com.quavatro.extensions.action.perfecto.entry.APIDataEntryAll;
import com.quavatro.extensions.action.perfecto.standin.PerfectoCloudStandIn;
import com.quavatro.extensions.action.perfecto.utils.PerfectoResultsParserImpl;
import com.quavatro.extensions.action.perfecto.utils.TimestampAdjuster;
import com.quavatro.extensions.action.perfecto.utils.XMLUtilities;
import com.quavatro.rest.dataexchange.model.Context;
import com.quavatro.rest.dataexchange.model.Entry;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * The caller's part: runs a script on the device-cloud stand-in serving a report folder, parses its
 * results and prints one line per entry. Arguments: the report folder and the script name.
 */
public final class PerfectoExample {

    private PerfectoExample() {
        throw new IllegalAccessError();
    }

    public static void main(final String[] args) throws Exception {
        // Two arguments are required, the folder and the script name; with fewer, the array access
        // throws before the cloud is created.
        final File folder = new File(args[0]);
        final String scriptName = args[1];
        // Each line of repository.txt, read as UTF-8, becomes one repository key handed to the
        // cloud.
        final List<String> keys = Files.readAllLines(new File(folder, "repository.txt").toPath(), StandardCharsets.UTF_8);
        final PerfectoCloudStandIn cloud = new PerfectoCloudStandIn(folder, "user", "secret", keys);
        // Prints both levels to standard output but reports debug as disabled, so cleanup(false)
        // is free to delete the temporary report files.
        final NLLogger logger = new NLLogger() {
            @Override
            public void debug(final String message) {
                System.out.println("DEBUG " + message);
            }

            @Override
            public void error(final String message) {
                System.out.println("ERROR " + message);
            }

            @Override
            public boolean isDebugEnabled() {
                return false;
            }
        };
        // No additional parameters go to the script, and status requests are spaced 1 second
        // apart.
        final PerfectoHttpClient client = PerfectoHttpClients.newClient(logger,
                new PerfectoConnectionParameters(cloud.getApiUrl(), "user", "secret", scriptName, Collections.<String, String>emptyMap(), 1));
        try {
            // Blocks until the script completes; the returned context carries the report key and
            // the actual start time that both adjustments use below.
            final PerfectoScriptResultsContext context = client.startScript();
            final PerfectoScriptResults results = client.downloadReports();
            final PerfectoResultsParserImpl parser = new PerfectoResultsParserImpl(logger);
            // The HTML report is read once as UTF-8 and scanned three times; links go into the
            // results' insertion-ordered sets, so a link found twice is kept once.
            final String html = new String(Files.readAllBytes(new File(results.getReportDataHTMLPath()).toPath()), StandardCharsets.UTF_8);
            results.getShunraLinks().addAll(parser.extractShunraLinks(html));
            results.getVideoLinks().addAll(parser.extractVideoLinks(html));
            results.getVitalsLinks().addAll(parser.extractVitalsLinks(html));

            // The XML report is parsed once, and its root is shared by the device, action, timer
            // and URL parsers.
            final Node root = XMLUtilities.readXmlFile(results.getReportDataXMLPath());
            // The device map's keys are what later match vitals links and give each printed entry
            // its context.
            final Map<String, Context> devices = parser.getDevices(scriptName, "instance-1", root);
            final Multimap<String, Entry> actions = parser.getActions(scriptName, root, results.getReportDataHTMLPath());
            // LinkedListMultimap keeps vitals entries in the order they are added, across all
            // devices.
            final Multimap<String, Entry> vitals = LinkedListMultimap.create();
            // A vitals link is handled for every device whose ID occurs anywhere in it, so a link
            // containing two IDs is downloaded and parsed twice, and a link matching no device is
            // skipped.
            for (final String link : parser.getVitalsDownloadLinks(results.getReportDataXMLPath())) {
                for (final String deviceID : devices.keySet()) {
                    if (link.contains(deviceID)) {
                        vitals.putAll(parser.parseVitalsFile(scriptName, deviceID, client.downloadImage(link)));
                    }
                }
            }
            // Vitals are first adjusted against the actions; after all entries are merged, they
            // get a second adjustment based on the actual script start time.
            final TimestampAdjuster adjuster = new TimestampAdjuster(logger);
            adjuster.adjustVitalsTimestamps(context.getReportKey(), actions, vitals);

            // Entries are collected in a fixed order: actions, then timers, then URL entries, then
            // vitals.
            final List<APIDataEntryAll> all = new ArrayList<>();
            addAll(all, devices, actions);
            addAll(all, devices, parser.getTimers(scriptName, root, results.getReportDataHTMLPath()));
            addAll(all, devices, parser.getURLEntries(scriptName, results, devices, root));
            addAll(all, devices, vitals);
            adjuster.adjustAllTimestamps(context.getReportKey(), all, context.getActualScriptStartTime());
            // A null status prints as null instead of failing on getState.
            for (final APIDataEntryAll entry : all) {
                final Entry e = entry.getApiDataEntry();
                System.out.println(entry.getDeviceID() + " " + e.getPath() + " @" + e.getTimestamp() + " value=" + e.getValue() + " " + e.getUnit()
                        + " url=" + e.getUrl() + " status=" + (e.getStatus() == null ? null : e.getStatus().getState()));
            }
            client.cleanup(false);
        } catch (final UnloggedException e) {
            System.out.println(e.getMessage());
            client.cleanup(true);
            System.exit(1);
        } finally {
            // Stops the cloud on normal completion and when an exception other than
            // UnloggedException propagates.
            cloud.stop();
        }
    }

    /**
     * Wraps each key/value pair of the multimap as one APIDataEntryAll, in the multimap's
     * iteration order. A device ID missing from devices gives a null context rather than an error.
     */
    private static void addAll(final List<APIDataEntryAll> all, final Map<String, Context> devices, final Multimap<String, Entry> entries) {
        for (final Map.Entry<String, Entry> entry : entries.entries()) {
            final APIDataEntryAll apiDataEntryAll = new APIDataEntryAll();
            apiDataEntryAll.setDeviceID(entry.getKey());
            apiDataEntryAll.setApiDataContext(devices.get(entry.getKey()));
            apiDataEntryAll.setApiDataEntry(entry.getValue());
            all.add(apiDataEntryAll);
        }
    }
}
