/*
 * Condition editor form built on the standard one. It hides the expression tab when the opener
 * asks for that. Any failure in a click handler becomes an error notification. A clicked
 * field-tree node is inserted into the expression box unless the opener marked it as excluded.
 */
package kd.tmc.am.formplugin.linkpay;

import java.util.EventObject;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.ConditionEdit;
import kd.bos.designer.botp.FormulaEditHelper;
import kd.bos.form.control.events.TreeNodeEvent;

public class AmApplconditionEdit extends ConditionEdit {

    private static final String NON_FIELDS = "non_fields";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Only the exact string "true" hides the tab, so a missing parameter or any other value
        // leaves it visible.
        String hiddenExpression = (String)this.getView().getFormShowParameter().getCustomParam("hiddenexpression");
        if("true".equals(hiddenExpression)){
            this.getView().setVisible(false, new String[]{"tabpageap_expression"});
        }
    }

    @Override
    public void click(EventObject evt) {
        // Catching Throwable means that even errors from the parent handler end up as an on-screen
        // message.
        try {
            super.click(evt);
        } catch (Throwable e) {
            this.getView().showErrorNotification(e.getMessage());
        }
    }

    public void treeNodeClick(TreeNodeEvent e) {
        String nodeID = e.getNodeId().toString();
        // JSON set of node ids passed by the opening form; when it is blank, every clicked node is
        // inserted.
        String nonFdStr = (String)this.getView().getFormShowParameter().getCustomParam(NON_FIELDS);
        if (StringUtils.isNotBlank(nonFdStr)) {
            Set<String> nonSet = (Set)SerializationUtils.fromJsonString(nonFdStr, Set.class);
            // A node listed in the set is ignored. With the set ["a"], clicking "a" inserts
            // nothing, while clicking "b" writes it into fexpression.
            if (!nonSet.contains(nodeID)) {
                FormulaEditHelper.insertExpression(this.getView(), "tv_fields", "fexpression", nodeID);
            }
        } else {
            FormulaEditHelper.insertExpression(this.getView(), "tv_fields", "fexpression", nodeID);
        }
    }
}
