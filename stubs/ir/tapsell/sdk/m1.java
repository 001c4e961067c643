package ir.tapsell.sdk;

/**
 * Stand-in for the ad SDK's check of which optional libraries the app has.
 */
public class m1 {
    public static boolean c(String className) {
        try {
            Class.forName(className, false, m1.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
