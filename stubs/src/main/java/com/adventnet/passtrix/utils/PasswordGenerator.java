// Stand-in for the product's password generator (com.adventnet.passtrix.utils.PasswordGenerator): "Strong" gives 16
// characters with upper and lower case letters, digits and signs; any other policy 10 letters and digits.
package com.adventnet.passtrix.utils;

import java.security.SecureRandom;

public class PasswordGenerator {

    private static final String[] STRONG = {"ABCDEFGHJKLMNPQRSTUVWXYZ", "abcdefghijkmnopqrstuvwxyz", "23456789", "#%+-=@_"};
    private static final SecureRandom RANDOM = new SecureRandom();

    public static String generatePassword(String policy) {
        boolean strong = "Strong".equalsIgnoreCase(policy);
        String[] sets = strong ? STRONG : new String[] {STRONG[0] + STRONG[1] + STRONG[2]};
        StringBuilder password = new StringBuilder();
        for (int i = 0; i < (strong ? 16 : 10); i++) {
            String set = sets[i % sets.length];
            password.insert(RANDOM.nextInt(password.length() + 1), set.charAt(RANDOM.nextInt(set.length())));
        }
        return password.toString();
    }
}
