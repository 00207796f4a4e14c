// Stand-in for the host platform's resource manager: a text is shown in the language it is written in.
package kd.bos.dataentity.resource;

public class ResManager {

    /**
     * Key, project and args are ignored; the host looks the text up by key.
     */
    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
