/*
 * Null-tolerant BigDecimal conversion, comparison and division, where null counts as zero.
 */
package kd.pmgt.pmbs.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 数值工具
 */
public class NumberHelper {

    /**
     * 转为BigDecimal，null为0
     */
    public static BigDecimal toBigDecimal(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        // Other types go through their trimmed string form, so non-numeric text throws
        // NumberFormatException.
        return new BigDecimal(value.toString().trim());
    }

    /**
     * 比较大小，null按0比较
     */
    public static int compareValue(Object a, Object b) {
        return toBigDecimal(a).compareTo(toBigDecimal(b));
    }

    /**
     * 除法，除数为0或null时返回0
     */
    public static BigDecimal divide(Object a, Object b, int scale, RoundingMode roundingMode) {
        BigDecimal divisor = toBigDecimal(b);
        // compareTo rather than equals, so 0.00 also counts as zero; e.g. divide(5, 0.00, 2,
        // HALF_UP) returns 0.
        if (divisor.compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO;
        }
        return toBigDecimal(a).divide(divisor, scale, roundingMode);
    }
}
