/*
 * Reduces an HTML fragment to its visible text. A null input gives an empty string.
 */
package com.ralrino.tools;

import org.jsoup.Jsoup;

public class HtmlCleaner {

    public static String getText(String html) {
        // jsoup drops the tags and decodes entities, so "<p>Fish &amp; <b>chips</b></p>" becomes
        // "Fish & chips".
        return html == null ? "" : Jsoup.parseBodyFragment(html).text();
    }
}
