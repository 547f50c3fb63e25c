/*
 * Offers a multi-select list of the control items held in the stored am_acctclose_ctrlitem record.
 * After new data it copies that record's entry rows into this form's entryentity. After binding it
 * preselects the rows whose numbers appear in the custom parameter "selectNumbers". On OK it
 * returns the chosen numbers to the parent as a comma-wrapped string, unless two chosen rows share
 * both type and bill entity. The "clickkey" page cache entry tells beforeClosed whether OK has
 * already returned data; on any other close the original selectNumbers is returned.
 */
package kd.tmc.am.formplugin.param;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 控制项多选界面
 */
public class AcctCloseCtrlItemF7Edit extends AbstractListPlugin{

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //1、查询已设置的控制项
        Map<Object, DynamicObject> ctrlItemMap = BusinessDataServiceHelper.loadFromCache("am_acctclose_ctrlitem",
                "id, entryentity.ctrlitemtype, entryentity.billentity, entryentity.ctrlitemnumber, entryentity.ctrlitemname, " +
                        "entryentity.warnop, entryentity.forceop, entryentity.remark", new QFilter[]{new QFilter("entryentity.ctrlitemname", "!=", "")},
                "entryentity.seq asc");
        // With no stored record the grid stays empty.
        if (ctrlItemMap == null || ctrlItemMap.isEmpty()) {
            return;
        }

        //2、若存在控制项，将控制项的分录数据复制到最新的界面中
        DynamicObject ctrl = ctrlItemMap.values().iterator().next();
        DynamicObjectCollection entryEntity = ctrl.getDynamicObjectCollection("entryentity");
        IDataModel model = this.getModel();
        model.appendEntryRow("entryentity", 0, entryEntity.size() - 1);

        for (int index = 0; index < entryEntity.size(); index++) {
            DynamicObject entry = (DynamicObject) entryEntity.get(index);
            model.setValue("ctrlitemnumber", entry.getString("ctrlitemnumber"), index);
            String ctrlItemType = entry.getString("ctrlitemtype");
            model.setValue("ctrlitemtype", ctrlItemType, index);
            // billentity is read only for "inbusinessbill" rows and is set by its number; other
            // types leave it empty.
            if ("inbusinessbill".equals(ctrlItemType)) {
                model.setValue("billentity", entry.getDynamicObject("billentity").getString("number"), index);
            }
            model.setValue("ctrlitemname", entry.getString("ctrlitemname"), index);
            model.setValue("warnop", entry.getString("warnop"), index);
            model.setValue("forceop", entry.getString("forceop"), index);
            model.setValue("remark", entry.getString("remark"), index);
        }
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        //获取已设置的控制项
        String selectNumbers = (String) formShowParameter.getCustomParam("selectNumbers");
        // Without selectNumbers nothing is preselected.
        if (!EmptyUtil.isEmpty(selectNumbers)) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            // The parent passes the format built on OK, so ",N1,N2," splits into "", "N1" and
            // "N2", and the empty piece matches no non-empty number.
            List<String> numberList = Arrays.asList(selectNumbers.split(","));
            Integer[] rowIndexArr = entryEntity.stream().filter(a -> {
                String ctrlitemnumber = a.getString("ctrlitemnumber");
                return numberList.contains(ctrlitemnumber);
            }).map(x -> x.getInt("seq") - 1).toArray(Integer[]::new);
            if (rowIndexArr.length > 0) {
                EntryGrid entryGrid = this.getControl("entryentity");
                int[] rowIndex = new int[rowIndexArr.length];
                for (int i = 0; i < rowIndexArr.length; i++) {
                    rowIndex[i] = rowIndexArr[i];
                }
                // The first matching row becomes the focused row.
                entryGrid.selectRows(rowIndex, rowIndex[0]);
            }
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control control = (Control) evt.getSource();
        String controlKey = control.getKey();
        //点击确定按钮时，需要校验是否存在选择了同一类型的操作。
        if ("btnok".equals(controlKey)) {
            EntryGrid entryGrid = this.getControl("entryentity");
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows.length > 0) {
                // The string starts with a comma and each number adds one after it, so N1 and N2
                // give ",N1,N2,".
                StringBuilder ctrlItemNumber = new StringBuilder(",");
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
                List<DynamicObject> selectEntry = new ArrayList<>(selectRows.length);
                for (int index : selectRows) {
                    DynamicObject entry = (DynamicObject) entryEntity.get(index);
                    selectEntry.add(entry);
                    String number = entry.getString("ctrlitemnumber");
                    ctrlItemNumber.append(number).append(",");
                }
                List<String> errorMsg = checkCtrlItem(selectEntry);
                if (EmptyUtil.isEmpty(errorMsg)) {
                    // The flag is set before close so that beforeClosed does not send the old
                    // selection back over this result.
                    this.getView().getPageCache().put("clickkey", "btnok");
                    this.getView().returnDataToParent(ctrlItemNumber.toString());
                    this.getView().close();
                } else {
                    String msg = String.join("\r\n", errorMsg);
                    this.getView().showMessage("", msg, MessageTypes.Default);
                    // Cancelling the click keeps the form open so the user can change the
                    // selection.
                    evt.setCancel(true);
                }
            } else {
                // With no rows selected the parent receives null, and the flag still stops
                // beforeClosed from overriding it.
                this.getView().getPageCache().put("clickkey", "btnok");
                this.getView().returnDataToParent(null);
                this.getView().close();
            }
        }
    }

    /**
     * 校验选中的多个控制项中，是否存在控制项类型和单据实体一样的
     * 比如：业务单据分录 - 单据A
     *
     * @param selectEntry 选择的控制项
     * @return 错误信息
     */
    private List<String> checkCtrlItem(List<DynamicObject> selectEntry) {

        // Rows are keyed by type and bill entity joined with "#", so two rows of the same type
        // with no bill entity also land in one group and count as duplicates.
        Map<String, List<DynamicObject>> groupMap = selectEntry.stream().collect(Collectors.groupingBy(a -> {
            return a.getString("ctrlitemtype") + "#" + a.getString("billentity");
        }));
        List<String> errorMsg = new ArrayList<>(groupMap.size());
        for (List<DynamicObject> value : groupMap.values()) {
            // Each group with more than one row adds one message listing its names joined by "、".
            if (value.size() > 1) {
                List<String> ctrlItemNames = value.stream().map(x -> {
                    String name = x.getString("ctrlitemname");
                    return name;
                }).collect(Collectors.toList());
                String itemNames = String.join("、", ctrlItemNames);
                errorMsg.add(ResManager.loadKDString("选择了重复的控制项策略：%s，请检查。", "AcctCloseCtrlItemF7Edit_0",
                        "tmc-am-formplugin", itemNames));
            }
        }
        return errorMsg;

    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        String dlickkey = this.getView().getPageCache().get("clickkey");
        //未通过确定按钮关闭时，返回原已设置的控制项
        if (!"btnok".equals(dlickkey)) {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            //获取已设置的控制项
            String selectNumbers = (String) formShowParameter.getCustomParam("selectNumbers");
            this.getView().returnDataToParent(selectNumbers);
        }
    }
}
