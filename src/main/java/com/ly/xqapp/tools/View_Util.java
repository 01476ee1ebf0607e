/*
 * Groups of int codes for views. Numbering restarts at zero in each group, so a value such as 1
 * only means something together with its group.
 */
package com.ly.xqapp.tools;

public class View_Util {

    public static final int Common = 0;
    public static final int Operation = 1;

    public static final int Options = 0;
    public static final int Exit = 1;

    public static final int Brand_Info = 0;
    public static final int Sales_live = 1;
    public static final int Brand_Ranking = 2;
    public static final int Shop_Banking = 3;
    public static final int Baby_Ranking = 4;
    public static final int Sales_Monitor = 5;
    public static final int Prices_Monitor = 6;
}
