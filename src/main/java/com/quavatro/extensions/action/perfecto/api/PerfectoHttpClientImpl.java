package com.quavatro.extensions.action.perfecto.api;

import com.google.common.base.Preconditions;
import com.google.gson.JsonParseException;
import com.jayway.jsonpath.JsonPath;
import com.quavatro.extensions.action.perfecto.NLLogger;
import com.quavatro.extensions.action.perfecto.data.PerfectoCommandLineArguments;
import com.quavatro.extensions.action.perfecto.data.PerfectoScriptResults;
import com.quavatro.extensions.action.perfecto.data.PerfectoScriptResultsContext;
import com.quavatro.extensions.action.perfecto.data.UnexpectedException;
import com.quavatro.extensions.action.perfecto.data.UnloggedException;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * This class is used to handle the Perfecto HTTP calls.
 * This allows this Action to retrieve the Perfecto cloud results.
 */
public class PerfectoHttpClientImpl implements PerfectoHttpClient {
    protected final PerfectoConnectionParameters perfectoConnectionParameters;
    private final HttpClientWrapper httpClientWrapper;
    protected PerfectoScriptResultsContext perfectoScriptResultsContext;
    protected final List<String> createdTempFiles = new LinkedList<>();
    private final NLLogger logger;
    protected static final String ERROR_MSG_NO_SCRIPT_EXECUTED = "No script has been executed with this instance. Please execute a script before monitoring its status.";
    private static final String ERROR_MSG_SCRIPT_ALREADY_EXECUTED = "A script has already been executed with this instance. Create a new instance to execute a new script.";
    protected static final String JSON_RESPONSE_FORMAT="&responseFormat=json";
    
    // Is initialized to false and becomes true once abortScript has been called.
    private volatile boolean cancelled = false;
    
    // This lock is used to cancel the waiting for the script to be started if a cancel was called.
    private final Lock cancelLock = new ReentrantLock();
    
    // Maximum time to wait for the cancel lock, in seconds.
    private static final int LOCK_MAX_TIME = 5;
    
    /**
     * Creates a new instance of PerfectoHttpClient.
     *
     * @param logger                        Used for logging
     * @param perfectoConnectionParameters  Parameters from the input to interact with the Perfecto cloud.
     */
    public PerfectoHttpClientImpl(final NLLogger logger, final PerfectoConnectionParameters perfectoConnectionParameters) {
        this.logger = logger;
        this.perfectoConnectionParameters = perfectoConnectionParameters;
        try {
            this.httpClientWrapper = new HttpClientWrapper(logger, perfectoConnectionParameters);
        } catch (final KeyManagementException | NoSuchAlgorithmException e) {
            throw new UnexpectedException(e);
        }
    }
    
    /**
     * Creates a new instance of PerfectoHttpClient which has already executed a script.
     *
     * @param logger                        Used for logging
     * @param perfectoConnectionParameters  Parameters from the input to interact with the Perfecto cloud.
     * @param context                       Object containing results of an already executed script.
     */
    public PerfectoHttpClientImpl(final NLLogger logger, final PerfectoConnectionParameters perfectoConnectionParameters, final PerfectoScriptResultsContext context) {
        this.logger = logger;
        this.perfectoConnectionParameters = perfectoConnectionParameters;
        try {
            this.httpClientWrapper = new HttpClientWrapper(logger, perfectoConnectionParameters);
        } catch (final KeyManagementException | NoSuchAlgorithmException e) {
            throw new UnexpectedException(e);
        }
        this.perfectoScriptResultsContext = context;
    }
    
