/*
 * Parses loose values into int or double, treating null and blank text as zero.
 */
package kd.pmgt.pmbs.common.utils;

/**
 * 类型转换工具
 */
public class TypeUtils {

    /**
     * 转为整数，null或空串为0
     */
    public static int nullToInt(Object value) {
        if (value == null || value.toString().trim().isEmpty()) {
            return 0;
        }
        // Non-blank text that is not an integer, such as 1.5, throws NumberFormatException.
        return Integer.parseInt(value.toString().trim());
    }

    /**
     * 转为double，null或空串为0
     */
    public static double StringToDouble(Object value) {
        if (value == null || value.toString().trim().isEmpty()) {
            return 0;
        }
        return Double.parseDouble(value.toString().trim());
    }
}
