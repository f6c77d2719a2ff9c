/*
 * Adds an audited listing change to every ancestor in the contract listing tree and collects each
 * touched ancestor in the caller's list for a later save.
 */
package kd.pmgt.pmct.business.helper;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 合同清单工具类
 */
public class ContractListHelper {

    /**
     * 审核时把变更金额逐级累加到上级清单，直到顶层
     *
     * @param listUpdateList   待更新清单（已在其中的上级清单直接修改该实例，否则加载后加入）
     * @param parentListing    上级清单
     * @param changedTaxAmount 含税变更金额
     * @param changedAmount    不含税变更金额
     */
    public static void updateContractParentDataOnAudit(List<DynamicObject> listUpdateList, DynamicObject parentListing,
            BigDecimal changedTaxAmount, BigDecimal changedAmount) {
        while (parentListing != null) {
            DynamicObject listing = null;
            // Reusing an instance already in the list keeps repeated changes to one ancestor
            // cumulative; e.g. two children that each add 10 leave the parent at +20, not two
            // copies at +10.
            for (DynamicObject updateListing : listUpdateList) {
                if (updateListing.getPkValue().equals(parentListing.getPkValue())) {
                    listing = updateListing;
                    break;
                }
            }
            if (listing == null) {
                // Loaded ancestors are added to the list for the caller to save; this method
                // itself saves nothing.
                listing = BusinessDataServiceHelper.loadSingle(parentListing.getPkValue(), "pmct_contractlist");
                listUpdateList.add(listing);
            }
            listing.set("chgoftaxamount", listing.getBigDecimal("chgoftaxamount").add(changedTaxAmount));
            listing.set("lstoftaxamount", listing.getBigDecimal("lstoftaxamount").add(changedTaxAmount));
            listing.set("latestamount", listing.getBigDecimal("latestamount").add(changedAmount));
            // Moves up one level; the loop ends at a listing with no parent.
            parentListing = listing.getDynamicObject("parent");
        }
    }
}
