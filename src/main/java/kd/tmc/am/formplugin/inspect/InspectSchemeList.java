/*
 * Controls the inspection scheme list. Opening the list is cancelled unless the current user is
 * licensed for the app and the am_inspectscheme object. The executeinspect operation is tagged as
 * a manual run.
 */
package kd.tmc.am.formplugin.inspect;

import kd.bos.context.RequestContext;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.license.LicenseServiceHelper;

public class InspectSchemeList extends AbstractListPlugin {

    public static final String AM_APP_ID = "/LSWD74E9D/Q";
    private static final Log logger = LogFactory.getLog(InspectSchemeList.class);

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);

        // The license result carries the pass flag, a message and a form to show instead; when
        // access is denied, all of these go to the event.
        LicenseCheckResult appBizLicense = LicenseServiceHelper.checkByAppAndBizObj(AM_APP_ID, "am_inspectscheme", RequestContext.get().getCurrUserId());

        if (!appBizLicense.getHasLicense()) {
            logger.info("InspectSchemeList checkByAppAndBizObj fail.");
            e.setCancel(true);
            e.setCancelMessage(appBizLicense.getMsg());
            e.setCancelFormShowParameter(appBizLicense.getCancelFormShowParameter());
        } else {
            logger.info("InspectSchemeList checkByAppAndBizObj pass.");
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        // Before executeinspect runs, its options get executetype set to "hand"; all other
        // operations pass through unchanged.
        if ("executeinspect".equals(op.getOperateKey())) {
            op.getOption().setVariableValue("executetype", "hand");
        }
    }
}
