package com.ly.xqapp.bean;

/**
 * 检查是否绑定 返回的联网数据的类
 */
public class CheckBoundReturnBean
{
}
