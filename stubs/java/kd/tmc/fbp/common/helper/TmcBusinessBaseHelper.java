// Stand-in for the treasury suite's shared business formatting helper.
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class TmcBusinessBaseHelper {

    /** The amount rounded half up to the precision, as plain text. */
    public static String formatDecimal(BigDecimal amount, int precision) {
        return amount.setScale(precision, RoundingMode.HALF_UP).toPlainString();
    }
}
