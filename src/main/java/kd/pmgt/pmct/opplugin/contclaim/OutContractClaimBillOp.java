/*
 * Writes the effects of an outward contract claim bill back to its contract and contract listings,
 * checks amount limits, and keeps project budget and payment plans in step with the bill's status.
 * On audit of a bill that needs settlement, the claim amounts are added to the contract totals.
 * Each listing row then updates an existing pmct_contractlist record, or creates a new leaf or
 * non-detail listing. Within one card entry, non-detail listings are built first so new leaf rows
 * can find those parents in a shared map. In the operation transaction, budget execution is
 * updated for submit, unsubmit, audit and unaudit. Audit also creates a fund plan change bill and
 * saves the pay plan, and unaudit restores the pay plan entries.
 */
package kd.pmgt.pmct.opplugin.contclaim;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.business.helper.ContractPayItemHelper;
import kd.pmgt.pmbs.business.helper.ProBudgetControlHelper;
import kd.pmgt.pmbs.common.enums.ContractControlEnum;
import kd.pmgt.pmbs.common.enums.PayPlanSourceEnum;
import kd.pmgt.pmbs.common.enums.PerformAmountTypeEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.CurrencyHelper;
import kd.pmgt.pmbs.common.utils.NumberHelper;
import kd.pmgt.pmbs.common.utils.TypeUtils;
import kd.pmgt.pmbs.common.utils.budget.BudgetValidateAndUpdateHelper;
import kd.pmgt.pmbs.common.utils.budget.PerformBillInfo;
import kd.pmgt.pmbs.common.utils.budget.PerformBillInfoBuilder;
import kd.pmgt.pmct.business.helper.ContractListHelper;
import kd.pmgt.pmct.business.helper.FundPlanChangeHelper;
import kd.pmgt.pmct.business.helper.UnAuditHelper;
import kd.pmgt.pmct.opplugin.AbstractReverseWritingPmctContractOp;
import kd.pmgt.pmct.opplugin.validator.ContractRelationBillUnAuditValidator;

public class OutContractClaimBillOp extends AbstractReverseWritingPmctContractOp {

	/**
	 * Comma-joined field list,
	 * "totalclaimamount,totalclaimoftaxamount,totalamount,totaloftaxamount,lstavgtaxrate", so the
	 * contract load in reverseWritingToContract reads only these five fields; any further contract
	 * field written there must be added here or it will not be loaded.
	 */
	private static String selector = Stream
			.of("totalclaimamount", "totalclaimoftaxamount", "totalamount", "totaloftaxamount", "lstavgtaxrate")
			.collect(Collectors.joining(","));

	/**
	 * One helper per plugin instance, used only by generateFundPlanChangeObj to build the fund
	 * plan change bill that is saved on audit.
	 */
	protected FundPlanChangeHelper fundPlanChangeHelper = new FundPlanChangeHelper();
	

	/**
	 * Adds every header, listing-entry and pay-plan-entry field key that the methods below read,
	 * so the operation loads them onto the bill objects; a key left out here would not be
	 * available to the get calls later.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fields = e.getFieldKeys();
		fields.add("project");
		fields.add("contract");
		fields.add("claimamount");
		fields.add("claimoftaxamount");
		fields.add("period");
		fields.add("issettle");
		fields.add("budgetitem");
		fields.add("paydirection");
		fields.add("id");
		fields.add("currency");
		fields.add("stdcurrency");
		fields.add("exchangerate");
		fields.add("creator");
		fields.add("createtime");
		fields.add("auditor");
		fields.add("auditdate");
		fields.add("billno");
		fields.add("billname");
		fields.add("isneedsettle");
		fields.add("afteroftaxamount");
		fields.add("avgtaxrate");
		fields.add("ismultirate");
		fields.add("kapianentry");
		fields.add("entryentity");
		fields.add("subclaimtype");
		fields.add("listid");
		fields.add("changecount");
		fields.add("thisafteroftaxamount");
		fields.add("newlistingid");
		fields.add("superlistingid");
		fields.add("parentlisting");
		fields.add("listnumber");
		fields.add("listname");
		fields.add("amount");
		fields.add("tax");
		fields.add("oftax");
		fields.add("remark");
		fields.add("listmodelid");
		// 清单
		fields.add("beaffectedcount");
		fields.add("afterclaimoftaxprice");
		fields.add("measureunit");
		fields.add("qty");
		fields.add("price");
		fields.add("subtaxrate");
		fields.add("rateobj");
		fields.add("oftaxprice");
		fields.add("materiel");
		fields.add("sysnum");
		fields.add("cmptype");
		fields.add("listingbudgetitem");
		fields.add("primaryoftaxamount");

		// 付款计划
		fields.add("claimpayplanentry");
		fields.add("supplier");
		fields.add("paytype");
		fields.add("payfeq");
		fields.add("payway");
		fields.add("paypercent");
		fields.add("payamountoftax");
		fields.add("planpaytime");
		fields.add("seq");
		fields.add("conplanitemid");
		fields.add("nodesetting");
		fields.add("ctrlstrategy");
		fields.add("nodesettingsource");
		fields.add("taskcompletestate");
	}

	/**
	 * Reloads the contract with only the selector fields and adds this bill's amounts on audit.
	 * The contract is saved at the end for every operation key, unchanged when the audit branch is
	 * skipped.
	 */
	@Override
	public void reverseWritingToContract(String operationKey, DynamicObject dataEntity) {
		// 更新合同
		DynamicObject contract = BusinessDataServiceHelper.loadSingle(dataEntity.getDynamicObject("contract").getPkValue(),
				"pmct_outcontract", selector);
		// 合同单据
		BigDecimal totalClaimAmount = contract.getBigDecimal("totalclaimamount");
		BigDecimal totalClaimOfTaxAmount = contract.getBigDecimal("totalclaimoftaxamount");
		BigDecimal totalAmount = contract.getBigDecimal("totalamount");
		BigDecimal totalOfTaxAmount = contract.getBigDecimal("totaloftaxamount");
		// 计量单
		BigDecimal claimAmount = dataEntity.getBigDecimal("claimamount");
		BigDecimal claimOfTaxAmount = dataEntity.getBigDecimal("claimoftaxamount");

		boolean isNeedSettle = dataEntity.getBoolean("isneedsettle");

		// Amounts are only ever added here; nothing in this method subtracts on other operation
		// keys, and bills that do not need settlement leave the contract totals as they are.
		if (operationKey.equals("audit") && isNeedSettle) {
			// The untaxed claim amount goes into both the claim total and the contract total, e.g.
			// totalamount 1000 and claimamount 200 give 1200, and likewise for the taxed pair.
			contract.set("totalclaimamount", totalClaimAmount.add(claimAmount));
			contract.set("totalclaimoftaxamount", totalClaimOfTaxAmount.add(claimOfTaxAmount));
			contract.set("totalamount", totalAmount.add(claimAmount));
			contract.set("totaloftaxamount", totalOfTaxAmount.add(claimOfTaxAmount));

			boolean isMultiRate = dataEntity.getBoolean("ismultirate");
			// The contract's listing average tax rate is replaced by the bill's average rate only
			// for multi-rate bills; otherwise the stored value stays.
			if (isMultiRate) {
				contract.set("lstavgtaxrate", dataEntity.get("avgtaxrate"));
			}

			// Each card entry row is one listing model and holds its listing rows in the
			// entryentity sub-collection.
			DynamicObjectCollection cardEntry = (DynamicObjectCollection) dataEntity.get("kapianentry");

			List<DynamicObject> listUpdateList = new ArrayList<>();
			List<DynamicObject> listAddList = new ArrayList<>();

			// Listing changes from all card entries go into two shared lists, so storage is
			// touched once for updates and once for inserts after the loop.
			for (int i = 0; i < cardEntry.size(); i++) {
				DynamicObjectCollection subEntries = cardEntry.get(i).getDynamicObjectCollection("entryentity");

				// 工单清单修订量确认
				// 清单新增
				HashMap<String,DynamicObject> newListingMap = new HashMap<String,DynamicObject>(16);
				// 处理无明细级清单新增
				addNotDetailListing(dataEntity, contract, subEntries, listAddList,newListingMap);
				addListingByChangeType(dataEntity, contract, subEntries, listUpdateList, listAddList,newListingMap);
			}
			// Existing records are written with update, while new records go through save using
			// the entity type of the first added item, which is pmct_contractlist for every item
			// the helpers add; the empty checks also keep get(0) from running on an empty list.
			if (!listUpdateList.isEmpty())
				SaveServiceHelper.update(listUpdateList.toArray(new DynamicObject[listUpdateList.size()]));
			if (!listAddList.isEmpty()) {
				SaveServiceHelper.save(listAddList.get(0).getDataEntityType(), listAddList.toArray());
			}
		}
		// 保存合同
		SaveServiceHelper.save(new DynamicObject[] { contract });
	}

