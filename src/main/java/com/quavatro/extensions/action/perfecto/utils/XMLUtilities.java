/*
 * Static helpers for DOM parsing and XPath lookups. readXmlFile parses a file into a Document,
 * whose root is then passed as the context node to findByExpression or findFirstByExpression.
 * findByExpression returns every match as a List, and findFirstByExpression returns only the
 * first. Each call creates a new factory and XPath, so no parser state is shared between calls.
 */
package com.quavatro.extensions.action.perfecto.utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads XML files and evaluates XPath expressions on their nodes.
 */
public final class XMLUtilities {

    private XMLUtilities() {
        throw new IllegalAccessError();
    }

    public static Document readXmlFile(final String xmlFilePath) throws ParserConfigurationException, SAXException, IOException {
        // Uses a default factory, so namespace awareness and validation stay off.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(xmlFilePath));
    }

    public static List<Node> findByExpression(final String expression, final Node node) throws XPathExpressionException {
        // A relative expression is evaluated from the given node, and an absolute one from that
        // node's document root.
        return toList((NodeList) XPathFactory.newInstance().newXPath().evaluate(expression, node, XPathConstants.NODESET));
    }

    /**
     * @return The first node found, or null when there is none.
     */
    public static Node findFirstByExpression(final String expression, final Node node) throws XPathExpressionException {
        // XPathConstants.NODE yields the first match in document order.
        return (Node) XPathFactory.newInstance().newXPath().evaluate(expression, node, XPathConstants.NODE);
    }

    /**
     * Copies a live NodeList into an ArrayList presized to its length so callers can use for-each;
     * an empty NodeList gives an empty list.
     */
    public static List<Node> toList(final NodeList nodeList) {
        final List<Node> nodes = new ArrayList<>(nodeList.getLength());
        for (int i = 0; i < nodeList.getLength(); i++) {
            nodes.add(nodeList.item(i));
        }
        return nodes;
    }
}
