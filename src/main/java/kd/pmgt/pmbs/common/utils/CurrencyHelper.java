/*
 * Looks up exchange rates through an organisation's rate table. A caller first finds the table for
 * the org, then picks the rate row for a currency pair that is in force on a given date. The
 * budget exchange-rate logic uses the two calls in that order.
 */
package kd.pmgt.pmbs.common.utils;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 币别汇率工具
 */
public class CurrencyHelper {

    /**
     * 组织使用的汇率表，无则返回null
     */
    public static DynamicObject getExRateTable(long orgId) {
        return BusinessDataServiceHelper.loadSingle("bd_exratetable", "id",
                new QFilter[]{new QFilter("org", "=", orgId)});
    }

    /**
     * 汇率表中原币到目标币在指定日期生效的汇率（生效日期不晚于该日期的最新一条）；同币别为1，未找到为1
     */
    public static BigDecimal getExChangeRate(long fromCurrencyId, long toCurrencyId, long exRateTableId, Date date) {
        // Same currency returns one before any query.
        if (fromCurrencyId == toCurrencyId) {
            return BigDecimal.ONE;
        }
        DynamicObject[] rates = BusinessDataServiceHelper.load("bd_exrate", "sourcecurrency,targetcurrency,effectdate,rate",
                new QFilter[]{new QFilter("exratetable", "=", exRateTableId),
                        new QFilter("sourcecurrency", "=", fromCurrencyId),
                        new QFilter("targetcurrency", "=", toCurrencyId)});
        DynamicObject current = null;
        for (DynamicObject rate : rates) {
            Date effectDate = rate.getDate("effectdate");
            // Keeps the row with the latest effective date that is not after the given date; e.g.
            // rows effective on day 1 and day 60, asked for day 40, pick day 1.
            if (!effectDate.after(date) && (current == null || effectDate.after(current.getDate("effectdate")))) {
                current = rate;
            }
        }
        // No row in force (none loaded, or all later than the date) falls back to a rate of one
        // rather than null.
        return current == null ? BigDecimal.ONE : current.getBigDecimal("rate");
    }
}