    // --------------------------------------------------------
    // ----------------- PerfectoHttpClient API ---------------
    // --------------------------------------------------------
    @Override
    public PerfectoScriptResultsContext startScript() throws IOException, UnloggedException {
        // Each instance runs at most one script; a client built with an existing context can only
        // poll, download and abort.
        Preconditions.checkState(perfectoScriptResultsContext == null, ERROR_MSG_SCRIPT_ALREADY_EXECUTED);
        // Build the query to start the script.
        final List<String> scriptsFound = listScripts(perfectoConnectionParameters);
        // Throws UnloggedException before any execute request is sent if no repository key matches
        // the user's script name.
        final String remoteScriptKey = PerfectoHttpClientImplUtils.getRemoteScriptKey(scriptsFound, perfectoConnectionParameters.getScriptNameFromUser());
        final StringBuilder url = new StringBuilder(perfectoConnectionParameters.getPerfectoAPIURL());
        url.append("executions/?operation=execute");
        url.append(JSON_RESPONSE_FORMAT);
        // The script key and each additional parameter value are URL-encoded, but the parameter
        // names are appended exactly as given.
        url.append("&scriptKey=").append(URLEncoder.encode(remoteScriptKey, "UTF-8"));
        for(final Map.Entry<String, String> entry : perfectoConnectionParameters.getAdditionalParameters().entrySet()){
             url.append("&").append(entry.getKey()).append("=").append(URLEncoder.encode(entry.getValue(), "UTF-8"));
         }
        PerfectoHttpClientImplUtils.appendIdentificationArguments(perfectoConnectionParameters, url);
        final String responseContent;
        final long actualScriptStartTime;
        // Tracks whether tryLock succeeded, so the finally block only unlocks a lock this thread
        // actually holds.
        boolean locked = false;
        
        try{
            // A try lock is used here in order to avoid the case where the thread is deadlocked if cancel is called before this block. 
            locked = cancelLock.tryLock(LOCK_MAX_TIME, TimeUnit.SECONDS);
            // If the lock is not obtained within LOCK_MAX_TIME seconds, this is treated as a
            // cancellation and the script is never started.
            if(locked){
                // If the script was cancelled right before this code block, then we do not execute it. 
                if(!cancelled){
                    // The start time is taken just before the execute request, so it includes the
                    // request's own round trip.
                    actualScriptStartTime = System.currentTimeMillis();
                    responseContent = httpClientWrapper.getURLContent(url.toString(), perfectoConnectionParameters);
                }else{
                    throw new UnloggedException("Script cancelled before being executed.");
                }
            }else{
                throw new UnloggedException("Script cancelled before starting. Cancelling waiting for the abort reponse.");
            }
        } catch (InterruptedException e) {
            throw new UnloggedException(e);
        }finally{
            if(locked){
                cancelLock.unlock();
            }
        }
        
        try {
            // The execute response is checked for an errorMessage only after the lock is released,
            // so a slow error path never holds up abortScript.
            PerfectoHttpClientImplUtils.throwErrorMessageAsException(responseContent);
        } catch (final IOException ioe) {
            this.logger.debug("Issue after reply from Perfecto: " + responseContent);
            throw ioe;
        }
        // Setting the context here is what lets abortScript address this execution; before this
        // point abortScript returns without sending a request.
        perfectoScriptResultsContext = new PerfectoScriptResultsContext(remoteScriptKey, responseContent, actualScriptStartTime);
        // An abortScript call made while the execute request was in flight found no context, so
        // the abort request is sent now.
        if(cancelled){
            abortScript();
        }
        waitForScriptEnd();
        return perfectoScriptResultsContext;
    }
    
    /**
     * Blocks the caller until Perfecto reports "completed" (case-insensitive) or the thread is
     * interrupted. There is no overall timeout.
     */
    void waitForScriptEnd() throws IOException {
        Preconditions.checkNotNull(perfectoScriptResultsContext, ERROR_MSG_NO_SCRIPT_EXECUTED);
        // Keep pinging Perfecto until the status returned is "completed"
        while (!"completed".equalsIgnoreCase(queryPerfectoForScriptStatus(perfectoScriptResultsContext))) {
            try {
                // The polling delay is given in seconds. For example, a delay of 3 becomes a sleep
                // of 3000 ms.
                Thread.sleep(TimeUnit.MILLISECONDS.convert(perfectoConnectionParameters.getPollingDelay(), TimeUnit.SECONDS));
            } catch (final InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Interrupted while waiting for the end of the script.");
            }
        }
    }
    
