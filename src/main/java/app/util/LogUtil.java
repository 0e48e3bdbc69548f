package app.util;

/**
 * Text helpers for log and message lines: each starts a builder or joins parts.
 */
public class LogUtil {

    public static StringBuilder text(String s) {
        return new StringBuilder(s);
    }

    public static StringBuilder builder(String s) {
        return text(s);
    }

    public static StringBuilder start(String s) {
        return text(s);
    }

    public static StringBuilder newBuilder(String s) {
        return text(s);
    }

    public static StringBuilder log(String s) {
        return text(s);
    }

    public static StringBuilder error(String s) {
        return text(s);
    }

    public static StringBuilder log(String a, String b) {
        return text(a).append(b);
    }

    public static StringBuilder c(String a, String b) {
        return text(a).append(b);
    }

    public static StringBuilder concatBuilder(String a, String b) {
        return text(a).append(b);
    }

    public static String concat(String a, String b) {
        return a + b;
    }

    public static String concat(String a, String b, String c) {
        return a + b + c;
    }

    public static String join(String a, String b) {
        return a + b;
    }
}
