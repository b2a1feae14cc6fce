/*
 * Stand-in for the host platform's resource manager (not the platform's code): no translations
 * ship, so every string is the text given.
 */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
