package com.quavatro.extensions.action.perfecto.utils;

import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;
import com.quavatro.extensions.action.perfecto.NLLogger;
import com.quavatro.extensions.action.perfecto.data.PerfectoScriptResults;
import com.quavatro.rest.dataexchange.model.Context;
import com.quavatro.rest.dataexchange.model.ContextBuilder;
import com.quavatro.rest.dataexchange.model.Entry;
import com.quavatro.rest.dataexchange.model.EntryBuilder;
import com.quavatro.rest.dataexchange.model.Status;
import com.quavatro.rest.dataexchange.model.StatusBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class PerfectoResultsParserImpl implements PerfectoResultsParser {


	/**
	 * Columns which are skipped when parsing vitals data.
	 */
	private static final String[] VITALS_IGNORED_COLUMNS = {"Timestamp", "Formatted Timestamp"};
	private static final Pattern VITALS_UNIT_EXTRACTOR = Pattern.compile("\\((.+)\\)");

	/**
	 * Set by addSummaryEntry and returned by getSummary, so an instance carries state between
	 * calls.
	 */
	private Entry apiDataEntrySummary = null;

	/**
	 * example : title="Virtual User"
	 */
	private static final Pattern PATTERN_EXTRACT_TITLE = Pattern.compile(".*?title=\"([\\w\\s]+)\".*?");

	/**
	 * Group 1 captures the href value. A space must come before href.
	 */
	public static final Pattern PATTERN_LINK_SHUNRA = Pattern.compile("(?i) href=\"(http.+?\\/\\/.+?attachment.+?\\.shunra.+?)\"");
	/**
	 * Unlike the other patterns, this one needs more text after the closing quote.
	 */
	public static final Pattern PATTERN_LINK_VIDEO = Pattern.compile("(?i) href=\"(http.+?//.+?/.+?/video/.+?)\".+");
	public static final Pattern PATTERN_LINK_VITALS = Pattern.compile("(?i) href=\"(http.+?//.+?/.+?attachment.+?vitals.+?)\"");


	/**
	 * FILE_NAME is replaced with the attachment's file name. The attribute name can be any 1 to 7
	 * word characters, such as href or src.
	 */
	private static final String REGEX_FIND_SPECIFIC_FILE = "(?i) \\w{1,7}=\"(http.+?\\/\\/.+?\\/.+?attachment.+?FILE_NAME).+?\"";

	private static final String UNIT_SECONDS = "seconds";
	public static final String NO_VALUE = "(none)";
	private final NLLogger logger;

	private static final int SECONDS_TO_MILLISECONDS = 1000;
	
	public PerfectoResultsParserImpl(NLLogger logger) {
		this.logger = logger;
	}

	@Override
	public Map<String, Context> getDevices(String scriptName, String instanceID, Node xmlRootNode) throws XPathExpressionException, ParserConfigurationException, SAXException, IOException {
		Map<String, Context> apiDataContextList = new HashMap<>();
		List<Node> nodes = XMLUtilities
				.findByExpression("/execution/input/handsets/handset", xmlRootNode);
		for (Node node : nodes) {
			final ContextBuilder contextBuilder = new ContextBuilder();

			final Node handsetID = XMLUtilities.findFirstByExpression("id/text()[1]", node);

			final Node location = XMLUtilities
					.findFirstByExpression("properties/property[name='location']/value/text()[1]", node);
			// A handset without a location, os or model property throws a NullPointerException
			// here.
			contextBuilder.location(location.getNodeValue());

			final Node os = XMLUtilities
					.findFirstByExpression("properties/property[name='os']/value/text()[1]", node);
			contextBuilder.os(os.getNodeValue());

			final Node hardware = XMLUtilities
					.findFirstByExpression("properties/property[name='model']/value/text()[1]", node);
			contextBuilder.hardware(hardware.getNodeValue());

			contextBuilder.instanceId(instanceID);
			contextBuilder.script(scriptName);

			final String handsetIdText = handsetID.getNodeValue();

			// A repeated handset ID replaces the earlier context.
			apiDataContextList.put(handsetIdText, contextBuilder.build());
		}

		//this entry is used to store data that are not associated to a device ie: the execution time.
		final ContextBuilder contextBuilder = new ContextBuilder();
		contextBuilder.script(scriptName);
		contextBuilder.instanceId(instanceID);
		// NO_VALUE is the shared key for data with no device. The action, timer, link and summary
		// results use the same key.
		apiDataContextList.put(NO_VALUE, contextBuilder.build());

		return apiDataContextList;
	}

	@Override
	public Multimap<String, Entry> getActions(String scriptName, Node xmlRootNode, String htmlReportFilePath) throws XPathExpressionException, ParserConfigurationException, SAXException, IOException {
		logger.debug("Parsing actions in file " + htmlReportFilePath);
		final Multimap<String, Entry> actionsList = LinkedListMultimap.create();

		final List<Node> actionNodes = XMLUtilities.findByExpression("//action", xmlRootNode);

		// for each action or timer node
		for (final Node node : actionNodes) {
			// create path string
			final List<String> path = splitPath(createPathForAction(scriptName, node));

			//get the begin timestamp
			final Node timestampNode = XMLUtilities.findFirstByExpression("info/times/flowTimes/start/millis/text()[1]", node);
			// -1 marks an action without a start time.
			final long timestamp = timestampNode==null ? -1 : Long.valueOf(timestampNode.getNodeValue());

			final EntryBuilder entryBuilder = new EntryBuilder(path, timestamp);

			// add status data
			setStatusData(node, entryBuilder);
			// find the devices the action was played on
			final List<String> deviceIDs = findDeviceIDs(node, entryBuilder);

			// The report file must exist. An IOException here aborts the whole parse.
			extractAndSetURL(FileUtils.readFileToString(new File(htmlReportFilePath)), node, entryBuilder);

			final Node userWait = XMLUtilities.findFirstByExpression("output/timers/timer/time[@label='ux']/text()[1]", node);
			String userWaitValue = "(null)";


			entryBuilder.unit(UNIT_SECONDS);
			// One failure stops this action's entries for every device, not just its value. That
			// includes a user wait that is not a number.
			try {
				if (userWait != null) {
					userWaitValue = userWait.getNodeValue();
					entryBuilder.value(Double.valueOf(StringUtils.trimToEmpty(userWaitValue)));
				}
				for (String deviceID : deviceIDs){
					// The same builder is built once per device, so each device gets its own Entry
					// with identical data. Adding to the get() view writes into the multimap.
					actionsList.get(deviceID).add(entryBuilder.build());
				}
			} catch (Exception e) {
				logger.error("Issue converting user wait value to a numeric value. Script " + scriptName + ", path: " + path + ", timestamp: " + timestamp + ", Value: " + userWaitValue);
			}
		}
		addSummaryEntry(actionsList, scriptName, xmlRootNode);
		return actionsList;
	}

	@Override
	public Multimap<String, Entry> getTimers(String scriptName, Node xmlRootNode, String htmlReportFilePath) throws XPathExpressionException, ParserConfigurationException, SAXException, IOException {
		logger.debug("Parsing timers in file " + htmlReportFilePath);
		final Multimap<String, Entry> timersList = LinkedListMultimap.create();

		List<Node> timerNodes = XMLUtilities.findByExpression("/execution/output/timers/timer", xmlRootNode);
		Node nodeEnd = XMLUtilities.findFirstByExpression("/execution/info/times/flowTimes/end/millis/text()", xmlRootNode);
		// for each timer node
		for (final Node node : timerNodes) {

			String id = XMLUtilities.findFirstByExpression("@id", node).getNodeValue();
			String ux = XMLUtilities.findFirstByExpression("time[@label='ux']/text()[1]", node).getNodeValue();
			final List<String> path = new ArrayList<>();
			path.addAll(splitPath(scriptName));
			path.addAll(Arrays.asList("Timers", id));
			// All timers are stamped with the execution end time and stored under NO_VALUE. A
			// missing id, ux or end time throws a NullPointerException out of this method.
			final EntryBuilder entryBuilder = new EntryBuilder(path, Long.valueOf(nodeEnd.getNodeValue()));
			entryBuilder.value(Double.valueOf(ux));
			entryBuilder.unit(UNIT_SECONDS);


			timersList.put(NO_VALUE, entryBuilder.build());
		}
		return timersList;
	}

	@Override
	public Multimap<String, Entry> getURLEntries(String scriptName, PerfectoScriptResults perfectoScriptResults,
			Map<String, Context> devices, Node xmlRootNode) throws XPathExpressionException {
		final Multimap<String, Entry> urlEntries = LinkedListMultimap.create();
		final Node nodeEnd = XMLUtilities.findFirstByExpression("/execution/info/times/flowTimes/end/millis/text()", xmlRootNode);
		addLinkEntries(scriptName, devices, urlEntries, nodeEnd, perfectoScriptResults.getShunraLinks(), "Shunra");
		addLinkEntries(scriptName, devices, urlEntries, nodeEnd, perfectoScriptResults.getVideoLinks(), "Videos");
		addLinkEntries(scriptName, devices, urlEntries, nodeEnd, perfectoScriptResults.getVitalsLinks(), "Vitals");
		return urlEntries;
	}

	private static void addLinkEntries(String scriptName, Map<String, Context> devices,
			final Multimap<String, Entry> urlEntries, final Node nodeEnd, Set<String> links, String linkType) {
		for (String link : links) {

				String deviceID = NO_VALUE;
				for (Map.Entry<String, Context> entry : devices.entrySet()) {
					// The device is matched by substring of the handset ID in the link. The first
					// hit in HashMap order wins, so overlapping IDs make the choice unpredictable.
					// With no hit, the link goes under NO_VALUE.
					if (link.contains(entry.getKey())) {
						deviceID = entry.getKey();
						break;
					}
				}


				final List<String> path = new ArrayList<>();
				path.addAll(splitPath(scriptName));
				path.addAll(Arrays.asList("Links", linkType));
				final EntryBuilder entryBuilder = new EntryBuilder(path, Long.valueOf(nodeEnd.getNodeValue()));
				entryBuilder.url(StringEscapeUtils.unescapeHtml(link));
				urlEntries.put(deviceID, entryBuilder.build());
		}
	}

	/**
	 * Gets the start, end, duration, and pass/fail status from the results and adds as an entry to the api data.
	 *
	 * @param actionsList
	 * 		The map to which the execution time entry will be added.
	 * @param scriptName
	 * 		The name of the script.
	 * @param xmlRootNode
	 * 		The root node for the script's result document.
	 * @throws XPathExpressionException
	 */
	void addSummaryEntry(final Multimap<String, Entry> actionsList, final String scriptName, final Node xmlRootNode) throws XPathExpressionException {
		Node nodeStart = XMLUtilities.findFirstByExpression("/execution/info/times/flowTimes/start/millis/text()", xmlRootNode);
		Node nodeEnd = XMLUtilities.findFirstByExpression("/execution/info/times/flowTimes/end/millis/text()", xmlRootNode);
		Node nodeDescription = XMLUtilities.findFirstByExpression("/execution/output/status/description/text()", xmlRootNode);
		Node nodeSuccess = XMLUtilities.findFirstByExpression("/execution/output/status/success/text()", xmlRootNode);
		Node status = XMLUtilities.findFirstByExpression("/execution/output/status/code/text()", xmlRootNode);

		try {
			double endTime = Double.valueOf(nodeEnd.getNodeValue());
			double startTime = Double.valueOf(nodeStart.getNodeValue());
			// Millisecond timestamps become seconds. For example, start 1000 and end 4500 give
			// 3.5.
			double totalDuration = (endTime - startTime) / SECONDS_TO_MILLISECONDS;
			final EntryBuilder entryBuilder = new EntryBuilder(splitPath(scriptName), Long.valueOf(nodeEnd.getNodeValue()));
			entryBuilder.value(totalDuration);
			entryBuilder.unit(UNIT_SECONDS);
			final StatusBuilder statusBuilder = new StatusBuilder();
			// Boolean.valueOf is true only for "true" in any case. Any other text or an empty
			// value counts as FAIL.
			if (Boolean.valueOf(nodeSuccess.getNodeValue())) {
				statusBuilder.state(Status.State.PASS);
			} else {
				statusBuilder.state(Status.State.FAIL);
			}
			statusBuilder.code(status == null ? NO_VALUE : status.getNodeValue());
			statusBuilder.message(nodeDescription.getNodeValue());
            entryBuilder.status(statusBuilder.build());
			Entry entry = entryBuilder.build();
			actionsList.put(NO_VALUE,entry);
			// The field keeps the last summary that built successfully. A later failure leaves the
			// previous value in place, and it is null before the first success.
			apiDataEntrySummary= entry;

		} catch (Exception e) {
			logger.error("Error computing execution time or getting pass/fail status. Script " + scriptName + ", nodeStart/end values: " + (nodeStart == null ? null : nodeStart.getNodeValue()) + " / " + (nodeEnd == null ? null : nodeEnd.getNodeValue()));
		}
	}

	/**
	 * Gets the device IDs from a given node.
	 *
	 * @param node
	 * 		a node which may contain data to indicate which device the script was played on.
	 * @param entryBuilder
	 * 		The entry builder which will be finalized and added to the api data.
	 * @return The device IDs found, or a list holding only NO_VALUE when none is found.
	 * @throws XPathExpressionException
	 */
	List<String> findDeviceIDs(final Node node, final EntryBuilder entryBuilder) throws XPathExpressionException {
		final List<Node> deviceIDNodes = XMLUtilities.findByExpression("parameters/parameter[@type='handset']/value/text()[1]", node);
		List<String> deviceIDs = new ArrayList<>();
		for (final Node deviceIDNode : deviceIDNodes) {
			String deviceID = deviceIDNode == null ? NO_VALUE : deviceIDNode.getNodeValue();
			deviceIDs.add(deviceID);
		}
		// Callers always get at least one key, so actions without a handset parameter still
		// produce an entry.
		if (deviceIDs.isEmpty()){
			deviceIDs.add(NO_VALUE);
		}
		return deviceIDs;
	}

	/**
	 * Gets the status data from a given node.
	 *
	 * @param node
	 * 		a node which may contain data to update the status data for the entry builder.
	 * @param entryBuilder
	 * 		The entry builder which will be updated to contain the status.
	 * @throws XPathExpressionException
	 */
	void setStatusData(Node node, EntryBuilder entryBuilder) throws XPathExpressionException {
		final Node status = XMLUtilities.findFirstByExpression("output/status/code/text()[1]", node);
		final String code = status == null ? NO_VALUE : status.getNodeValue();
		final Node description = XMLUtilities.findFirstByExpression("output/status/description/text()[1]", node);
		// A description that is present but blank becomes an empty message, not NO_VALUE.
		final String message = description == null ? NO_VALUE : StringUtils.trimToEmpty(description.getNodeValue());
		final StatusBuilder statusBuilder = new StatusBuilder();
		statusBuilder.code(code).message(message);
		final Node nodeSuccess = XMLUtilities.findFirstByExpression("output/status/success/text()", node);
		// Every action must have a success element. Without one, a NullPointerException leaves
		// getActions, because this call is outside its try block.
		final boolean successFlag = Boolean.valueOf(nodeSuccess.getNodeValue());
		if (successFlag) {
			statusBuilder.state(Status.State.PASS);
		} else {
			statusBuilder.state(Status.State.FAIL);
		}
		entryBuilder.status(statusBuilder.build());
	}

	/**
	 * Generates the entry path for an action.
	 *
	 * @param scriptName
	 * 		The script name.
	 * @param node
	 * 		A node which may contain data for the path.
	 * @return A string representing the path.
	 * @throws XPathExpressionException
	 */
	String createPathForAction(final String scriptName, final Node node) throws XPathExpressionException {

		final Node infoNameDisplayName = XMLUtilities.findFirstByExpression("info/name/@displayName", node);
		final String path;
		// Display names that start with "timer" in any case take their last path part from the
		// first parameter value.
		if (infoNameDisplayName.getNodeValue() != null && infoNameDisplayName.getNodeValue().toLowerCase().startsWith("timer")) {
			final Node timerID = XMLUtilities.findFirstByExpression("parameters/parameter/value/text()[1]", node);
			path = scriptName + "/Actions/" + infoNameDisplayName.getNodeValue() + "/" + timerID.getNodeValue();
		} else {
			String detailedPath = infoNameDisplayName.getNodeValue();
			String elementIdentifier = extractElementIdentifier(node);
			if (elementIdentifier.trim().length() > 0) {
				// An identifier made only of word characters, whitespace or '|' is used as is.
				// Anything else contributes only its title attribute, if present, and nothing when
				// absent.
				if (elementIdentifier.matches("[\\w|\\s]+")) {
					detailedPath += "/" + elementIdentifier.trim();
				} else {
					Matcher matcher = PATTERN_EXTRACT_TITLE.matcher(elementIdentifier);
					if (matcher.find()) {
						detailedPath += "/" + matcher.group(1);
					}
				}
			}

			path = scriptName + "/Actions/" + detailedPath;
		}
		return path;
	}

	private String extractElementIdentifier(Node node) throws XPathExpressionException {
		String elementIdentifier = "";
		List<Node> parameters = XMLUtilities.findByExpression("parameters", node);
		for (Node paramNodeParent : parameters) {
			for (Node paramNode : XMLUtilities.toList(paramNodeParent.getChildNodes())) {
				Node displayNameNode = XMLUtilities.findFirstByExpression("name/@displayName", paramNode);
				if (displayNameNode != null && displayNameNode.getNodeValue() != null
						&& StringUtils.trimToEmpty(displayNameNode.getNodeValue()).toLowerCase().contains("identifier")) {
					Node displayNameValueNode = XMLUtilities.findFirstByExpression("value", paramNode);
					if (displayNameValueNode != null && displayNameValueNode.getTextContent() != null) {
						// When several identifier parameters exist, the last one wins.
						elementIdentifier = displayNameValueNode.getTextContent();
					}
				}
			}
		}
		return elementIdentifier;
	}


	/**
	 * Extracts the link where the file associated with the node's attachment text is found on Perfecto. A link containing "_act" is preferred over the others.
	 * <p>It is set on the entry builder.</p>
	 *
	 * @param htmlReportContent
	 * 		The content of the report html file.
	 * @param node
	 * 		A node beneath which may contain data related to the data item's attachment URL.
	 * @param entryBuilder
	 * 		The entry builder to which the URL must be added.
	 * @throws XPathExpressionException
	 */
	private void extractAndSetURL(String htmlReportContent, Node node, final EntryBuilder entryBuilder) throws XPathExpressionException {
		List<Node> urlNodes = XMLUtilities.findByExpression("info/dataItems/dataItem/attachment/text()[1]", node);

		List<String> urlsFound = new LinkedList<>();
		String actURL = null;
		for (Node urlNode : urlNodes) {
			if (urlNode != null && urlNode.getNodeValue() != null) {
				String relativeUrl = urlNode.getNodeValue();
				// Backslashes become forward slashes so that Paths.get finds the file name on any
				// platform, for example "a\b\x.png" gives "x.png".
				String slashedUrl = relativeUrl.replaceAll("\\\\", "/");
				String filenameOnly = Paths.get(slashedUrl).getFileName().toString();

				// The attachment's file name is quoted into the pattern as literal text. Only the
				// name after the last separator is used, so two attachments with the same name in
				// different folders can match each other's links.
				Pattern pattern = Pattern.compile(REGEX_FIND_SPECIFIC_FILE.replace("FILE_NAME", Pattern.quote(filenameOnly)));
				List<String> links = applyRegex(htmlReportContent, pattern);
				// A link is kept only when exactly one match is found. Zero or several matches
				// drop that attachment without a message.
				if (links.size() == 1) {
					urlsFound.add(links.get(0));
					// When several accepted links contain "_act", the last one wins. Otherwise the
					// first accepted link is used.
					if (links.get(0).contains("_act")) {
						actURL = links.get(0);
					}
				}
			}
		}
		if (actURL!=null) {
			entryBuilder.url(StringEscapeUtils.unescapeHtml(actURL));
		} else if (urlsFound.size() > 0) {
			entryBuilder.url(StringEscapeUtils.unescapeHtml(urlsFound.get(0)));
		}
	}

	@Override
	public Collection<String> extractVitalsLinks(String reportDataHTML) {
		return applyRegex(reportDataHTML, PATTERN_LINK_VITALS);
	}

	List<String> applyRegex(String anyText, final Pattern pattern) {
		List<String> links = new LinkedList<>();
		final Matcher matcher = pattern.matcher(anyText);
		while (matcher.find()) {
			links.add(matcher.group(1));
		}
		return links;
	}

	@Override
	public Collection<String> extractShunraLinks(String reportDataHTML) {
		return applyRegex(reportDataHTML, PATTERN_LINK_SHUNRA);
	}

	@Override
	public Collection<String> extractVideoLinks(String reportDataHTML) {
		return applyRegex(reportDataHTML, PATTERN_LINK_VIDEO);
	}

	@Override
	public Entry getSummary() {
		return apiDataEntrySummary;
	}

	
	/**
	 * Splits a path on slashes.
	 * @param pathString some sort of path on which we will apply a split
	 * @return A list of parts of the path split on slashes.
	 */
	public static List<String> splitPath(String pathString) {
		// Arrays.asList returns a fixed-size list, so callers that append must copy it first. For
		// example, "s/Actions/x" gives [s, Actions, x]. A leading slash yields an empty first
		// part, and trailing empty parts are dropped.
		return Arrays.asList(pathString.split("/"));
	}
	
	@Override
	public Multimap<String,Entry> parseVitalsFile(final String scriptName, final String deviceID, final String vitalsFileContentFull){
		final Multimap<String,Entry> vitalsEntries = LinkedListMultimap.create();
		// Rows are split on "\n" only. A trailing "\r" is removed by the trims applied to names
		// and values.
		final String[] vitalsFileContentLines = vitalsFileContentFull.split("\n");
		// The first line is the header. Content without a newline produces no entries.
		final String[] columnNames = vitalsFileContentLines[0].split(",");
		
		for (int i=1; i<vitalsFileContentLines.length; i++){
			final String[] currentValues = vitalsFileContentLines[i].split(",");
			vitalsEntries.get(deviceID).addAll(vitalsDataToEntry(scriptName, columnNames, currentValues));
		}		
		
		return vitalsEntries;
	}

	
	/**
	 * Parse the data of a vitals entry to get numeric values.
	 * <p>We skip some columns which contain string data.</p>
	 * @param scriptName The name of the script which was being played when these vitals data were generated.
	 * @param columnNames All of the names of the columns for the vitals.
	 * @param currentValues The values we need to parse.
	 * @return A list of entries made from the vitals data.
	 */
	private List<Entry> vitalsDataToEntry(String scriptName, String[] columnNames, String[] currentValues) {
		final List<Entry> entries = new LinkedList<>();
		
		// When no column is named "timestamp", ignoring case but without trimming, column 0
		// supplies the timestamp.
		int timestampColumn = 0;
		for (int col = 0; col < columnNames.length; col++) {
			String columnName = columnNames[col];
			if ("timestamp".equalsIgnoreCase(columnName)){
				timestampColumn = col;
				break;
			}
		}
		
		
		for (int col=0; col<columnNames.length; col++){
			String columnName = StringUtils.trimToEmpty(columnNames[col]);
			boolean skip = false;
			// The timestamp columns are not emitted as values.
			for (final String skipColumnName : VITALS_IGNORED_COLUMNS) {
				if (skipColumnName.equalsIgnoreCase(columnName)){
					skip = true;
					break;
				}
			}

			if (!skip){
				try{
					final long timestamp = Long.valueOf(currentValues[timestampColumn]);
					final List<String> pathSplit = splitPath(scriptName+"/Vitals/" + columnName);
					final EntryBuilder entryBuilder = new EntryBuilder(pathSplit, timestamp);
					// The unit is the text inside parentheses, for example "Memory (MB)" gives
					// "MB". The path keeps the full column name.
					final Matcher unitMatcher = VITALS_UNIT_EXTRACTOR.matcher(columnName);
					if (unitMatcher.find()){
                        entryBuilder.unit(unitMatcher.group(1));
                    }
					entryBuilder.value(Double.valueOf(StringUtils.trimToEmpty(currentValues[col])));
					// Rows with a negative timestamp are dropped.
					if (timestamp > -1) {
                        entries.add(entryBuilder.build());
                    }
				} catch (Exception e){
					logger.debug("There was an issue turning a Vitals value into a numeric value. Column " + columnName + ", column index: " + col + ", value: " +ArrayUtils.get(currentValues, col));
				}
			}				
		}
		
		return entries;
	}

	@Override
	public List<String> getVitalsDownloadLinks(String xmlReportDataPath) throws XPathExpressionException, ParserConfigurationException, SAXException, IOException{
		// Unlike the other parsers, this one reads the XML file itself.
		final List<Node> nodes = XMLUtilities.findByExpression("/execution/input/handsets/handset/monitorings/monitoring/dataItems/dataItem/attachment/text()[1]", XMLUtilities.readXmlFile(xmlReportDataPath));
		List<String> vitalsDownloadLinks = new ArrayList<>();
		// for each attachment node
		for (final Node attachmentNode : nodes) {
			final String vitalsFileLink = attachmentNode.getNodeValue();
			vitalsDownloadLinks.add(vitalsFileLink);
		}
		return vitalsDownloadLinks;
	}
}
