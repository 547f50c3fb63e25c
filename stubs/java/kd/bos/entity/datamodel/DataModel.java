// Stand-in for the platform's concrete data model, used by every form.
package kd.bos.entity.datamodel;

import kd.bos.entity.MainEntityType;

public class DataModel extends AbstractFormDataModel implements IBillModel {

    public DataModel(MainEntityType type) {
        super(type);
    }
}
