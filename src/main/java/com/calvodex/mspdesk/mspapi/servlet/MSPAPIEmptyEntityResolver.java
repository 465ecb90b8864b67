package com.calvodex.mspdesk.mspapi.servlet;

import java.io.StringReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/** Resolves every external entity of an INPUT_DATA XML to nothing, so that parsing it reads no file or address. */
class MSPAPIEmptyEntityResolver implements EntityResolver {
    MSPAPIEmptyEntityResolver(MSPAPIIdRequestWrapper wrapper) {
        this.wrapper = wrapper;
    }

    @Override
    public InputSource resolveEntity(String publicId, String systemId) {
        return new InputSource(new StringReader(""));
    }

    final MSPAPIIdRequestWrapper wrapper;
}