    @Override
    public String downloadImage(String filename) throws IOException {
        // Requires a started or supplied context, because the report key comes from it.
        Preconditions.checkNotNull(perfectoScriptResultsContext, ERROR_MSG_NO_SCRIPT_EXECUTED);
        final StringBuilder url = new StringBuilder(perfectoConnectionParameters.getPerfectoAPIURL());
        url.append("reports/").append(perfectoScriptResultsContext.getReportKey());
        url.append("?operation=image");
        PerfectoHttpClientImplUtils.appendIdentificationArguments(perfectoConnectionParameters, url);
        url.append("&attachment=").append(URLEncoder.encode(filename,"UTF-8"));
        final String responseContent = httpClientWrapper.getURLContent(url.toString(), perfectoConnectionParameters);
        // Catch any errors in the Json response content
        boolean downloadSuccessful = false;
        // A response counts as successful only if it has no errorMessage and contains "timestamp"
        // or "cpu" (case-insensitive). Anything else is thrown as an IOException that includes the
        // full response.
        try {
            // An error response contains an error message; JsonPath.read throws an exception if there is none.
            JsonPath.read(responseContent, "$.errorMessage");
        } catch (final Exception e) {
            // If no error message was found in the response then check to make sure the
            // response contains the text "timestamp" or "cpu", which should be contained in a successful response,
            // otherwise throw "Issue downloading" exception.
            if(responseContent.toLowerCase().contains("timestamp") || responseContent.toLowerCase().contains("cpu")) {
                downloadSuccessful = true;
            }
        }
        if (!downloadSuccessful) {
            throw new IOException(new StringBuilder("Issue downloading file \"").append(filename).append("\": ").append(responseContent).toString());
        }
        return responseContent;
    }
    
    @Override
    public PerfectoScriptResults downloadReports() throws IOException {
        // Downloads the report twice, once as XML and once as HTML, and both downloads must
        // succeed.
        Preconditions.checkNotNull(perfectoScriptResultsContext, ERROR_MSG_NO_SCRIPT_EXECUTED);
        final StringBuilder url = new StringBuilder(perfectoConnectionParameters.getPerfectoAPIURL());
        url.append("reports/").append(perfectoScriptResultsContext.getReportKey());
        url.append("?operation=download");
        PerfectoHttpClientImplUtils.appendIdentificationArguments(perfectoConnectionParameters, url);
        url.append(JSON_RESPONSE_FORMAT);

        // Each format gets its own copy of the shared base URL, so the two format parameters never
        // end up appended together.
        final StringBuilder urlFormatXML = new StringBuilder(url).append("&format=xml");
        final StringBuilder urlFormatHTML = new StringBuilder(url).append("&format=html");

        final String responseContentXML = httpClientWrapper.getURLContent(urlFormatXML.toString(), perfectoConnectionParameters);
        final String responseContentHTML = httpClientWrapper.getURLContent(urlFormatHTML.toString(), perfectoConnectionParameters);

        // Catch any errors in the Json response content
        boolean downloadSuccessful = false;
        // If either response contains an errorMessage, the download is treated as failed.
        // Otherwise it succeeds only if both bodies are non-empty.
        try{
            // An error response contains an error message; JsonPath.read throws an exception if there is none.
            JsonPath.read(responseContentXML, "$.errorMessage");
        } catch (final Exception e) {
            try{
                JsonPath.read(responseContentHTML, "$.errorMessage");
            } catch (final Exception e2) {
                // If we receive non-empty content for both report files we can assume a success and skip any exception throwing
                if((responseContentXML.length() > 0) && (responseContentHTML.length() > 0)){
                    downloadSuccessful = true;
                }
            }
        }

        if(!downloadSuccessful){
            // The error message includes only the XML response, even when the HTML response was
            // the one that failed.
            throw new IOException(new StringBuilder("Issue downloading report file for script \"").append(perfectoScriptResultsContext.getRemoteScriptKey()).append("\": ").append(responseContentXML).toString());
        }

        return createPerfectoScriptResults(responseContentXML, responseContentHTML);
    }