	/**
	 * 根据变更单类型更新清单
	 * @param dataEntity
	 * @param contract
	 * @param subentrys
	 * @param listUpdateList
	 * @param listaddList
	 * @param newListingMap 
	 */
	protected void addListingByChangeType(DynamicObject dataEntity, DynamicObject contract, DynamicObjectCollection subentrys,
			List<DynamicObject> listUpdateList, List<DynamicObject> listaddList, Map<String, DynamicObject> newListingMap) {
		// Dispatches each listing row by subclaimtype: 0 is a quantity change, 1 is a price
		// change, and 2 adds a new leaf listing. Rows of type 3 are handled by
		// addNotDetailListing, and any other value is ignored.
		for (int k = 0; k < subentrys.size(); k++) {

			DynamicObject subEntry = subentrys.get(k);

			// 变更单类型 subclaimtype
			int claimType = TypeUtils.nullToInt(subEntry.get("subclaimtype"));

			if (claimType == 0) {
				// 数量变更
				DynamicObject listing = (DynamicObject) subEntry.get("listid");
				// 将变更后数量分解到查询出的主清单上。
				if (listing != null) {
					// Reloads the full pmct_contractlist record by primary key so the accumulated
					// fields read below hold their stored values and the whole record can go to
					// update.
					listing = BusinessDataServiceHelper.loadSingle(listing.getPkValue(),
							EntityMetadataCache.getDataEntityType("pmct_contractlist"));
					// 是否变更
					listing.set("ischanged", true);
					// 是否有效
					listing.set("enable", 1);

					// 变更后数量=变更前数量+变更数量
					// 清单-工程量变更数量
					double changeqty = TypeUtils.StringToDouble(listing.get("changeqty"));
					// 当前变更后含税金额
					BigDecimal curChangedTaxAmount = (BigDecimal) subEntry.get("thisafteroftaxamount");
					// Quantity changes accumulate on the listing, e.g. a stored changeqty of 5
					// plus a changecount of 3 stores 8; the value is kept as a double.
					changeqty += TypeUtils.StringToDouble(subEntry.get("changecount"));
					listing.set("changeqty", changeqty);

					// 累计工程量变更金额
					BigDecimal changedTaxAmount = (BigDecimal) listing.get("chgoftaxamount");
					// The running total of taxed change amounts grows by this row's taxed amount
					// after change.
					listing.set("chgoftaxamount", changedTaxAmount.add(curChangedTaxAmount));

					// 清单-最新金额
					// 最新金额=金额+变更金额（变更不改税率，直接计算不含税金额）
					BigDecimal taxrate = subEntry.getBigDecimal("subtaxrate");
					DynamicObject currency = dataEntity.getDynamicObject("currency");
					int pricePrecision = currency != null ? currency.getInt("priceprecision") : 10;
					// Strips tax from this change: the taxed amount is divided by 1 + rate/100,
					// rounded half-up to the bill currency's price precision, or to 10 places when
					// the bill has no currency. For example, 113 at a rate of 13 gives 113 / 1.13
					// = 100.
					BigDecimal curChangedAmount = NumberHelper.divide(curChangedTaxAmount, BigDecimal.ONE.add(taxrate.divide(new BigDecimal("100"))), pricePrecision, RoundingMode.HALF_UP);
					// The latest amount is built from the row's own amount, not the listing's,
					// plus the untaxed change, e.g. 1000 + 100 = 1100.
					listing.set("latestamount", subEntry.getBigDecimal("amount").add(curChangedAmount));

					// 合计数量
					double totalQty = TypeUtils.StringToDouble(listing.get("qty")) + changeqty;
					listing.set("totalqty", totalQty);
					// 累计工程量
					BigDecimal lastTotalChangedTaxAmount = listing.getBigDecimal("lstoftaxamount");
					// The accumulated taxed quantity amount also absorbs this change, and the new
					// total is the numerator of the average price below.
					BigDecimal totalChangedTaxAmount = lastTotalChangedTaxAmount.add(curChangedTaxAmount);
					listing.set("lstoftaxamount", totalChangedTaxAmount);

					// 平均含税单价
					if (BigDecimal.ZERO.compareTo(BigDecimal.valueOf(totalQty)) != 0) {
						BigDecimal avgTaxPrice = NumberHelper.divide(totalChangedTaxAmount, BigDecimal.valueOf(totalQty),
								10, RoundingMode.HALF_UP);
						listing.set("avgtaxprice", avgTaxPrice);
					}

					// The stored parent reference and both amounts of this change go to
					// ContractListHelper, which is also given listUpdateList.
					DynamicObject parentListing = listing.getDynamicObject("parent");
					if (parentListing != null) {
						// 更新父节点 数量/最新金额/合计数量/累计工程量 累计工程量变更金额
						ContractListHelper.updateContractParentDataOnAudit(listUpdateList, parentListing, curChangedTaxAmount, curChangedAmount);
					}

					// Queued for the batched update in reverseWritingToContract rather than saved
					// one by one.
					listUpdateList.add(listing);
				}
			} else if (claimType == 1) {
				// 单价变更
				DynamicObject listing = (DynamicObject) subEntry.get("listid");
				// 将变更后数量分解到查询出的主清单上。
				if (listing != null) {
					// Reloaded by primary key for the same reason as in the quantity branch, so
					// the accumulated fields start from stored values.
					listing = BusinessDataServiceHelper.loadSingle(listing.getPkValue(),
							EntityMetadataCache.getDataEntityType("pmct_contractlist"));
					// 是否变更
					listing.set("ischanged", true);
					listing.set("enable", 1);
					// 影响数量=影响数量+影响数量
					BigDecimal effectQty = subEntry.getBigDecimal("beaffectedcount");
					// 清单-工程量变更影响数量
					BigDecimal lastChangedEffectQty = listing.getBigDecimal("chgeffectqty");
					// The affected quantity accumulates, e.g. a stored 4 plus a row value of 2
					// gives 6.
					listing.set("chgeffectqty", effectQty.add(lastChangedEffectQty));

					// 当前含税单价=变更后含税单价
					listing.set("curtaxprice", subEntry.getBigDecimal("afterclaimoftaxprice"));

					// 当前变更后含税金额
					BigDecimal curChangedTaxAmount = subEntry.getBigDecimal("thisafteroftaxamount");

					// 累计工程量变更金额=原累计工程量变更金额+当前含税金额
					BigDecimal changedTaxAmount = (BigDecimal) listing.get("chgoftaxamount");
					listing.set("chgoftaxamount", changedTaxAmount.add(curChangedTaxAmount));

					// 清单-最新金额
					// 最新金额=金额+变更金额（变更不改税率，直接计算不含税金额）
					BigDecimal taxrate = subEntry.getBigDecimal("subtaxrate");
					DynamicObject currency = dataEntity.getDynamicObject("currency");
					int pricePrecision = currency != null ? currency.getInt("priceprecision") : 10;
					// Same tax stripping and precision rule as in the quantity branch: taxed
					// change divided by 1 + rate/100.
					BigDecimal curChangedAmount = NumberHelper.divide(curChangedTaxAmount, BigDecimal.ONE.add(taxrate.divide(new BigDecimal("100"))), pricePrecision, RoundingMode.HALF_UP);
					listing.set("latestamount", subEntry.getBigDecimal("amount").add(curChangedAmount));

					// 累计工程量
					BigDecimal lastTotalChangedTaxAmount = listing.getBigDecimal("lstoftaxamount");
					BigDecimal totalChangedTaxAmount = lastTotalChangedTaxAmount.add(curChangedTaxAmount);
					listing.set("lstoftaxamount", totalChangedTaxAmount);

					// 平均含税单价
					double totalQty = TypeUtils.StringToDouble(listing.get("totalqty"));
					if (BigDecimal.ZERO.compareTo(BigDecimal.valueOf(totalQty)) != 0) {
						BigDecimal avgTaxPrice = NumberHelper.divide(totalChangedTaxAmount, BigDecimal.valueOf(totalQty),
								10, RoundingMode.HALF_UP);
						listing.set("avgtaxprice", avgTaxPrice);
					}

					DynamicObject parentListing = listing.getDynamicObject("parent");
					if (parentListing != null) {
						// 更新父节点 数量/最新金额/合计数量/累计工程量 累计工程量变更金额
						ContractListHelper.updateContractParentDataOnAudit(listUpdateList, parentListing, curChangedTaxAmount, curChangedAmount);
					}
					
					listUpdateList.add(listing);
				}
			} else if (claimType == 2) {
				// 清单新增
				DynamicObject listing = new DynamicObject(EntityMetadataCache.getDataEntityType("pmct_contractlist"));
				listing.set("id", subEntry.get("newlistingid"));
				listing.set("isaddnew", true);

				// 父清单
				listing.set("listparentid", subEntry.getString("superlistingid"));

				listing.set("number", subEntry.get("listnumber"));
				listing.set("name", subEntry.get("listname"));
				// The unit of measure is optional; it is set from the row's reference only when
				// one is present.
				if (subEntry.get("measureunit") != null) {
					listing.set("measureunit", subEntry.getDynamicObject("measureunit").getPkValue());
				}
				listing.set("qty", subEntry.get("qty"));
				listing.set("totalqty", subEntry.get("qty"));
				listing.set("price", subEntry.get("price"));
				listing.set("amount", subEntry.get("amount"));
				listing.set("taxrate", subEntry.get("subtaxrate"));
				listing.set("rateobj", subEntry.get("rateobj"));
				listing.set("tax", subEntry.get("tax"));
				listing.set("taxprice", subEntry.get("oftaxprice"));
				listing.set("avgtaxprice", subEntry.get("oftaxprice"));
				listing.set("curtaxprice", subEntry.get("oftaxprice"));
				listing.set("oftax", subEntry.get("oftax"));
				listing.set("lstoftaxamount", subEntry.get("oftax"));
				listing.set("latestamount", subEntry.get("amount"));
				listing.set("desc", subEntry.get("remark"));

				// 清单模型id
				DynamicObject parentnode = (DynamicObject)subEntry.getParent();
				listing.set("listingmodel", parentnode.get("listmodelid"));

				listing.set("contractid", contract.getPkValue().toString());

				listing.set("enable", 1);
				listing.set("status", "C");

				listing.set("listingbudgetitem", subEntry.get("listingbudgetitem"));
				// The currency comes from the bill header, so the bill must have a currency when a
				// new listing is added.
				listing.set("currency", dataEntity.getDynamicObject("currency").getPkValue());
				listing.set("isleaf", true);

				if (subEntry.get("materiel") != null) {
					listing.set("material", subEntry.getDynamicObject("materiel").getPkValue());
				}

				// Sets level and parent in three cases. With an existing parent listing, the level
				// is one below it, e.g. under level 2 it becomes 3. Otherwise a non-zero
				// superlistingid must name a non-detail listing added earlier from the same card
				// entry. With neither, the listing is a top-level node at level 1.
				if (subEntry.getDynamicObject("parentlisting") != null) {
					listing.set("level", subEntry.getDynamicObject("parentlisting").getInt("level") + 1);
					listing.set("parent", subEntry.getDynamicObject("parentlisting").getPkValue());
				} else {
					if (subEntry.get("superlistingid") != null && subEntry.getLong("superlistingid") != 0) {
						DynamicObject superListing = newListingMap.get(String.valueOf(subEntry.getLong("superlistingid")));
						listing.set("level", superListing.getInt("level") + 1);
						listing.set("parent", subEntry.getLong("superlistingid"));
					} else {
						listing.set("level", 1);
						listing.set("parent", null);
					}
				}

				listing.set("sysnumber", subEntry.getString("sysnum"));

				listaddList.add(listing);

				// Parent totals are passed to the helper only when the parent is an existing
				// listing, using the new row's taxed and untaxed amounts; a parent that is itself
				// new in this bill gets no such update here.
				DynamicObject parentListing = subEntry.getDynamicObject("parentlisting");
				if (parentListing != null) {
					// 当前变更后含税金额
					BigDecimal curChangedTaxAmount = subEntry.getBigDecimal("oftax");
					BigDecimal curChangedAmount = subEntry.getBigDecimal("amount");
					// 更新父节点 数量/最新金额/合计数量/累计工程量 累计工程量变更金额
					ContractListHelper.updateContractParentDataOnAudit(listUpdateList, parentListing, curChangedTaxAmount, curChangedAmount);
				}
			}

		}
	}

