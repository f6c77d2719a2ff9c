/*
 * Validates strategic agreement bills: on save or submit it enforces fields that become required
 * when a related checkbox or scope choice is set, plus a date order rule, and on unaudit it
 * rejects agreements still referenced by other bills. dynamicValidator performs the required
 * checks: given a flag and any number of values, it throws on the first empty one, which stops the
 * whole validation rather than just the current bill. The unaudit path instead adds a per-bill
 * error naming the referencing bill type.
 */
package kd.pmgt.pmct.opplugin.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;

/**
 * 保存校验
 */
public class StrategicAgreementValidator extends AbstractValidator {

    /**
     * 校验动态属性实例（使用):
     *
     * @param type Boolean 判断属性值是否要必录Boolean type=true,必录 type=false 为空为正常
     * @param value Object 属性值
     * @param message String
     * @throws KDBizException
     */
    protected void dynamicValidator(ExtendedDataEntity dataEntity, Boolean type, String message, Object... value)
        throws KDBizException {
        // When the flag is false nothing is checked, so every value may be empty.
        if (type) {
            for (int i = 0; i < value.length; i++) {
                if (value[i] instanceof BigDecimal) {
                    // A zero amount counts as empty and is the one case that also records a fatal
                    // error on the bill before throwing; callers that pass BigDecimal.ZERO
                    // therefore turn the flag itself into the failure condition.
                    if (BigDecimal.ZERO.compareTo((BigDecimal)value[i]) == 0) {
                        this.addFatalErrorMessage(dataEntity,
                            String.format(
                                ResManager.loadKDString("%s不能为空。", "StrategicAgreementValidator_19",
                                    "pmgt-pmct-opplugin", new Object[0]),
                                message));
                        throw new KDBizException(String.format(
                            ResManager.loadKDString("%s不能为空。", "StrategicAgreementValidator_19",
                                "pmgt-pmct-opplugin", new Object[0]),
                            message));
                    }
                } else if (value[i] instanceof Date) {
                    if (value[i] == null) {
                        throw new KDBizException(String.format(
                            ResManager.loadKDString("%s不能为空。", "StrategicAgreementValidator_19",
                                "pmgt-pmct-opplugin", new Object[0]),
                            message));
                    }
                } else if (value[i] instanceof String) {
                    // Only the empty string counts as empty; a string of spaces passes.
                    if (value[i].equals("")) {
                        throw new KDBizException(String.format(
                            ResManager.loadKDString("%s不能为空。", "StrategicAgreementValidator_19",
                                "pmgt-pmct-opplugin", new Object[0]),
                            message));
                    }
                } else if (value[i] == null) {
                    // A null value matches none of the instanceof branches and lands here, so null
                    // dates, strings and amounts are all rejected.
                    throw new KDBizException(String.format(
                        ResManager.loadKDString("%s不能为空。", "StrategicAgreementValidator_19",
                            "pmgt-pmct-opplugin", new Object[0]),
                        message));
                }
            }
        }
    }

