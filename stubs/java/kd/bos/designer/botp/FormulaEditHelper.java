// Stand-in for the platform's formula editor helper: a clicked field goes into the expression text.
package kd.bos.designer.botp;

import kd.bos.form.IFormView;

public class FormulaEditHelper {

    public static void insertExpression(IFormView view, String treeKey, String textKey, String nodeId) {
        String text = (String) view.getModel().getValue(textKey);
        view.getModel().setValue(textKey, text == null || text.isEmpty() ? nodeId : text + " " + nodeId);
    }
}
