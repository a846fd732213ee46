/*
 * Exercises the HTTP client against a cloud served from example/sample, checking the client's
 * results and the operations the cloud records, in order. Each test gets its own cloud with two
 * keys for the same file name, one public and one private, and a password made of query-string
 * reserved characters. Scripts run with one additional parameter and a polling delay of 0. The
 * recorded operations accumulate across all clients of one test.
 */
package com.quavatro.extensions.action.perfecto.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.util.concurrent.Uninterruptibles;
import com.quavatro.extensions.action.perfecto.NLLogger;
import com.quavatro.extensions.action.perfecto.TestLogger;
import com.quavatro.extensions.action.perfecto.data.PerfectoScriptResults;
import com.quavatro.extensions.action.perfecto.data.PerfectoScriptResultsContext;
import com.quavatro.extensions.action.perfecto.data.UnloggedException;
import com.quavatro.extensions.action.perfecto.standin.PerfectoCloudStandIn;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;

public class PerfectoHttpClientImplTest {
    /**
     * The files here are what the downloaded reports and the vitals attachment are compared with.
     */
    private static final File SAMPLE = new File("example/sample");
    /**
     * The private key is the one expected to be chosen for Login.xml.
     */
    private static final List<String> KEYS = Arrays.asList("PUBLIC:samples/Login.xml", "PRIVATE:tests/Login.xml");

    // Reserved characters of a query string, which every request must encode.
    private static final String PASSWORD = "p@ss&+";

    /**
     * JUnit creates a test instance for each test method, so every test starts a fresh cloud, and
     * stopCloud stops it afterwards.
     */
    private final PerfectoCloudStandIn cloud;

    public PerfectoHttpClientImplTest() throws IOException {
        cloud = new PerfectoCloudStandIn(SAMPLE, "user", PASSWORD, KEYS);
    }

    @After
    public void stopCloud() {
        cloud.stop();
    }

    private PerfectoConnectionParameters parameters(final String apiUrl, final String password, final String script) {
        // A delay of 0 seconds lets status requests follow one another without waiting.
        return new PerfectoConnectionParameters(apiUrl, "user", password, script, Collections.singletonMap("DUT", "phone 1"), 0);
    }

    private PerfectoHttpClient client(final String script) {
        // Debug is off, so cleanup(false) deletes the temporary files.
        return PerfectoHttpClients.newClient(new TestLogger(false), parameters(cloud.getApiUrl(), PASSWORD, script));
    }