	/**
	 * 新增无明细级清单
	 * @param dataEntity
	 * @param contract
	 * @param subentrys
	 * @param listaddList
	 * @param newListingMap 
	 */
	protected void addNotDetailListing(DynamicObject dataEntity, DynamicObject contract, DynamicObjectCollection subentrys,
			List<DynamicObject> listaddList, Map<String, DynamicObject> newListingMap) {
		// 记录需要更新层级的清单
		List<DynamicObject> updateLevelList = new ArrayList<>(10);
		for (int k = 0; k < subentrys.size(); k++) {
			
			DynamicObject subEntry = subentrys.get(k);
			// 变更单类型 subclaimtype
			int claimType = TypeUtils.nullToInt(subEntry.get("subclaimtype"));
			// 是否无明细级 
			if (claimType == 3) {
				// 新增无明细级清单
				DynamicObject listing = new DynamicObject(EntityMetadataCache.getDataEntityType("pmct_contractlist"));
				listing.set("id", subEntry.get("newlistingid"));
				listing.set("isaddnew", true);
				listing.set("isleaf", false);
				
				// 清单层级
				listing.set("listparentid", subEntry.get("superlistingid"));
				listing.set("parent", subEntry.get("superlistingid"));
				if (subEntry.getDynamicObject("parentlisting") != null) {
					// With an existing parent listing, the level is known at once as one below
					// that parent.
					listing.set("level", subEntry.getDynamicObject("parentlisting").getInt("level") + 1);
				} else {
					updateLevelList.add(listing);
				}

				listing.set("number", subEntry.get("listnumber"));
				listing.set("name", subEntry.get("listname"));
				
				listing.set("amount", subEntry.get("amount"));
				listing.set("tax", subEntry.get("tax"));
				listing.set("oftax", subEntry.get("oftax"));
				listing.set("lstoftaxamount", subEntry.get("oftax"));
				listing.set("desc", subEntry.get("remark"));

				// 清单模型id
				DynamicObject parentnode = (DynamicObject)subEntry.getParent();
				listing.set("listingmodel", parentnode.get("listmodelid"));

				listing.set("contractid", contract.getPkValue().toString());

				listing.set("enable", 1);
				listing.set("status", "C");

				listing.set("currency", dataEntity.getDynamicObject("currency").getPkValue());
				
				listing.set("sysnumber", subEntry.getString("sysnum"));

				listaddList.add(listing);
				// Registered under the string form of its new id, which is the key format used by
				// the lookups that take String.valueOf of a long parent id.
				newListingMap.put(subEntry.get("newlistingid").toString(), listing);
			}
		}
		
		// 更新清单层级
		for (DynamicObject listing : updateLevelList) {
			// A listing whose parent id is non-zero takes its level from that parent in the map,
			// so the parent must be a type-3 row of the same card entry. When parents are nested,
			// each must come before its child in the rows, because this list is walked in row
			// order.
			if (listing.get("listparentid") != null && listing.getLong("listparentid") != 0) {
				DynamicObject parent = newListingMap.get(String.valueOf(listing.getLong("listparentid")));
				listing.set("level", parent.getInt("level") + 1);
				continue;
			}
			// With no parent id, or an id of 0, the listing sits at level 1.
			listing.set("level", 1);
		}
	}

