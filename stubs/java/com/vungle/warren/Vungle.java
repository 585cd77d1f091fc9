// Stand-in for the Vungle SDK (not served here): keeps the consent flag it is given.
package com.vungle.warren;

public class Vungle {
    public static boolean coppa;

    public static void updateUserCoppaStatus(boolean isUserCoppa) {
        coppa = isUserCoppa;
    }
}
