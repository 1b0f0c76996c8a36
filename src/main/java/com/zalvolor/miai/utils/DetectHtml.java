package com.zalvolor.miai.utils;

import java.util.regex.Pattern;

/**
 * Tells markup from plain text, so cards render HTML and the speaker reads only its text.
 */
public class DetectHtml {
    // an opening, closing or self-closing tag, or a character entity such as &amp; or &#39;
    static final Pattern HTML = Pattern.compile(
            "<\\s*/?\\s*[a-zA-Z][a-zA-Z0-9]*(\\s[^<>]*)?/?\\s*>|&(#\\d+|#x[0-9a-fA-F]+|[a-zA-Z]+);");

    public static boolean isHtml(String text) {
        return text != null && HTML.matcher(text).find();
    }
}
