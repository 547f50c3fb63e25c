/*
 * Edits goods rows on an account's data model. One method drops the rows whose goods match an
 * e-bank flag. The other copies signet details into a row when that row's signet number changes.
 */
package kd.tmc.am.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 账户与物品（am_inventorygoods：网银盾、印章）的关联
 */
public class InventoryGoodsAssociateHelper {

    /**
     * 删除物品的网银标识（isebank）等于 ebankFlag 的分录行：这类实物只属于一个账户，不能带入复制的单据
     */
    public static void removeEntryRowsByEbankFlag(IDataModel model, String entryKey, String goodsField, boolean ebankFlag) {
        DynamicObjectCollection rows = model.getEntryEntity(entryKey);
        // Indices are collected first and deleted in one call, so removing rows never shifts the
        // positions that are still being scanned.
        List<Integer> removeRows = new ArrayList<>(rows.size());
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject goods = rows.get(i).getDynamicObject(goodsField);
            // Rows with no goods selected are kept whatever the flag is.
            if (goods != null && goods.getBoolean("isebank") == ebankFlag) {
                removeRows.add(i);
            }
        }
        if (!removeRows.isEmpty()) {
            model.deleteEntryRows(entryKey, removeRows.stream().mapToInt(Integer::intValue).toArray());
        }
    }

    /**
     * 印章编号变化：带出该行的印章类型、名称、保管人，清空编号时一并清空
     */
    public static void signetNumberChanged(IDataModel model, Object newValue, int rowIndex) {
        // newValue must be a DynamicObject or null; null clears all three fields.
        DynamicObject goods = (DynamicObject) newValue;
        model.setValue("signettype", goods == null ? null : goods.get("signettype"), rowIndex);
        model.setValue("signetname", goods == null ? null : goods.get("signetname"), rowIndex);
        model.setValue("signetkeeper", goods == null ? null : goods.get("signetkeeper"), rowIndex);
    }
}
