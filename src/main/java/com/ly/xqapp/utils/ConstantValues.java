/*
 * Fixed indexes 0 to 4 for the five fragments, plus three mutable static pay-type fields, one for
 * each of three fragments, each starting at 0.
 */
package com.ly.xqapp.utils;

public class ConstantValues {
    public static final int HOME_FRAGMENT_INDEX = 0;//主页
    public static final int FOCUS_FRAGMENT_INDEX = 1;//焦点
    public static final int TEST_FRAGMENT_INDEX = 2;
    public static final int PERSONAL_FRAGMENT_INDEX = 3;//个人
    public static final int SETTING_FRAGMENT_INDEX = 4;//设置

    public static int CURRENT_PAYTYPE_HOMEFRAGMENT =0;//主页
    public static int CURRENT_PAYTYPE_PERSONALFRAGMENT =0;//个人

    public static int CURRENT_PAYTYPE_SETTINGFRAGMENT =0;//设置
}
