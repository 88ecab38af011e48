/* Stand-in for the platform's ResManager: returns the given default text (no translations), filled with the args. */
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public class ResManager {

    private ResManager() {
    }

    public static String loadKDString(String text, String resourceId, String project) {
        return text;
    }

    /**
     * With args, a text holding "%" placeholders is filled by String.format, any other text
     * ("{0}" placeholders) by MessageFormat.
     */
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        if (args == null || args.length == 0) {
            return text;
        }
        return text.contains("%") ? String.format(text, args) : MessageFormat.format(text, args);
    }
}
