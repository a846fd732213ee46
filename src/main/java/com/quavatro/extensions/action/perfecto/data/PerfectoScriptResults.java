/*
 * Holds the two report file paths, which are set after download, and three link sets that the
 * caller fills from the HTML report. The sets are created once and returned directly, so callers
 * add to them in place. LinkedHashSet drops duplicate links and keeps first-seen order.
 */
package com.quavatro.extensions.action.perfecto.data;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The downloaded report files of a script and the links found in its HTML report.
 */
public class PerfectoScriptResults {
    /**
     * Both paths stay null until their setters are called.
     */
    private String reportDataXMLPath;
    private String reportDataHTMLPath;
    private final Set<String> shunraLinks = new LinkedHashSet<>();
    private final Set<String> videoLinks = new LinkedHashSet<>();
    private final Set<String> vitalsLinks = new LinkedHashSet<>();

    public String getReportDataXMLPath() {
        return reportDataXMLPath;
    }

    public void setReportDataXMLPath(final String reportDataXMLPath) {
        this.reportDataXMLPath = reportDataXMLPath;
    }

    public String getReportDataHTMLPath() {
        return reportDataHTMLPath;
    }

    public void setReportDataHTMLPath(final String reportDataHTMLPath) {
        this.reportDataHTMLPath = reportDataHTMLPath;
    }

    public Set<String> getShunraLinks() {
        return shunraLinks;
    }

    public Set<String> getVideoLinks() {
        return videoLinks;
    }

    public Set<String> getVitalsLinks() {
        return vitalsLinks;
    }
}
