/*
 * Exposes a JavaScript-callable method that prints a page's HTML to standard output.
 */
package com.obvefen.sdk.util;

public class WebViewHtmlViewer {

    public static final String Name = "HTMLSourceViewer";

    @android.webkit.JavascriptInterface
    public void printHTML(String html) {
        // Print to the console
        System.out.println(html);
    }

}
