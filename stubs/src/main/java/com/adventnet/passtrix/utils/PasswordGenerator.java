// Stand-in for the product's password generator (com.adventnet.passtrix.utils.PasswordGenerator): 16 characters with
// upper and lower case letters, digits and signs, as the policy "Strong" (the one its caller asks for) gives.
package com.adventnet.passtrix.utils;

import java.security.SecureRandom;

public class PasswordGenerator {

    private static final String[] STRONG = {"ABCDEFGHJKLMNPQRSTUVWXYZ", "abcdefghijkmnopqrstuvwxyz", "23456789", "#%+-=@_"};
    private static final SecureRandom RANDOM = new SecureRandom();

    public static String generatePassword(String policy) {
        StringBuilder password = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            String set = STRONG[i % STRONG.length];
            password.insert(RANDOM.nextInt(password.length() + 1), set.charAt(RANDOM.nextInt(set.length())));
        }
        return password.toString();
    }
}
