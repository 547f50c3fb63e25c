/*
 * Proxy account list plugin that reloads the billlistap list after a successful
 * sync-mapped-account, disable or enable operation. It also limits the options of common filters
 * on the create organisation to organisations the current user is authorised for. getUseableOrgPks
 * turns those authorised org ids into combo items by reading the orgs from the cached bos_org
 * data.
 */
package kd.tmc.am.formplugin.proxyaccount;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.am.common.helper.OrgHelper;

public class ProxyAccountList extends AbstractListPlugin {
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        OperationResult result = args.getOperationResult();
        switch (operateKey) {
            case "syncmappedacct":
            case "disable":
            case "enable":
                // A null or failed result skips the refresh, so the list keeps showing the rows
                // from before the operation.
                if (null != result && result.isSuccess()) {
                    BillList billList = (BillList) this.getControl("billlistap");
                    billList.refreshData();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        Iterator<FilterColumn> iterator = args.getFilterContainerInitEvent().getCommonFilterColumns().iterator();
        while (iterator.hasNext()) {
            // Every common filter column is cast to CommonFilterColumn before its field name is
            // read.
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) iterator.next();
            String fieldName = commonFilterColumn.getFieldName();
            // Any field under the createorg. prefix matches, and each matching column gets its own
            // freshly loaded option list.
            if (fieldName.startsWith("createorg.")) {
                // 根据当前用户获取有权限的使用单位
                List<Long> orgIds = OrgHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), "am_proxyaccount", "47156aff000000ac");
                // The options come from a HashSet, so their order in the filter combo is not
                // fixed.
                HashSet<ComboItem> useableAccountPks = getUseableOrgPks(orgIds);
                commonFilterColumn.setComboItems(new ArrayList<>(useableAccountPks));
            }
        }
    }

    /**
     * 根据使用单位ID构建使用单位下拉项
     *
     * @param orgIds 使用单位ID
     * @return HashSet<ComboItem>
     */
    public static HashSet<ComboItem> getUseableOrgPks(Collection<Long> orgIds) {
        // Only orgs whose id is in the given collection are loaded; the result map is sized into
        // the set below.
        QFilter org = new QFilter("id", "in", orgIds);
        Map<Object, DynamicObject> accounts = BusinessDataServiceHelper.loadFromCache("bos_org", "id,name,number", new QFilter[]{org});
        HashSet<ComboItem> acctItems = new HashSet<>(accounts.size());
        for (DynamicObject account : accounts.values()) {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(account.getString("name")));
            // The value is the org id as a string and the caption is the org name, so the filter
            // shows names but filters by id.
            item.setValue(account.getString("id"));
            acctItems.add(item);
        }
        return acctItems;
    }
}
