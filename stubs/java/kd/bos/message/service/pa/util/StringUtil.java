// Stand-in for the platform's string utility of its messaging service.
package kd.bos.message.service.pa.util;

public class StringUtil {

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
