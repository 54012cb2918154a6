/*
 * Wraps one android.util.Xml pull parser so that callers only handle IOException. Each method that
 * can throw XmlPullParserException catches it and rethrows an IOException that carries its text.
 * The getters pass straight through. The parse position lives in the wrapped parser, so setInput
 * must come before next or any getter.
 */
package ui;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import android.util.Xml;

/**
 * The XML pull parser the markup is read with. It hands every call on to the platform's
 * XmlPullParser; a malformed document surfaces as an IOException.
 */
public final class XmlParser {
    /**
     * One parser per instance, and every call goes to it, so the wrapper keeps the parse position
     * between calls.
     */
    private final XmlPullParser parser = Xml.newPullParser();

    public void setInput(InputStream source, String encoding) throws IOException {
        try {
            parser.setInput(source, encoding);
        } catch (XmlPullParserException e) {
            // Only the exception's text is kept, with no cause attached, so the parser's own stack
            // trace is not carried along.
            throw new IOException(e.toString());
        }
    }

    public int next() throws IOException {
        try {
            return parser.next();
        } catch (XmlPullParserException e) {
            throw new IOException(e.toString());
        }
    }

    public String nextText() throws IOException {
        try {
            return parser.nextText();
        } catch (XmlPullParserException e) {
            throw new IOException(e.toString());
        }
    }

    public void require(int type, String namespace, String name) throws IOException {
        try {
            parser.require(type, namespace, name);
        } catch (XmlPullParserException e) {
            throw new IOException(e.toString());
        }
    }

    public int getEventType() throws IOException {
        try {
            return parser.getEventType();
        } catch (XmlPullParserException e) {
            throw new IOException(e.toString());
        }
    }

    public String getName() {
        return parser.getName();
    }

    public int getDepth() {
        return parser.getDepth();
    }

    public String getText() {
        return parser.getText();
    }

    public int getAttributeCount() {
        return parser.getAttributeCount();
    }

    public String getAttributeName(int index) {
        return parser.getAttributeName(index);
    }

    public String getAttributeValue(int index) {
        return parser.getAttributeValue(index);
    }

    public String getAttributeValue(String namespace, String name) {
        return parser.getAttributeValue(namespace, name);
    }
}
