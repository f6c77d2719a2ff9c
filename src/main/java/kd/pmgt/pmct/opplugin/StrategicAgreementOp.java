/*
 * Operation plugin for strategic agreements: it declares the fields the validator reads and
 * registers StrategicAgreementValidator.
 */
package kd.pmgt.pmct.opplugin;

import java.util.Arrays;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.pmgt.pmct.opplugin.validator.StrategicAgreementValidator;

/**
 * 战略协议服务插件（pmct_strategicagreement）：保存、提交、反审核校验
 */
public class StrategicAgreementOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // The framework loads only the listed fields for the operation, so any new field the
        // validator reads must be added here.
        e.getFieldKeys().addAll(Arrays.asList("isagreementamount", "agreementamount", "verifyvalid", "contractdate",
                "agreementvaliddate", "agreementexpiredate", "renew", "agreementdelaydate", "renewstatement",
                "agreementoridate", "reneworgscope", "resetadaptescope", "orgchangedstatement", "renewpartbscope",
                "resetpartbscope", "renewpricescope", "detailpricestatement", "adaptescope", "partbscope",
                "orgscopeentry", "scopeorg", "partbscopeentry", "supplier"));
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Added with no operation check of its own.
        e.addValidator(new StrategicAgreementValidator());
    }
}
