package com.iflytek.cloud.util;

import java.util.Random;

/**
 * Stand-in for the cloud speech SDK's VerifierUtil: a password of random digits for voiceprint
 * enrolment.
 */
public class VerifierUtil {

    public static String generateNumberPassword(int length) {
        Random random = new Random();
        StringBuilder password = new StringBuilder();
        for (int i = 0; i < length; i++) {
            password.append(random.nextInt(10));
        }
        return password.toString();
    }
}
