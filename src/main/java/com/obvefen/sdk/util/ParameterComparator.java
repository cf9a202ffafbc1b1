/*
 * Compares parameters by the text before the first '=' and breaks ties on the whole string; a
 * parameter without '=' counts wholly as its name.
 */
package com.obvefen.sdk.util;

import java.util.Comparator;

/**
 * Orders "name=value" query parameters by name, then by value.
 */
public class ParameterComparator implements Comparator<String> {

    @Override
    public int compare(String first, String second) {
        int firstEquals = first.indexOf('=');
        int secondEquals = second.indexOf('=');
        String firstName = firstEquals < 0 ? first : first.substring(0, firstEquals);
        String secondName = secondEquals < 0 ? second : second.substring(0, secondEquals);
        int byName = firstName.compareTo(secondName);
        // Comparing names first puts "a=1" ahead of "a-b=1", although plain string order would put
        // "a-b=1" first because '-' sorts below '='.
        return byName != 0 ? byName : first.compareTo(second);
    }
}