    /**
     * Writes both reports to temporary files and records their paths so cleanup can delete them
     * later.
     */
    public PerfectoScriptResults createPerfectoScriptResults(String responseContentXML, String responseContentHTML) throws IOException {
        // Write XML contents to temporary XML file.
        final String reportContentTempFilenameXML = perfectoScriptResultsContext.getReportKey().replaceAll("[^a-zA-Z0-9.-]", "_");
        // createTempFile adds a unique part to the name, so repeated downloads never overwrite
        // each other.
        final File perfectoScriptResultsFileXML = File.createTempFile(reportContentTempFilenameXML + "_", ".xml");
        FileUtils.write(perfectoScriptResultsFileXML, responseContentXML);
        this.createdTempFiles.add(perfectoScriptResultsFileXML.getAbsolutePath());

        // Write HTML contents to temporary HTML file.
        final String reportContentTempFilenameHTML = perfectoScriptResultsContext.getReportKey().replaceAll("[^a-zA-Z0-9.-]", "_");
        // getBaseName removes any trailing extension from the key, for example "rep.xml" becomes
        // "rep". The XML file name keeps it.
        final File perfectoScriptResultsFileHTML = File.createTempFile(FilenameUtils.getBaseName(reportContentTempFilenameHTML)  + "_", ".html");
        FileUtils.write(perfectoScriptResultsFileHTML, responseContentHTML);
        this.createdTempFiles.add(perfectoScriptResultsFileHTML.getAbsolutePath());

        final PerfectoScriptResults perfectoScriptResults = new PerfectoScriptResults();
        perfectoScriptResults.setReportDataXMLPath(perfectoScriptResultsFileXML.getAbsolutePath());
        perfectoScriptResults.setReportDataHTMLPath(perfectoScriptResultsFileHTML.getAbsolutePath());
        return perfectoScriptResults;
    }
    
    /**
     * Returns the raw status string for one poll. Any error, either an errorMessage or a missing
     * field, is rethrown as a JsonParseException, and the full response goes to the debug log.
     */
    private String queryPerfectoForScriptStatus(final PerfectoScriptResultsContext perfectoScriptResultsContext) throws IOException {
        // Ex: <API URL>executions/<executionId>?operation=status&responseFormat=json&user=<username>&password=<password>
        final StringBuilder url = new StringBuilder(perfectoConnectionParameters.getPerfectoAPIURL());
        url.append("executions/").append(perfectoScriptResultsContext.getExecutionId());
        url.append("?operation=status");
        url.append(JSON_RESPONSE_FORMAT);
        PerfectoHttpClientImplUtils.appendIdentificationArguments(perfectoConnectionParameters, url);
        final String responseContent = httpClientWrapper.getURLContent(url.toString(), perfectoConnectionParameters);
        try {
            // Check if the response contains an error message and
            // throw an exception with the error message if found.
            PerfectoHttpClientImplUtils.throwErrorMessageAsException(responseContent);
            final String status = JsonPath.read(responseContent, "status");
            // This read expects progressPercentage to be a JSON string. Any other type fails the
            // cast and lands in the catch block below.
            final String progressPercentage = JsonPath.read(responseContent, "progressPercentage");
            this.logger.debug(new StringBuilder("Execution ID: ").append(perfectoScriptResultsContext.getExecutionId())
                    .append(", ProgressPercentage: ").append(status).append(" / ").append(progressPercentage).append("%").toString());
            return status;
        } catch (final Exception e) {
            this.logger.debug(new StringBuilder("Issue getting status of script \"")
                        .append(perfectoScriptResultsContext.getRemoteScriptKey())
                        .append(". ")
                        .append("Response content: ")
                        .append(responseContent)
                        .toString());
            throw new JsonParseException(new StringBuilder("Issue getting status of script \"")
                                         .append(perfectoScriptResultsContext.getRemoteScriptKey())
                                         .append("\": ")
                                         .append(e.getMessage()).toString(),
                                         e);
        }
    }
    
    
    @Override
    public void abortScript() throws IOException {
        // Signals that the script was cancelled.
        cancelled = true;
        // If no script was started yet then there is nothing to cancel here; a startScript whose
        // execute request is in flight sends the abort once the execution is known.
        if(perfectoScriptResultsContext == null){
            return;
        }
        // Abort the executing script.
        final StringBuilder url = new StringBuilder(perfectoConnectionParameters.getPerfectoAPIURL());
        url.append("executions/");
        url.append(perfectoScriptResultsContext.getExecutionId());
        url.append("?operation=abort");
        url.append(JSON_RESPONSE_FORMAT);
        PerfectoHttpClientImplUtils.appendIdentificationArguments(perfectoConnectionParameters, url);
        boolean locked = false;
        try{
            // Wait a limited time for a starting script, then send the abort request.
            locked = cancelLock.tryLock(LOCK_MAX_TIME, TimeUnit.SECONDS);
            httpClientWrapper.getURLContent(url.toString(), perfectoConnectionParameters);
        }catch(final InterruptedException e){
            // Interrupted while waiting: no abort request is sent.
        }finally{
            if(locked){
                cancelLock.unlock();
            }
        }
    }
    
