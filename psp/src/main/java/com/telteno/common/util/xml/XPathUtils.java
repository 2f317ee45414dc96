package com.telteno.common.util.xml;

import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;

public final class XPathUtils {

    private XPathUtils() {
    }

    /**
     * The string value of the expression over the document, empty where nothing matches.
     */
    public static String evalString(Document doc, String expression) {
        try {
            // A new factory and XPath on each call, because XPath objects are not thread-safe.
            return XPathFactory.newInstance().newXPath().evaluate(expression, doc);
        } catch (XPathExpressionException e) {
            // Unchecked, so callers need no XPath exception handling.
            throw new IllegalArgumentException("Invalid XPath expression: " + expression, e);
        }
    }
}
