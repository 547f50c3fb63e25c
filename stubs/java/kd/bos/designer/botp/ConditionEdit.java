// Stand-in for the platform's condition editor plug-in: a field tree, an expression box, and OK returning the condition JSON.
package kd.bos.designer.botp;

import java.util.EventObject;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.CRCondition;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.service.botp.convert.compiler.CRConditionCompiler;

public class ConditionEdit extends AbstractFormPlugin implements TreeNodeClickListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView tree = getControl("tv_fields");
        tree.addTreeNodeClickListener(this);
        addClickListeners("btnok", "btncancel");
    }

    /** Shows the saved condition's expression; the field tree comes in the custom param "treenodes". */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String formula = (String) getView().getFormShowParameter().getCustomParam("formula");
        if (formula != null && !formula.trim().isEmpty()) {
            getModel().setValue("fexpression", JSON.parseObject(formula, CRCondition.class).getExpression());
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        FormulaEditHelper.insertExpression(getView(), "tv_fields", "fexpression", e.getNodeId().toString());
    }

    /** OK checks that the expression can be read, then returns it as condition JSON (blank when it is empty). */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            String expression = (String) getModel().getValue("fexpression");
            new CRConditionCompiler(expression).getGridQFilters();
            CRCondition condition = new CRCondition();
            condition.setExpression(expression);
            condition.setExprTran(expression);
            getView().returnDataToParent(StringUtils.isBlank(expression) ? "" : JSON.toJSONString(condition));
            getView().close();
        } else if ("btncancel".equals(key)) {
            getView().close();
        }
    }
}