    private static String read(final String path) throws IOException {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void startScriptRunsThePrivateKeyToItsEnd() throws Exception {
        // Taken before the call so the recorded start time can be checked as not earlier.
        final long before = System.currentTimeMillis();
        final PerfectoScriptResultsContext context = client("Login.xml").startScript();
        assertEquals("PRIVATE:tests/Login.xml", context.getRemoteScriptKey());
        assertEquals("execution-1", context.getExecutionId());
        assertEquals("report-1", context.getReportKey());
        assertTrue(context.getActualScriptStartTime() >= before);
        // Exactly one list and one execute must be recorded, followed by two status polls, in this
        // order.
        assertEquals(Arrays.asList("list", "execute", "status", "status"), cloud.getOperations());
    }

    @Test
    public void abortScriptKeepsAScriptFromStartingOrAbortsIt() throws Exception {
        // An abort before startScript makes the later start fail; the recorded operations show
        // this client sends its list request but no execute or abort.
        final PerfectoHttpClient early = client("Login.xml");
        early.abortScript();
        try {
            early.startScript();
            fail();
        } catch (final UnloggedException e) {
            assertEquals("Script cancelled before being executed.", e.getMessage());
        }
        final PerfectoHttpClient started = client("Login.xml");
        started.startScript();
        // Aborting after the script ran sends a single abort request.
        started.abortScript();
        assertEquals(Arrays.asList("list", "list", "execute", "status", "status", "abort"), cloud.getOperations());

        // An abort from another thread while the execute request is in flight is sent once the execution is known.
        final PerfectoHttpClient[] inFlight = new PerfectoHttpClient[1];
        // The debug message containing operation=execute marks the moment the execute request is
        // in flight. The abort runs on another thread and is joined uninterruptibly, so
        // startScript resumes only after abortScript has returned.
        final NLLogger abortingLogger = new TestLogger(false) {
            @Override
            public void debug(final String message) {
                if (message.contains("operation=execute")) {
                    // inFlight is an array so the lambda can reach a client that is created after
                    // this logger.
                    final Thread abort = new Thread(() -> {
                        try {
                            inFlight[0].abortScript();
                        } catch (final IOException e) {
                            // Runnable cannot throw checked exceptions, so the IOException is
                            // wrapped.
                            throw new IllegalStateException(e);
                        }
                    });
                    abort.start();
                    Uninterruptibles.joinUninterruptibly(abort);
                }
            }
        };
        inFlight[0] = PerfectoHttpClients.newClient(abortingLogger, parameters(cloud.getApiUrl(), PASSWORD, "Login.xml"));
        inFlight[0].startScript();
        // Indexes 6 to 9 skip the six operations of the two earlier clients; the abort sits
        // between execute and a single status.
        assertEquals(Arrays.asList("list", "execute", "abort", "status"), cloud.getOperations().subList(6, 10));
    }

    private PerfectoHttpClient clientWithContext(final PerfectoScriptResultsContext context, final boolean debug) {
        // Builds the implementation from an existing context, so downloads run without another
        // list and execute.
        return new PerfectoHttpClientImpl(new TestLogger(debug), parameters(cloud.getApiUrl(), PASSWORD, "Login.xml"), context);
    }

    @Test
    public void reportsAreDownloadedIntoTempFiles() throws Exception {
        final PerfectoHttpClient client = client("Login.xml");
        final PerfectoScriptResultsContext context = client.startScript();
        // Both temporary files must equal the sample reports when read as UTF-8 text.
        final PerfectoScriptResults results = client.downloadReports();
        assertEquals(read("example/sample/report.xml"), read(results.getReportDataXMLPath()));
        assertEquals(read("example/sample/report.html"), read(results.getReportDataHTMLPath()));
        client.cleanup(false);

        // A second client using the same context still downloads the same XML after the first
        // client cleaned up.
        final PerfectoHttpClient again = clientWithContext(context, false);
        assertEquals(read("example/sample/report.xml"), read(again.downloadReports().getReportDataXMLPath()));
        again.cleanup(false);
    }

    @Test
    public void anAttachmentIsDownloaded() throws Exception {
        final PerfectoHttpClient client = client("Login.xml");
        client.startScript();
        // The name carries a backslash-separated folder, and the content comes back as text equal
        // to the sample CSV.
        assertEquals(read("example/sample/0A1B2C3D_vitals.csv"), client.downloadImage("vitals\\0A1B2C3D_vitals.csv"));
        client.cleanup(false);
    }

    @Test
    public void cleanupDeletesTheTempFilesUnlessAnExceptionWasCaughtOrInDebug() throws Exception {
        final PerfectoHttpClient client = client("Login.xml");
        final PerfectoScriptResultsContext context = client.startScript();
        final PerfectoScriptResults deleted = client.downloadReports();
        client.cleanup(false);
        // With debug off, cleanup(false) must leave neither report file.
        assertFalse(new File(deleted.getReportDataXMLPath()).exists() || new File(deleted.getReportDataHTMLPath()).exists());

        final PerfectoHttpClient afterException = clientWithContext(context, false);
        final PerfectoScriptResults kept = afterException.downloadReports();
        // cleanup(true) must keep the files. The loop below proves this because delete returns
        // true only for existing files, and it also removes the files the test left behind.
        afterException.cleanup(true);
        // With debug on, the files are kept even by cleanup(false).
        final PerfectoHttpClient debug = clientWithContext(context, true);
        final PerfectoScriptResults keptInDebug = debug.downloadReports();
        debug.cleanup(false);
        for (final PerfectoScriptResults results : Arrays.asList(kept, keptInDebug)) {
            assertTrue(new File(results.getReportDataXMLPath()).delete());
            assertTrue(new File(results.getReportDataHTMLPath()).delete());
        }
    }

    @Test
    public void anUnknownScriptIsNotExecuted() throws Exception {
        try {
            client("Checkout.xml").startScript();
            fail();
        } catch (final UnloggedException e) {
            assertTrue(e.getMessage().startsWith("Script \"Checkout.xml\" not found. These scripts were found: "));
            assertTrue(e.getMessage().contains("PRIVATE:tests"));
        }
        // An unknown script stops after the list request, and no execute is sent.
        assertEquals(Arrays.asList("list"), cloud.getOperations());
    }

    @Test
    public void badAnswersAndSecondStartsAreRefused() throws Exception {
        try {
            // A wrong password gets an error answer that surfaces as an IOException carrying the
            // server's message.
            PerfectoHttpClients.newClient(new TestLogger(false), parameters(cloud.getApiUrl(), "wrong", "Login.xml")).startScript();
            fail();
        } catch (final IOException e) {
            assertTrue(e.getMessage().contains("Wrong username or password."));
        }
        // An API URL without services/ must be rejected with an IllegalArgumentException that
        // points at the PerfectoAPIURL argument.
        final String apiUrlWithoutServices = cloud.getApiUrl().replace("services/", "");
        try {
            PerfectoHttpClients.newClient(new TestLogger(false), parameters(apiUrlWithoutServices, PASSWORD, "Login.xml")).startScript();
            fail();
        } catch (final IllegalArgumentException e) {
            assertTrue(e.getMessage().contains("Please verify the \"PerfectoAPIURL\" argument."));
        }
        final PerfectoHttpClient client = client("Login.xml");
        client.startScript();
        try {
            // A client runs at most one script, so a second startScript throws
            // IllegalStateException.
            client.startScript();
            fail();
        } catch (final IllegalStateException e) {
            assertTrue(e.getMessage().startsWith("A script has already been executed"));
        }
    }

    @Test
    public void failedDownloadsThrowIOException() throws Exception {
        final PerfectoHttpClient client = client("Login.xml");
        client.startScript();
        try {
            // A missing attachment surfaces as an IOException naming the requested file.
            client.downloadImage("vitals\\missing_vitals.csv");
            fail();
        } catch (final IOException e) {
            assertTrue(e.getMessage().startsWith("Issue downloading file \"vitals\\missing_vitals.csv\""));
        }
        // An execution ID and report key the cloud does not know make the report download fail.
        final PerfectoScriptResultsContext unknown = new PerfectoScriptResultsContext("PRIVATE:tests/Login.xml",
                "{\"executionId\":\"x\",\"reportKey\":\"x\"}", 0);
        try {
            clientWithContext(unknown, false).downloadReports();
            fail();
        } catch (final IOException e) {
            assertTrue(e.getMessage().startsWith("Issue downloading report file"));
        }

        // An error answer to the HTML download fails it, though the XML download succeeded.
        final File xmlOnly = Files.createTempDirectory("xml-only").toFile();
        // Only report.xml is copied into the temporary folder, so this second cloud has no HTML
        // report to serve.
        Files.copy(new File(SAMPLE, "report.xml").toPath(), new File(xmlOnly, "report.xml").toPath());
        final PerfectoCloudStandIn cloudWithoutHtml = new PerfectoCloudStandIn(xmlOnly, "user", PASSWORD, KEYS);
        try {
            final PerfectoHttpClient withoutHtml = PerfectoHttpClients.newClient(new TestLogger(false),
                    parameters(cloudWithoutHtml.getApiUrl(), PASSWORD, "Login.xml"));
            withoutHtml.startScript();
            withoutHtml.downloadReports();
            fail();
        } catch (final IOException e) {
            assertTrue(e.getMessage().startsWith("Issue downloading report file"));
        } finally {
            // The second cloud and its folder are removed even when the assertions fail.
            cloudWithoutHtml.stop();
            FileUtils.deleteDirectory(xmlOnly);
        }
    }
}