    @Override
    public void validate() {

        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        String operationKey = this.getOperateKey();
        // 保存
        if ("submit".equals(operationKey) || "save".equals(operationKey)) {
            // Bills are checked in turn, and the first failure that throws ends validation for the
            // remaining bills as well.
            for (int i = 0; i < dataEntities.length; i++) {
                ExtendedDataEntity dataEntry = dataEntities[i];
                /**合同主要信息*/
                // 是否框架金额
                Boolean isAgreementAmount = dataEntry.getDataEntity().getBoolean("isagreementamount");
                // 协议总价
                BigDecimal agreementAmount = dataEntry.getDataEntity().getBigDecimal("agreementamount");

                // The agreement total is required, and must be non-zero, only when the framework
                // amount flag is set.
                this.dynamicValidator(dataEntry, isAgreementAmount,
                    ResManager.loadKDString("协议总价", "StrategicAgreementValidator_1", "pmgt-pmct-opplugin"),
                    agreementAmount);

                // 协议关键日期
                Boolean verifyValid = dataEntry.getDataEntity().getBoolean("verifyvalid");
                // 签约日期
                Date contractDate = dataEntry.getDataEntity().getDate("contractdate");
                // 协议有效开始日期
                Date agreementValidDate = dataEntry.getDataEntity().getDate("agreementvaliddate");
                // 协议有效结束日期
                Date agreementExpireDate = dataEntry.getDataEntity().getDate("agreementexpiredate");
                // 合同关键日期
                this.dynamicValidator(dataEntry, verifyValid,
                    ResManager.loadKDString("签约日期", "StrategicAgreementValidator_2", "pmgt-pmct-opplugin"),
                    contractDate);
                // 协议关键日期
                this.dynamicValidator(dataEntry, verifyValid,
                    ResManager.loadKDString("协议有效开始日期", "StrategicAgreementValidator_15", "pmgt-pmct-opplugin"),
                    agreementValidDate);
                // With verifyvalid set, the signing date and both validity dates are each
                // required, checked in that order, so the first missing one is named in the error.
                this.dynamicValidator(dataEntry, verifyValid,
                    ResManager.loadKDString("协议有效结束日期", "StrategicAgreementValidator_16", "pmgt-pmct-opplugin"),
                    agreementExpireDate);

                /**续约相关*/
                // 协议续约
                Boolean reNew = dataEntry.getDataEntity().getBoolean("renew");
                // 协议延迟日期
                Date agreementDelayDate = dataEntry.getDataEntity().getDate("agreementdelaydate");
                // 协议续约说明
                String reNewStatement = dataEntry.getDataEntity().getString("renewstatement");
                // Renewal needs both a delay date and a renewal statement; whichever is missing,
                // the message names the renewal group rather than the field.
                this.dynamicValidator(dataEntry, reNew,
                    ResManager.loadKDString("续约相关", "StrategicAgreementValidator_3", "pmgt-pmct-opplugin"),
                    agreementDelayDate, reNewStatement);

                // 协议延迟日期行为校验
                Date agreementOriDate = dataEntry.getDataEntity().getDate("agreementoridate");
                // The check runs only when both dates exist, and the delay date must fall strictly
                // after the original end date, so the same day is rejected. It throws without
                // adding a message to the bill.
                if (agreementOriDate != null && agreementDelayDate != null) {
                    if (agreementOriDate.compareTo(agreementDelayDate) >= 0) {
                        throw new KDBizException(
                            ResManager.loadKDString("协议延迟日期不得早于原协议结束日期。", "StrategicAgreementValidator_18", "pmgt-pmct-opplugin"));

                    }
                }
                /**变更适用组织*/
                // 变更适用范围相关
                Boolean reNewOrgScope = dataEntry.getDataEntity().getBoolean("reneworgscope");
                // 重新选择适用业务单元范围
                String reSetAdaptScope = dataEntry.getDataEntity().getString("resetadaptescope");
                // 适用业务单元范围变更说明
                String orgChangedStatement = dataEntry.getDataEntity().getString("orgchangedstatement");
                // Changing the applicable organizations requires both the new scope selection and
                // the change statement.
                this.dynamicValidator(dataEntry, reNewOrgScope,
                    ResManager.loadKDString("变更适用组织相关", "StrategicAgreementValidator_5", "pmgt-pmct-opplugin"),
                    reSetAdaptScope, orgChangedStatement);
                /**变更乙方范围*/
                // 变更乙方范围
                Boolean reNewPartBScope = dataEntry.getDataEntity().getBoolean("renewpartbscope");
                // 重新选择乙方范围
                String reSetPartBScope = dataEntry.getDataEntity().getString("resetpartbscope");

                // Changing the party B scope requires the newly chosen scope.
                this.dynamicValidator(dataEntry, reNewPartBScope,
                    ResManager.loadKDString("变更乙方范围相关", "StrategicAgreementValidator_6", "pmgt-pmct-opplugin"),
                    reSetPartBScope);

                /**变更价格相关*/
                // 变更单价
                Boolean reNewPriceScope = dataEntry.getDataEntity().getBoolean("renewpricescope");
                // 明细报价说明
                String detailPriceStatement = dataEntry.getDataEntity().getString("detailpricestatement");
                // Changing prices requires only the detail price statement.
                this.dynamicValidator(dataEntry, reNewPriceScope,
                    ResManager.loadKDString("变更价格相关", "StrategicAgreementValidator_7", "pmgt-pmct-opplugin"),
                    detailPriceStatement);

                /**适用业务单元范围*/
                String adaptScope = dataEntry.getDataEntity().getString("adaptescope");
                String resetAdapteScope = dataEntry.getDataEntity().getString("resetadaptescope");
                DynamicObjectCollection orgScopeEntry = dataEntry.getDataEntity()
                    .getDynamicObjectCollection("orgscopeentry");
                // 指定
                if ("B".equals(adaptScope) || "B".equals(resetAdapteScope)) {
                    // 只要有一行分录的组织为空即为真
                    boolean anyMatch = orgScopeEntry.stream().anyMatch(org -> {
                        DynamicObject orgDynamicObject = org.getDynamicObject("scopeorg");
                        return null == orgDynamicObject;
                    });
                    // With scope "B" chosen in either the original or the reset field, any row
                    // without an organization makes anyMatch true, and passing zero then fails the
                    // check; an empty entry list gives false and passes.
                    this.dynamicValidator(dataEntry, anyMatch,
                        ResManager.loadKDString("已勾选特定范围设置，适用组织范围不能为空。", "StrategicAgreementValidator_8", "pmgt-pmct-opplugin"),
                        BigDecimal.ZERO);

                }

                /**乙方范围*/
                String partBScope = dataEntry.getDataEntity().getString("partbscope");
                String resetPartBScope = dataEntry.getDataEntity().getString("resetpartbscope");
                DynamicObjectCollection partBScopeEntry = dataEntry.getDataEntity()
                    .getDynamicObjectCollection("partbscopeentry");

                if ("B".equals(partBScope) || "B".equals(resetPartBScope)) {

                    boolean anyMatch = partBScopeEntry.stream().anyMatch(supplier -> {
                        DynamicObject supplierDynamicObject = supplier.getDynamicObject("supplier");
                        return supplierDynamicObject == null;
                    });
                    // Same rule for the party B scope: with "B" chosen, any row whose supplier is
                    // empty fails, and an empty list passes.
                    this.dynamicValidator(dataEntry, anyMatch,
                        ResManager.loadKDString("已勾选特定范围设置，适用组织范围不能为空。", "StrategicAgreementValidator_8", "pmgt-pmct-opplugin"),
                        BigDecimal.ZERO);
                }

            }
            // 反审核
        } else if ("unaudit".equals(operationKey)) { // 只允许未被其他单据引用的战略协议反审核
            // References are checked once for the whole batch on the F7 entity, with references
            // from "pmct_contdocbill" ignored so those bills do not block unaudit.
            Object[] idPkObject = Arrays.stream(dataEntities).map(o -> o.getDataEntity().getPkValue()).toArray();
            List<String> ignoreEntityIds = new ArrayList<>(1);
            ignoreEntityIds.add("pmct_contdocbill");
            Map<Object, BaseDataCheckRefrenceResult> map = BaseDataRefrenceHelper
                .checkRefrenced("pmct_strategicagreementf7", idPkObject, ignoreEntityIds, null, null);
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject strategicAgreement = dataEntity.getDataEntity();
                Object pkValue = strategicAgreement.getPkValue();
                // Only agreements found in the result get an error; unreferenced ones unaudit
                // normally.
                if (!map.isEmpty() && map.containsKey(pkValue)) {
                    BaseDataCheckRefrenceResult referResult = map.get(pkValue);
                    // The error uses the referencing entity's display name with the localized "模板"
                    // text removed, and one referencing type is reported per agreement.
                    String refFormId = referResult.getRefenceKey().getRefEntityKey();
                    MainEntityType refMainType = EntityMetadataCache.getDataEntityType(refFormId);
                    String billName = refMainType.getDisplayName().toString();

                    addErrorMessage(dataEntity,
                        String.format(
                            ResManager.loadKDString("当前战略协议已被单据“%s”引用，不能执行此操作。", "StrategicAgreementValidator_12",
                                "pmgt-pmct-opplugin"),
                            billName.replace(
                                ResManager.loadKDString("模板", "StrategicAgreementValidator_13", "pmgt-pmct-opplugin"),
                                "")));
                }
            }

        }
    }
}
