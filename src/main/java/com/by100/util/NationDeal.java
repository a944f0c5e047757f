/*
 * Turns a numeric nationality code into its Chinese name; codes outside the table and the two
 * special cases give an empty string.
 */
package com.by100.util;

/**
 * 民族代码（GB 3304）转民族名称
 */
public class NationDeal {

    /**
     * Fifty-six names; code n reads index n - 1.
     */
    private static final String[] NATIONS = {
            "汉", "蒙古", "回", "藏", "维吾尔", "苗", "彝", "壮", "布依", "朝鲜",
            "满", "侗", "瑶", "白", "土家", "哈尼", "哈萨克", "傣", "黎", "傈僳",
            "佤", "畲", "高山", "拉祜", "水", "东乡", "纳西", "景颇", "柯尔克孜", "土",
            "达斡尔", "仫佬", "羌", "布朗", "撒拉", "毛南", "仡佬", "锡伯", "阿昌", "普米",
            "塔吉克", "怒", "乌孜别克", "俄罗斯", "鄂温克", "德昂", "保安", "裕固", "京", "塔塔尔",
            "独龙", "鄂伦春", "赫哲", "门巴", "珞巴", "基诺"};

    /**
     * 1..56 为各民族，97 其他，98 外国血统中国籍人士，其余代码返回空串
     */
    public static String decodeNation(int code) {
        // Code 1 reads index 0; codes 0 and 57 to 96 fall through to the empty string.
        if (code >= 1 && code <= NATIONS.length) {
            return NATIONS[code - 1];
        }
        if (code == 97) {
            return "其他";
        }
        if (code == 98) {
            return "外国血统中国籍人士";
        }
        return "";
    }
}
