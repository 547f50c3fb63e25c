// Stand-in for the platform's attachment service: attachments are bos_attachment records of the store.
package kd.bos.servicehelper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class AttachmentServiceHelper {

    public static void remove(String formId, Object pkId, Object fileUid) {
        DeleteServiceHelper.delete("bos_attachment", new QFilter("formid", "=", formId)
                .and("pkid", "=", pkId).and("uid", "=", fileUid).toArray());
    }
}