    @Override
    public void cleanup(boolean exceptionCaught) {
        // When debug logging is on, the temporary files are always kept for inspection, and only
        // their paths are logged.
        if (this.logger.isDebugEnabled()) {
            this.logger.debug("Perfecto temp files not deleted in debug mode: " + this.createdTempFiles);
        } else {
            // After a caught exception the files are also kept, so the reports remain available
            // for diagnosis.
            if (!exceptionCaught) {
                for (final String tempFilePath : this.createdTempFiles) {
                    try {
                        Files.deleteIfExists(Paths.get(tempFilePath));
                    } catch (final IOException e) {
                        this.logger.error("Error deleting temporary file " + tempFilePath + ", " + e.getMessage());
                    }
                }
            } else {
                this.logger.error("Perfecto temp files not deleted due to caught exception: " + this.createdTempFiles);
            }
        }
        // The HTTP wrapper is released in every branch, whether or not the files were deleted.
        this.httpClientWrapper.cleanup();
    }
    
    // * * * * * * * * * * * * * * * * * * * * *
    // * * *       PRIVATE METHODS      * * * *
    // * * * * * * * * * * * * * * * * * * * * *
    @SuppressWarnings("unchecked")
    private List<String> listScripts(final PerfectoConnectionParameters perfectoConnectionParameters) throws IOException {
        // Ex: <API URL>repositories/scripts?operation=list
        // &responseFormat=json&user=<username>&password=<password>
        final StringBuilder url = new StringBuilder(perfectoConnectionParameters.getPerfectoAPIURL());
        url.append("repositories/scripts?operation=list");
        url.append(JSON_RESPONSE_FORMAT);
        PerfectoHttpClientImplUtils.appendIdentificationArguments(perfectoConnectionParameters, url);
        final String urlContent = httpClientWrapper.getURLContent(url.toString(), perfectoConnectionParameters);
        try {
            // Check if the response contains an error message and
            // throw an exception with the error message if found.
            PerfectoHttpClientImplUtils.throwErrorMessageAsException(urlContent);
        } catch (final Exception e) {
            throw new IOException(new StringBuilder("Issue verifying script name: ").append(e.getMessage()).toString(), e);
        }
        try {
            // JsonPath returns the items array as an untyped list, so this is an unchecked cast.
            return JsonPath.read(urlContent, "items[*]");
        } catch (final IllegalArgumentException e) {
            final StringBuilder debugMessage = new StringBuilder();
            // This specific message occurs when the response is not JSON. The hint to check the
            // API URL and proxy is added only in that case.
            if("Invalid container object".equalsIgnoreCase(e.getMessage())){
                debugMessage.append("\n\n* * * Please verify the \"")
                        .append(PerfectoCommandLineArguments.PerfectoOptions.PerfectoAPIURL.getName())
                        .append("\" argument.\n")
                        .append("* * * Please verify that the proxy is functioning properly if one is being used. \n\n");
            }
            // String.valueOf is used because the exception message may be null.
            debugMessage.append(String.valueOf(e.getMessage()))
                    .append(": Response content: ")
                    .append(urlContent);
            throw new IllegalArgumentException(debugMessage.toString(), e);
        }
    }
}