	/**
	 * Keeps the parent class's validators, then adds the related-bill unaudit validator, the claim
	 * validator and an inline validator. The inline validator checks each bill on unaudit, and
	 * checks all bills of the batch together on submit.
	 */
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.getValidators().add(new ContractRelationBillUnAuditValidator());
		
		e.addValidator(new ContractClaimValidator());

		e.getValidators().add(new AbstractValidator() {
			@Override
			public void validate() {
				ExtendedDataEntity[] dataEntities = this.getDataEntities();
				String key = this.getOperateKey();
				for (ExtendedDataEntity dataEntity : dataEntities) {
					if (StringUtils.equals("unaudit", key)) {
						validatePaymentApplyAmount(dataEntity);
						validateSettleAmount(dataEntity);
					}
				}
				if (StringUtils.equals("submit", key)) {
					validateContractRealAmount(dataEntities);
				}
			}

			// 校验对外合同累计付款申请金额是否超出含税合同总金额
			private void validatePaymentApplyAmount(ExtendedDataEntity dataEntity) {
				// Checks only bills that need settlement, whose unaudit reduces the contract total
				// against which payment applications were made.
				boolean needSettle = dataEntity.getDataEntity().getBoolean("isneedsettle");
				if (!needSettle) {
					return;
				}
				DynamicObject contract = dataEntity.getDataEntity().getDynamicObject("contract");

				DynamicObject contractType = contract.getDynamicObject("contracttype");
				// The contract type is loaded by primary key to read its payment-application
				// control setting; with no control, the check ends here.
				DynamicObject contType = BusinessDataServiceHelper.loadSingle(contractType.getPkValue(), "pmct_conttype");
				String amountControl = contType.getString("ammountcontrolapply");
				if(ContractControlEnum.NOTCONTROL.getValue().equals(amountControl))
					return;
				
				QFilter contractFilter = new QFilter("entryentity.entrycontract", "in", contract.getPkValue());
				QFilter statusFilter = new QFilter("billstatus", "in", new String[] {StatusEnum.UNCHECKED.getValue(), StatusEnum.CHECKED.getValue()});
				DynamicObjectCollection amountList = QueryServiceHelper.query("pmct_paymentapply", "entryentity.applyoftaxamount", new QFilter[] {contractFilter, statusFilter});
				// Sums the taxed apply amounts of every payment application entry on this contract
				// in unchecked or checked status; with no such entries the sum is zero.
				BigDecimal applyAmount = amountList.stream().map(dyn -> dyn.getBigDecimal("entryentity.applyoftaxamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
				
				BigDecimal originAmount = dataEntity.getDataEntity().getBigDecimal("primaryoftaxamount");
				// Exceeding the bill's original taxed amount gives a warning under remind control
				// and a blocking error under strict control, e.g. applications of 600 + 500 = 1100
				// against 1000. Any other control value adds no message.
				int compareResult = applyAmount.compareTo(originAmount);
				if(compareResult > 0) {
					if (ContractControlEnum.REMINDCONTROL.getValue().equals(amountControl)) {
						addWarningMessage(dataEntity, ResManager.loadKDString("该操作会导致合同的累计应付含税金额超出含税合同总金额，是否继续？", "OutContractClaimBillOp_0",
								"pmgt-pmct-opplugin"));
					} else if (ContractControlEnum.STRICTCONTROL.getValue().equals(amountControl)) {
						addErrorMessage(dataEntity, ResManager.loadKDString("该操作会导致合同的累计应付含税金额超出含税合同总金额。",
								"OutContractClaimBillOp_1", "pmgt-pmct-opplugin"));
					}
				}
			}
			
			// 校验对外合同累计结算金额是否超出含税合同总金额
			private void validateSettleAmount(ExtendedDataEntity dataEntity) {
				// Same pattern as the payment check, but it sums the taxed settlement amounts of
				// pmct_outcontract_settle bills on this contract and uses the type's settlement
				// control setting.
				boolean needSettle = dataEntity.getDataEntity().getBoolean("isneedsettle");
				if (!needSettle) {
					return;
				}
				DynamicObject contract = dataEntity.getDataEntity().getDynamicObject("contract");
				DynamicObject contractType = contract.getDynamicObject("contracttype");
				DynamicObject contType = BusinessDataServiceHelper.loadSingle(contractType.getPkValue(), "pmct_conttype");
				String amountControl = contType.getString("ammountcontrolsettle");
				if(ContractControlEnum.NOTCONTROL.getValue().equals(amountControl))
					return;
				
				QFilter contractFilter = new QFilter("contract", "in", contract.getPkValue());
				QFilter statusFilter = new QFilter("billstatus", "in", new String[] {StatusEnum.UNCHECKED.getValue(), StatusEnum.CHECKED.getValue()});
				DynamicObjectCollection amountList = QueryServiceHelper.query("pmct_outcontract_settle", "settleoftaxamount", new QFilter[] {contractFilter, statusFilter});
				BigDecimal settleAmount = amountList.stream().map(dyn -> dyn.getBigDecimal("settleoftaxamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
				
				BigDecimal originAmount = dataEntity.getDataEntity().getBigDecimal("primaryoftaxamount");
				int compareResult = settleAmount.compareTo(originAmount);
				if(compareResult > 0) {
					if (ContractControlEnum.REMINDCONTROL.getValue().equals(amountControl)) {
						addWarningMessage(dataEntity, ResManager.loadKDString("该操作会导致合同的累计结算含税金额超出含税合同总金额，是否继续？", "OutContractClaimBillOp_2",
								"pmgt-pmct-opplugin"));
					} else if (ContractControlEnum.STRICTCONTROL.getValue().equals(amountControl)) {
						addErrorMessage(dataEntity, ResManager.loadKDString("该操作会导致合同的累计结算含税金额超出含税合同总金额。",
								"OutContractClaimBillOp_3", "pmgt-pmct-opplugin"));
					}
				}
			}
			
			// 校验最新合同含税总金额不小于合同累计付款申请金额和累计结算金额
			private void validateContractRealAmount(ExtendedDataEntity[] dataEntities) {
				// Loads all referenced contracts and contract types in one call each, then
				// compares each bill's latest taxed contract amount with the contract's
				// accumulated apply and settle totals.
				Set<Object> contractIds = Arrays.stream(dataEntities).filter(o -> o.getDataEntity().getDynamicObject("contract") != null).map(o -> o.getDataEntity().getDynamicObject("contract").getPkValue()).collect(Collectors.toSet());
				DynamicObject[] contracts = BusinessDataServiceHelper.load(contractIds.toArray(), EntityMetadataCache.getDataEntityType("pmct_outcontract"));
				Set<Object> contractTypeIds = Arrays.stream(contracts).filter(o -> o.getDynamicObject("contracttype") != null).map(o -> o.getDynamicObject("contracttype").getPkValue()).collect(Collectors.toSet());
				DynamicObject[] contractTypes = BusinessDataServiceHelper.load(contractTypeIds.toArray(), EntityMetadataCache.getDataEntityType("pmct_conttype"));
				
				// Keys are unique because the ids came from sets, so toMap cannot meet duplicate
				// keys here.
				Map<Object, DynamicObject> contractMap = Arrays.stream(contracts).collect(Collectors.toMap(DataEntityBase::getPkValue, o -> o));
				Map<Object, DynamicObject> contractTypeMap = Arrays.stream(contractTypes).collect(Collectors.toMap(DataEntityBase::getPkValue, o -> o));
				for (ExtendedDataEntity dataEntity : dataEntities) {
					DynamicObject contract = dataEntity.getDataEntity().getDynamicObject("contract");
					// Skips bills without a contract, or whose contract was not returned by the
					// load.
					if (contract == null || !contractMap.containsKey(contract.getPkValue())) {
						continue;
					}
					contract = contractMap.get(contract.getPkValue());
					if (contract == null || contract.getDynamicObject("contracttype") == null 
							|| !contractTypeMap.containsKey(contract.getDynamicObject("contracttype").getPkValue())) {
						continue;
					}
					// Open contracts are never checked here.
					boolean isOpenContract = contract.getBoolean("openedcontract");
					if (isOpenContract)
						continue;
					DynamicObject contType = contractTypeMap.get(contract.getDynamicObject("contracttype").getPkValue());
					String applyAmountControl = contType.getString("ammountcontrolapply");
					String settleAmountControl = contType.getString("ammountcontrolsettle");
					if(!ContractControlEnum.NOTCONTROL.getValue().equals(applyAmountControl)) {
						BigDecimal applyAmount = contract.getBigDecimal("totalapplyoftaxamount");
						BigDecimal latestAmount = dataEntity.getDataEntity().getBigDecimal("afteroftaxamount");
						// For example, an accumulated apply total of 1200 against a latest amount
						// of 1000 adds a warning under remind control and an error under strict
						// control.
						int compareResult = applyAmount.compareTo(latestAmount);
						if(compareResult > 0) {
							if (ContractControlEnum.REMINDCONTROL.getValue().equals(applyAmountControl)) {
								addWarningMessage(dataEntity, ResManager.loadKDString("最新合同含税总金额不能小于合同累计付款申请金额，是否继续？", "OutContractClaimBillOp_4",
										"pmgt-pmct-opplugin"));
							} else if (ContractControlEnum.STRICTCONTROL.getValue().equals(applyAmountControl)) {
								addErrorMessage(dataEntity, ResManager.loadKDString("最新合同含税总金额不能小于合同累计付款申请金额。",
										"OutContractClaimBillOp_5", "pmgt-pmct-opplugin"));
							}
						}
					}
					if(!ContractControlEnum.NOTCONTROL.getValue().equals(settleAmountControl)) {
						BigDecimal settleAmount = contract.getBigDecimal("totalsettleoftaxamount");
						BigDecimal latestAmount = dataEntity.getDataEntity().getBigDecimal("afteroftaxamount");
						// Same rule for the accumulated settlement total, driven by the type's
						// separate settlement control setting.
						int compareResult = settleAmount.compareTo(latestAmount);
						if(compareResult > 0) {
							if (ContractControlEnum.REMINDCONTROL.getValue().equals(settleAmountControl)) {
								addWarningMessage(dataEntity, ResManager.loadKDString("最新合同含税总金额不能小于合同累计结算金额，是否继续？", "OutContractClaimBillOp_6",
										"pmgt-pmct-opplugin"));
							} else if (ContractControlEnum.STRICTCONTROL.getValue().equals(settleAmountControl)) {
								addErrorMessage(dataEntity, ResManager.loadKDString("最新合同含税总金额不能小于合同累计结算金额。",
										"OutContractClaimBillOp_7", "pmgt-pmct-opplugin"));
							}
						}
					}
				}
			}
		});
	}

	/**
	 * Runs the parent class's work first, then updates the budget, and then handles the pay plan
	 * for audit or unaudit.
	 */
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		String operationKey = e.getOperationKey();
		DynamicObject[] dataEntities = e.getDataEntities();
		// 提交、反提交、审核、反审核时更新项目预算执行数据
		if (StringUtils.equals(operationKey, "submit") || StringUtils.equals(operationKey, "unsubmit")
				|| StringUtils.equals(operationKey, "audit") || StringUtils.equals(operationKey, "unaudit")) {
			updateBudgetData(dataEntities, operationKey);
		}
		if (StringUtils.equals(operationKey, "audit")) {
			for (DynamicObject dataEntity : dataEntities) {
				// Reloads the stored bill by primary key so the pay plan helper receives a fully
				// loaded bill rather than the prepared fields only.
				DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(dataEntity.getPkValue(),
						"pmct_outclaimbill");
				// 生成付款计划变更单
				generateFundPlanChangeObj(dataEntity);
				// 保存业务付款计划
				if (dynamicObject.getBoolean("isneedsettle")) {
					ContractPayItemHelper.save(dynamicObject,PayPlanSourceEnum.CLAIM);
				} else {
					ContractPayItemHelper.save(dynamicObject,PayPlanSourceEnum.CLAIM,
							dynamicObject.getDynamicObject("contract").getPkValue());
				}
			}
		} else if (StringUtils.equals(operationKey, "unaudit")) {
			for (DynamicObject dataEntity : dataEntities) {
				// 回写反审核, 给付款计划条目回写成反审核前的金额
				returnPayPlan(dataEntity);
			}
		}
	}

	/**
	 * First deletes the pay plan items that were generated automatically, then reloads the bill
	 * and passes its pay plan entries to the helper that restores the last version's data.
	 */
	private void returnPayPlan(DynamicObject dataEntity) {
		// 删除自动生成的付款计划条目
		UnAuditHelper.deleteClaimAutogeneratedItem(dataEntity);
		// 新单据业务付款计划
		DynamicObject bill = BusinessDataServiceHelper.loadSingle(dataEntity.getPkValue(),
				EntityMetadataCache.getDataEntityType("pmct_outclaimbill"));
		DynamicObjectCollection payPlanEntry = bill.getDynamicObjectCollection("claimpayplanentry");
		// 更新反审核前版本数据为审核版本
		UnAuditHelper.updateLastVersionData(bill, payPlanEntry);
	}
	
	/**
	 * 生成付款计划变更单
	 * @param dynamicObject
	 */
	private void generateFundPlanChangeObj(DynamicObject dynamicObject) {
		// The bill and contract ids are read from the passed object before the variable is
		// reassigned to the reloaded bill, and the bill id serves as both the source id and
		// sourcebillid.
		Object sourceId = dynamicObject.getPkValue();
		Object contractId = ((DynamicObject)dynamicObject.get("contract")).getPkValue();
		String changeType = PayPlanSourceEnum.CLAIM.getValue();
		dynamicObject = BusinessDataServiceHelper.loadSingle(dynamicObject.getPkValue(), "pmct_outclaimbill");
		DynamicObjectCollection customEntries = dynamicObject.getDynamicObjectCollection("claimpayplanentry");
		// Built from the reloaded bill's pay plan entries with the claim change type.
		DynamicObject fundPlanChangeObj = fundPlanChangeHelper.buildFundPlanChangeEntry(sourceId, contractId, changeType, customEntries.toArray(new DynamicObject[0]), "pmct_outclaimbill", true);
		// 来源单据id
		fundPlanChangeObj.set("sourcebillid", dynamicObject.getPkValue());
		SaveServiceHelper.save(new DynamicObject[] { fundPlanChangeObj });
	}

	/**
	 * Updates project budget execution for each bill. It skips contracts without a project, opened
	 * contracts, multi-part settlement contracts, and projects under the new budget control.
	 * Project amounts are converted with the rate from the project's approval, and contract
	 * amounts use a rate of 1.
	 */
	protected void updateBudgetData(DynamicObject[] entities, String operationKey) {
		for (DynamicObject bill : entities) {
			DynamicObject contract = bill.getDynamicObject("contract");
			// The project is read from the bill's contract reference before the contract is
			// reloaded to read its opened and multi-part flags.
			DynamicObject project = contract.getDynamicObject("project");
			contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_outcontract");
			boolean isOpenedContract = contract.getBoolean("openedcontract");
			boolean multiPartSettlement = contract.getBoolean("multipartsettlement");
			if (project != null && !isOpenedContract && !multiPartSettlement) {
				// The project primary key is cast to Long, so it must be a long id.
				boolean isNew = ProBudgetControlHelper.checkIsNewProBudgetCtrl((Long) project.getPkValue());
				if (!isNew) {
					DynamicObject[] proApp = BusinessDataServiceHelper.load("pmas_pro_approval",
							"org,currencyfield", new QFilter[] { new QFilter("pro", "=", project.getPkValue()) });
					// 项目编制详情币别转换
					Map<String, BigDecimal> projectAmountMap = new HashMap<String, BigDecimal>(16);
					// Without a project approval, the project amount map stays empty while the
					// contract map is still built.
					if (proApp != null && proApp.length > 0) {
						// 获取合同单币别和业务事件日期对应的汇率表币别转换
						projectAmountMap = buildBudgetAmountMap(bill,
								getExchangeRate(bill, proApp[0]));
					}
					Map<String, BigDecimal> contractAmountMap = buildBudgetAmountMap(bill, BigDecimal.ONE);

					// Each operation key maps to its matching helper call, and submit and audit
					// record more of the bill's details than unsubmit.
					if (StringUtils.equals(operationKey, "submit")) {
						PerformBillInfo billInfo = new PerformBillInfoBuilder().formBillId("pmct_outclaimbill")
								.billNo(bill.getString("billno")).billName(bill.getString("billname"))
								.creator(bill.getDynamicObject("creator")).createDate(bill.getDate("createtime"))
								.id(bill.getLong("id")).contractId(contract.getPkValue().toString())
								.contractCurrency(bill.getDynamicObject("currency"))
								.amountType(PerformAmountTypeEnum.CONTRACT).build();
						BudgetValidateAndUpdateHelper.updateBudgetOnSubmit(projectAmountMap, contractAmountMap,
								billInfo);
					} else if (StringUtils.equals(operationKey, "unsubmit")) {
						PerformBillInfo billInfo = new PerformBillInfoBuilder().formBillId("pmct_outclaimbill")
								.id(bill.getLong("id")).contractId(contract.getPkValue().toString())
								.amountType(PerformAmountTypeEnum.CONTRACT).build();
						BudgetValidateAndUpdateHelper.updateBudgetOnUnsubmit(projectAmountMap, contractAmountMap,
								billInfo);
					} else if (StringUtils.equals(operationKey, "audit")) {
						PerformBillInfo billInfo = new PerformBillInfoBuilder().formBillId("pmct_outclaimbill")
								.billNo(bill.getString("billno")).billName(bill.getString("billname"))
								.creator(bill.getDynamicObject("creator")).createDate(bill.getDate("createtime"))
								.auditor(bill.getDynamicObject("auditor")).auditDate(bill.getDate("auditdate"))
								.id(bill.getLong("id")).contractId(contract.getPkValue().toString())
								.amountType(PerformAmountTypeEnum.CONTRACT).build();
						BudgetValidateAndUpdateHelper.updateBudgetOnAudit(projectAmountMap, contractAmountMap,
								billInfo);
					} else if (StringUtils.equals(operationKey, "unaudit")) {
						BudgetValidateAndUpdateHelper.updateBudgetOnUnaudit(projectAmountMap, contractAmountMap,
								"pmct_outclaimbill", bill.getLong("id"), contract.getPkValue().toString(),
								PerformAmountTypeEnum.CONTRACT);
					}
				}
			}
		}
	}

	/**
	 * Chooses the rate from contract currency to project currency. It is 1 when the two match.
	 * When the project currency equals the bill's standard currency, it is the bill's own exchange
	 * rate. Otherwise it comes from the project organisation's rate table at the bill's creation
	 * time.
	 */
	protected BigDecimal getExchangeRate(DynamicObject bill, DynamicObject project) {
		DynamicObject org = project.getDynamicObject("org");
		DynamicObject proCurrency = project.getDynamicObject("currencyfield");
		DynamicObject contractCurrency = bill.getDynamicObject("currency");
		DynamicObject stdCurrency = bill.getDynamicObject("stdcurrency");
		if (proCurrency != null && contractCurrency != null
				&& proCurrency.getPkValue().equals(contractCurrency.getPkValue())) {
			return BigDecimal.ONE;
		} else if (proCurrency != null && stdCurrency != null
				&& proCurrency.getPkValue().equals(stdCurrency.getPkValue())) {
			return bill.getBigDecimal("exchangerate");
		} else {
			// Stays 1 when the organisation, either currency or the rate table is missing.
			BigDecimal exchangeRate = BigDecimal.ONE;
			if (org != null && proCurrency != null && contractCurrency != null) {
				DynamicObject exRateTable = CurrencyHelper.getExRateTable(org.getLong("id"));
				if (exRateTable != null) {
					exchangeRate = CurrencyHelper.getExChangeRate(contractCurrency.getLong("id"),
							proCurrency.getLong("id"), exRateTable.getLong("id"), bill.getDate("createtime"));
				}
			}
			return exchangeRate;
		}
	}

	/**
	 * 获取变更依据单的金额map
	 *
	 * @param bill
	 * @param exchangeRate
	 * @return
	 */
	protected Map<String, BigDecimal> buildBudgetAmountMap(DynamicObject bill, BigDecimal exchangeRate) {
		Map<String, BigDecimal> budgetAmountMap = new HashMap<>();
		boolean isOnList = bill.getDynamicObject("contract").getBoolean("isonlist");
		boolean isNeedSettle = bill.getBoolean("isneedsettle");
		// 增量清单
		if (isOnList && isNeedSettle) {
			// 工单清单
			DynamicObjectCollection listModelEntries = bill.getDynamicObjectCollection("kapianentry");
			for (DynamicObject listModelEntry : listModelEntries) {
				DynamicObjectCollection listEntry = listModelEntry.getDynamicObjectCollection("entryentity");
				String cmpType = listModelEntry.getString("cmptype");
				// 操作类型为不计入结算，不扣减预算
				BigDecimal coefficient = BigDecimal.ONE;
				// Card entries marked "(0)" are left out of the budget, and "(-)" turns their rows
				// into reductions, e.g. a taxed change of 50 under "(-)" adds -50.
				if ("(0)".equals(cmpType)) {
					continue;
				// 减项
				} else if ("(-)".equals(cmpType)) {
					coefficient = BigDecimal.valueOf(-1);
				}
				for (DynamicObject list : listEntry) {
					DynamicObject budget = list.getDynamicObject("listingbudgetitem");
					// The change type is compared as text here: "0" and "1" use the taxed amount
					// after change, "2" uses the new row's taxed amount, and type 3 rows add
					// nothing.
					String changeType = list.getString("subclaimtype");
					// 数量变更/单价变更
					if (budget != null
							&& (StringUtils.equals("0", changeType) || StringUtils.equals("1", changeType))) {
						BigDecimal amount = list.getBigDecimal("thisafteroftaxamount").multiply(coefficient);
						// Zero amounts are not added, so a budget item appears in the map only
						// with a non-zero total.
						if (amount != null && amount.compareTo(BigDecimal.ZERO) != 0) {
							addBudgetAmount(exchangeRate, budgetAmountMap, budget, amount);
						}
					// 新增清单
					} else if (budget != null
							&& StringUtils.equals("2", changeType)) {
						BigDecimal amount = list.getBigDecimal("oftax").multiply(coefficient);
						if (amount != null && amount.compareTo(BigDecimal.ZERO) != 0) {
							addBudgetAmount(exchangeRate, budgetAmountMap, budget, amount);
						}
					}
				}
			}
		} else {
			// 非增量清单, 汇总含税金额
			DynamicObject budget = bill.getDynamicObject("budgetitem");
			BigDecimal amount = bill.getBigDecimal("claimoftaxamount");
			// Needs a header budget item and a non-zero taxed claim amount; otherwise the map is
			// returned empty.
			if (budget != null && amount != null && amount.compareTo(BigDecimal.ZERO) != 0) {
				addBudgetAmount(exchangeRate, budgetAmountMap, budget, amount);
			}
		}
		return budgetAmountMap;
	}

	/**
	 * Adds the converted amount to the running total for the budget item, starting from zero, e.g.
	 * an existing 100 plus an amount of 50 at rate 2 gives 200.
	 */
	protected void addBudgetAmount(BigDecimal exchangeRate, Map<String, BigDecimal> budgetAmountMap,
			DynamicObject budget, BigDecimal amount) {
		BigDecimal budgetAmount = budgetAmountMap.get(budget.getPkValue().toString());
		if (budgetAmount == null) {
			budgetAmount = BigDecimal.ZERO;
		}
		budgetAmountMap.put(budget.getPkValue().toString(), budgetAmount.add(amount.multiply(exchangeRate)));
	}
}
