package com.quanoria.app.uv.downloader.support.model;

/**
 * An XML document, kept as its text.
 */
public final class XmlDocument {

    public final String content;

    public XmlDocument(final String content) {
        this.content = content;
    }
}
