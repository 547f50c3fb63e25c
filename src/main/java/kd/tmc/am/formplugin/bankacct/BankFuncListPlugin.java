/*
 * Drives a dialog that edits a bank account's list of bank-link functions. Each row holds a
 * function code, an enable flag, predicted and actual opening dates and bill info. When the dialog
 * opens, rows are built from entries passed by the caller, from fixed defaults, or from the stored
 * am_accountbank record named by the pkid parameter. Field checks keep the predicted opening date
 * filled and not before the account's opening date, and enabling a row fills an empty date with
 * the current time. On OK, report mode writes predicted dates back to the stored account, then the
 * rows go back to the parent form and the dialog closes.
 */
package kd.tmc.am.formplugin.bankacct;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.am.common.helper.BankFunctionHelper;
import kd.tmc.fbp.common.enums.BankFuncEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class BankFuncListPlugin extends AbstractFormPlugin {

    public static final Log logger = LogFactory.getLog(BankFuncListPlugin.class);
    /**
     * Function codes in a fixed order. The first three (query, pay, receipt) are the
     * electronic-payment default, and all five are the default for a new account.
     */
    private final String[] bankFunc = {BankFuncEnum.QUERY.getValue(), BankFuncEnum.PAY.getValue(), BankFuncEnum.RECEIPT.getValue(),
            BankFuncEnum.ECD.getValue(), BankFuncEnum.PROXYINQUIRY.getValue()};
    /**
     * Holds the new value from the latest propertyChanged call, whatever field changed; click
     * reads it when OK is pressed.
     */
    private Object newValue = null;

    @Override
    public void afterCreateNewData(EventObject e) {

        super.afterCreateNewData(e);
        long pkid = 0;
        DynamicObjectCollection entryentity = this.getModel().getDataEntity().getDynamicObjectCollection("entry");
        String source = (String) this.getView().getFormShowParameter().getCustomParam("source");

        // pkid arrives either as a Long or as numeric text. A pkid of zero means no stored account
        // exists yet.
        if (this.getView().getFormShowParameter().getCustomParam("pkid") instanceof Long) {
            pkid = (long) this.getView().getFormShowParameter().getCustomParam("pkid");
        } else {
            pkid = Long.parseLong((String) this.getView().getFormShowParameter().getCustomParam("pkid"));
        }

        List<Map<String, Object>> listMap = (List<Map<String, Object>>) this.getView().getFormShowParameter().getCustomParam("entries");
        Boolean isElecPayment = (Boolean) this.getView().getFormShowParameter().getCustomParam("iselecpayment");

        // 启用电子缴款单且未传入分录时，默认只添加查询、付款、收款三项功能
        if (null != isElecPayment && isElecPayment && EmptyUtil.isEmpty(listMap)) {
            // Clearing drops any rows already in the entry before the three defaults are added.
            // The return then skips all the loading below.
            entryentity.clear();
            for (int i = 0; i < 3; i++) {
                DynamicObject dynamicObject = entryentity.addNew();
                dynamicObject.set("bankfunction", bankFunc[i]);
            }
            this.getModel().setValue("entry", entryentity);
            return;
        }

        if (listMap != null && !listMap.isEmpty()) {
            for (Map<String, Object> entry : listMap) {
                DynamicObject dynamicObject = entryentity.addNew();
                dynamicObject.set("id", entry.get("id"));
                dynamicObject.set("enable", entry.get("e_enable"));
                dynamicObject.set("bankfunction", entry.get("e_bankfunction"));
                dynamicObject.set("seq", entry.get("seq"));

                // Passed-in dates are text in yyyy-MM-dd HH:mm:ss form and are converted before
                // being set; a missing date leaves the field unset.
                if (entry.get("e_predictopendate") != null) {
                    dynamicObject.set("predictopendate", DateUtils.stringToDate(entry.get("e_predictopendate").toString(), "yyyy-MM-dd HH:mm:ss"));
                }
                if (entry.get("e_actualopendate") != null) {
                    dynamicObject.set("actualopendate", DateUtils.stringToDate(entry.get("e_actualopendate").toString(), "yyyy-MM-dd HH:mm:ss"));
                }
                dynamicObject.set("billinfo", entry.get("e_billinfo"));
            }
        } else {
            // With no passed entries and no stored account, one row is seeded per function in
            // bankFunc, with no seq or enable value.
            if (pkid == 0) {
                for (int i = 0; i < 5; i++) {
                    DynamicObject dynamicObject = entryentity.addNew();
                    dynamicObject.set("bankfunction", bankFunc[i]);
                }
            } else {

                QFilter qFilter = new QFilter("id", "=", pkid);
                List<QFilter> filterList = new ArrayList<>();
                filterList.add(qFilter);
                // Called with the same id filter right before the cached read of the account.
                BankFunctionHelper.upgrade(filterList);

                DynamicObject[] accounts = TmcDataServiceHelper.loadFromCache("am_accountbank",
                        "entry,entry.seq,entry.e_enable,entry.e_bankfunction,entry.e_predictopendate,entry.e_actualopendate,entry.e_billinfo",
                        new QFilter[]{qFilter}).values().toArray(new DynamicObject[0]);
                // The first loaded account is read without a check, so pkid must match a stored
                // am_accountbank record.
                DynamicObjectCollection entries = accounts[0].getDynamicObjectCollection("entry");

                if (entries == null || entries.size() == 0) {
                    // A stored account with no function rows gets all five functions, numbered 1
                    // to 5 and disabled.
                    for (int i = 0; i < 5; i++) {
                        DynamicObject dynamicObject = entryentity.addNew();
                        dynamicObject.set("bankfunction", bankFunc[i]);
                        dynamicObject.set("seq", i + 1);
                        dynamicObject.set("enable", Boolean.FALSE);
                    }
                } else {
                    //是否是更新/上报银行功能列表
                    if ("report".equals(source)) {
                        // index counts only the copied rows, so it matches each new row's position
                        // in the form entry. The enable box on that row is locked, so report mode
                        // shows only enabled functions, and they can't be switched off.
                        int index = 0;
                        for (DynamicObject entry : entries) {
                            if ((boolean) entry.get("e_enable")) {
                                DynamicObject dynamicObject = entryentity.addNew();
                                dynamicObject.set("id", entry.getPkValue());
                                dynamicObject.set("enable", entry.get("e_enable"));
                                dynamicObject.set("seq", entry.get("seq"));
                                dynamicObject.set("bankfunction", entry.get("e_bankfunction"));
                                dynamicObject.set("predictopendate", entry.get("e_predictopendate"));
                                dynamicObject.set("actualopendate", entry.get("e_actualopendate"));
                                dynamicObject.set("billinfo", entry.get("e_billinfo"));
                                getView().setEnable(false, index, new String[]{"enable"});

                                index++;
                            }
                        }
                        // Refreshes the view so the new rows and the locked cells appear.
                        this.getView().updateView();
                    } else {
                        for (DynamicObject entry : entries) {
                            DynamicObject dynamicObject = entryentity.addNew();
                            dynamicObject.set("id", entry.getLong("id"));
                            dynamicObject.set("enable", entry.get("e_enable"));
                            dynamicObject.set("seq", entry.get("seq"));
                            dynamicObject.set("bankfunction", entry.get("e_bankfunction"));
                            dynamicObject.set("predictopendate", entry.get("e_predictopendate"));
                            dynamicObject.set("actualopendate", entry.get("e_actualopendate"));
                            dynamicObject.set("billinfo", entry.get("e_billinfo"));
                        }
                    }
                }
                this.getModel().setValue("entry", entryentity);
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the OK button gets a click listener.
        this.addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        long pkid = 0;

        // Same pkid rule as in afterCreateNewData.
        if (this.getView().getFormShowParameter().getCustomParam("pkid") instanceof Long) {
            pkid = (long) this.getView().getFormShowParameter().getCustomParam("pkid");
        } else {
            pkid = Long.parseLong((String) this.getView().getFormShowParameter().getCustomParam("pkid"));
        }

        if (StringUtils.equals("btnok", control.getKey())) {
            DynamicObjectCollection rows = this.getModel().getDataEntity(true).getDynamicObjectCollection("entry");
            String source = (String) this.getView().getFormShowParameter().getCustomParam("source");

            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            Date openDate = null;

            // The opening date comes from the opendate parameter as yyyy-MM-dd text. A parse
            // failure is only logged and leaves the date null, which turns off the check below.
            // Without the parameter, the date is read from the stored account.
            if (this.getView().getFormShowParameter().getCustomParam("opendate") != null) {
                try {
                    openDate = df.parse((String) this.getView().getFormShowParameter().getCustomParam("opendate"));
                } catch (ParseException ex) {
                    logger.error(ex);
                }
            } else {
                QFilter qFilter = new QFilter("id", "=", pkid);
                DynamicObject[] accounts = TmcDataServiceHelper.load("am_accountbank", "opendate", new QFilter[]{qFilter});
                openDate = accounts.length > 0 ? accounts[0].getDate("opendate") : null;
            }
            for (DynamicObject row : rows) {

                Date predictopendate = row.getDate("predictopendate");
                // When a row's own date is earlier than the opening date, the click ends here with
                // a tip: nothing is saved or returned and the dialog stays open. A row without a
                // predicted date skips the check.
                if (openDate != null && predictopendate != null) {
                    int compareDate = openDate.compareTo(predictopendate);
                    if (compareDate > 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("银企预计开通日期不能早于账户开户日期。", "BankFuncListPlugin_0", "tmc-am-formplugin", new Object[0]));
                        return;
                    }
                }
            }
            if ("report".equals(source)) {
                DynamicObject account = BusinessDataServiceHelper.loadSingle(pkid, "am_accountbank");
                DynamicObjectCollection entry = account.getDynamicObjectCollection("entry");
                // Rows are matched to stored entries by function code. Every stored entry with
                // that code gets the row's predicted date, and only that field changes before the
                // update.
                for (DynamicObject row : rows) {
                    for (int i = 0; i < entry.size(); i++) {
                        if (row.get("bankfunction").equals(entry.get(i).get("e_bankfunction"))) {
                            entry.get(i).set("e_predictopendate", row.get("predictopendate"));
                        }
                    }
                }
                SaveServiceHelper.update(new DynamicObject[]{account});
            }

            // The parent receives the form's entry collection under the key rows.
            Map<String, Object> returnData = new HashMap(1);
            returnData.put("rows", rows);
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        super.beforeFieldPostBack(e);
        Control source = (Control) e.getSource();
        String key = source.getKey();
        Object value = e.getValue();
        // Only predicted-date edits are checked. Cancelling the post-back keeps the old value, and
        // updateView redraws the cell so the rejected input disappears.
        if ("predictopendate".equals(key)) {
            int rowIndex = e.getRowIndex();
            if (value == null) {
                e.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("勾选开通银企功能后预计开通日期不能为空。", "BankFuncListPlugin_1", "tmc-am-formplugin", new Object[0]));
                //还原预计开通日期的显示
                this.getView().updateView("predictopendate", rowIndex);
            } else {
                Date openDate = null;

                // Here the opendate text goes through DateUtils; any failure is logged and leaves
                // the date null, so the comparison below is skipped.
                if (this.getView().getFormShowParameter().getCustomParam("opendate") != null) {
                    try {
                        openDate = DateUtils.stringToDate((String) this.getView().getFormShowParameter().getCustomParam("opendate"), "yyyy-MM-dd");
                    } catch (Exception ex) {
                        logger.error(ex);
                    }
                } else {
                    Object pkidParam = this.getView().getFormShowParameter().getCustomParam("pkid");
                    // Same pkid rule as in click.
                    long pkid = pkidParam instanceof Long ? (Long) pkidParam : Long.parseLong((String) pkidParam);
                    QFilter qFilter = new QFilter("id", "=", pkid);
                    DynamicObject[] accounts = (DynamicObject[]) TmcDataServiceHelper.loadFromCache("am_accountbank", "opendate", new QFilter[]{qFilter}).values().toArray(new DynamicObject[0]);
                    openDate = accounts.length > 0 ? accounts[0].getDate("opendate") : null;
                }

                if (openDate != null) {
                    // The posted value is parsed as yyyy-MM-dd text. compareTo is positive only
                    // when the opening date is later, so a predicted date on the opening day
                    // itself is accepted, while one a day earlier is cancelled.
                    int compareDate = openDate.compareTo(DateUtils.stringToDate((String) value, "yyyy-MM-dd"));
                    if (compareDate > 0) {
                        e.setCancel(true);
                        this.getView().showTipNotification(ResManager.loadKDString("银企预计开通日期不能早于账户开户日期。", "BankFuncListPlugin_0", "tmc-am-formplugin", new Object[0]));
                        //还原预计开通日期的显示
                        this.getView().updateView("predictopendate", rowIndex);
                    }
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        final ChangeData[] changeData = e.getChangeSet();
        final String prop = e.getProperty().getName();
        // Only the first change in the set is used, and its row index picks the entry row that is
        // checked.
        final int rowIndex = changeData[0].getRowIndex();
        newValue = e.getChangeSet()[0].getNewValue();
        e.getChangeSet()[0].getOldValue();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entry");

        Date predictopendate = ((DynamicObject) entryEntity.get(rowIndex)).getDate("predictopendate");
        // Ticking enable on a row with no predicted date fills in the current date and time and
        // redraws that cell, so the row meets the non-empty rule that beforeFieldPostBack
        // enforces.
        if ("enable".equals(prop) && Boolean.TRUE.equals(newValue)) {
            if (predictopendate == null) {
                ((DynamicObject) entryEntity.get(rowIndex)).set("predictopendate", new Date());
                this.getView().updateView("predictopendate", rowIndex);
            }
        }
    }
}
