package com.obvefen.sdk.util;

public class WebViewHtmlViewer {

    public static final String Name = "HTMLSourceViewer";

    public void printHTML(String html) {
        // Print to the console
        System.out.println(html);
    }

}
