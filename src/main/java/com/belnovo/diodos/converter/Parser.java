/*
 * Contract for one input format: test decides whether a line belongs to it, then parse builds the
 * Proxy.
 */
package com.belnovo.diodos.converter;

import java.io.IOException;
import java.net.URISyntaxException;

import org.json.JSONException;

public interface Parser {
    String getName();

    Proxy parse(String line) throws IOException, URISyntaxException, JSONException;

    boolean test(String line);
}
