// Stand-in for the platform's conversion context: here only the source entity type.
package kd.bos.service.botp.convert;

import kd.bos.entity.BillEntityType;

public class ConvertContext {

    private BillEntityType sourceMainType;

    public BillEntityType getSourceMainType() {
        return sourceMainType;
    }

    public void setSourceMainType(BillEntityType sourceMainType) {
        this.sourceMainType = sourceMainType;
    }
}
