// Stand-in for the platform's attachment panel: the bos_attachment records of this form's data for this panel.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AttachmentPanel extends Control {

    public AttachmentPanel(FormView view, String key) {
        super(view, key);
    }

    public List<Map<String, Object>> getAttachmentData() {
        List<Map<String, Object>> data = new ArrayList<>();
        QFilter filter = new QFilter("formid", "=", view.getFormShowParameter().getFormId())
                .and("pkid", "=", view.getModel().getDataEntity().getPkValue()).and("panel", "=", getKey());
        for (DynamicObject row : QueryServiceHelper.query("bos_attachment", "uid, name", filter.toArray())) {
            data.add(Map.of("uid", row.getString("uid"), "name", row.getString("name"),
                    "entityNum", view.getFormShowParameter().getFormId(), "billPkId", view.getModel().getDataEntity().getPkValue()));
        }
        return data;
    }

    /** Takes the attachment off the panel; the record itself is removed by AttachmentServiceHelper. */
    public void remove(Map<String, Object> attachment) {
        view.getState().put(getKey() + ".removed." + attachment.get("uid"), "true");
    }
}
