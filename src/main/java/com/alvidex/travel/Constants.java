package com.alvidex.travel;

public class Constants {

    /**
     * 星期名称，按 Joda 的星期序号取值：1 为周一 … 7 为周日，下标 0 不用
     */
    public static final String[] WEEK_DAY = {"", "周一 ", "周二 ", "周三 ", "周四 ", "周五 ", "周六 ", "周日 "};
}
