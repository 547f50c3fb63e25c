// Stand-in for the suite's condition factory; the compilers above need nothing from it.
package kd.bos.ext.tmc.utils.helper;

import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.SingleRuleContext;

public class ConditionFactory {

    public void init(ConvertContext context, SingleRuleContext ruleContext) {
    }
}
