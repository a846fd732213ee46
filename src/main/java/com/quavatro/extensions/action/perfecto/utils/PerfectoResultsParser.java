/*
 * Defines the steps that turn downloaded reports into entries keyed by device ID. Devices come
 * from the XML root; actions and timers come from the XML root plus the HTML report path. URL
 * entries also take the device map and the results, and vitals come from each downloaded vitals
 * file. The three extract methods scan the HTML report text for links. In the example, the device
 * map's keys tie vitals links and every entry back to a device context.
 */
package com.quavatro.extensions.action.perfecto.utils;

import com.google.common.collect.Multimap;
import com.quavatro.extensions.action.perfecto.data.PerfectoScriptResults;
import com.quavatro.rest.dataexchange.model.Context;
import com.quavatro.rest.dataexchange.model.Entry;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Turns the reports of a Perfecto script into data-exchange entries, keyed by device ID.
 */
public interface PerfectoResultsParser {

    /**
     * Returns contexts keyed by device ID; the caller supplies instanceID, which is instance-1 in
     * the example.
     */
    Map<String, Context> getDevices(String scriptName, String instanceID, Node xmlRootNode) throws XPathExpressionException, ParserConfigurationException, SAXException, IOException;

    Multimap<String, Entry> getActions(String scriptName, Node xmlRootNode, String htmlReportFilePath) throws XPathExpressionException, ParserConfigurationException, SAXException, IOException;

    Multimap<String, Entry> getTimers(String scriptName, Node xmlRootNode, String htmlReportFilePath) throws XPathExpressionException, ParserConfigurationException, SAXException, IOException;

    Multimap<String, Entry> getURLEntries(String scriptName, PerfectoScriptResults perfectoScriptResults, Map<String, Context> devices, Node xmlRootNode) throws XPathExpressionException;

    /**
     * Each takes the HTML report's text, not its path, so the caller reads the file once and
     * passes the same string to all three.
     */
    Collection<String> extractVitalsLinks(String reportDataHTML);

    Collection<String> extractShunraLinks(String reportDataHTML);

    Collection<String> extractVideoLinks(String reportDataHTML);

    /**
     * @return The summary entry of the last parsed actions, or null.
     */
    Entry getSummary();

    /**
     * Takes the vitals file content as text, so the caller must download it first.
     */
    Multimap<String, Entry> parseVitalsFile(String scriptName, String deviceID, String vitalsFileContentFull);

    /**
     * Unlike the other XML methods, this one takes the XML report's file path rather than a parsed
     * root.
     */
    List<String> getVitalsDownloadLinks(String xmlReportDataPath) throws XPathExpressionException, ParserConfigurationException, SAXException, IOException;
}
