// Stand-in for the product's input check (com.adventnet.passtrix.client.util.ClientUtil): the whole value matches.
package com.adventnet.passtrix.client.util;

public class ClientUtil {

    public static boolean validateInput(String regex, String value) {
        return value != null && value.matches(regex);
    }
}
