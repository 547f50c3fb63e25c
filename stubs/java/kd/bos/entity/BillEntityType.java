// Stand-in for the platform's bill entity type.
package kd.bos.entity;

import com.alibaba.fastjson.JSONObject;

public class BillEntityType extends MainEntityType {

    public BillEntityType(String name, JSONObject meta, String recordsKey) {
        super(name, meta, recordsKey);
    }
}
