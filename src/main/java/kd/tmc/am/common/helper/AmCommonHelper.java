/*
 * Opens a bill or form from a parameter map for a form plugin. Both entry points fill the shared
 * settings through fillShowParameter. showWebBill also handles viewing by primary key, and then
 * the plugin's own view shows the form.
 */
package kd.tmc.am.common.helper;

import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 按参数打开单据或表单。参数：formId、showType、pkValue（有则查看该单据）、customParam、needCallBack
 */
public class AmCommonHelper {

    public static void showWebBill(Map<String, Object> param, AbstractFormPlugin plugin) {
        BillShowParameter showParameter = new BillShowParameter();
        fillShowParameter(showParameter, param, plugin);
        Object pkValue = param.get("pkValue");
        // Without pkValue the status stays as BillShowParameter sets it. With one, that record
        // opens in VIEW status.
        if (pkValue != null) {
            showParameter.setPkId(pkValue);
            showParameter.setStatus(OperationStatus.VIEW);
        }
        plugin.getView().showForm(showParameter);
    }

    public static void showWebForm(Map<String, Object> param, AbstractFormPlugin plugin) {
        FormShowParameter showParameter = new FormShowParameter();
        fillShowParameter(showParameter, param, plugin);
        plugin.getView().showForm(showParameter);
    }

    @SuppressWarnings("unchecked")
    private static void fillShowParameter(FormShowParameter showParameter, Map<String, Object> param, AbstractFormPlugin plugin) {
        String formId = (String) param.get("formId");
        showParameter.setFormId(formId);
        // showType must be a ShowType or null; any other type fails this cast with
        // ClassCastException.
        showParameter.getOpenStyle().setShowType((ShowType) param.get("showType"));
        Map<String, Object> customParam = (Map<String, Object>) param.get("customParam");
        // customParam is merged into the parameter's existing custom params, so keys with the same
        // name are overwritten by putAll.
        if (customParam != null) {
            showParameter.getCustomParams().putAll(customParam);
        }
        // 回调标识即表单标识
        if (Boolean.TRUE.equals(param.get("needCallBack"))) {
            // Reached only when needCallBack is Boolean.TRUE. A missing key or the string "true"
            // skips the callback, so the plugin gets no close callback.
            showParameter.setCloseCallBack(new CloseCallBack(plugin, formId));
        }
    }
}
