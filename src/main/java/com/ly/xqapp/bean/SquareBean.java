/*
 * Serializable holder for one square list reply: the current user's nickname and gender, the
 * praise and comfort totals as strings, and one page of SquareUserBean entries. SquareReturnJson
 * fills it. The list starts empty rather than null, but setArraylist_users replaces it with
 * whatever is passed, including null.
 */
package com.ly.xqapp.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 广场列表: 当前用户的汇总和一页心语
 */
public class SquareBean implements Serializable {

	private String nickname;
	private String gender;
	private String sumPraiseNum;
	private String sumComfortNum;
	private ArrayList<SquareUserBean> arraylist_users = new ArrayList<SquareUserBean>();

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getSumPraiseNum() {
		return sumPraiseNum;
	}

	public void setSumPraiseNum(String sumPraiseNum) {
		this.sumPraiseNum = sumPraiseNum;
	}

	public String getSumComfortNum() {
		return sumComfortNum;
	}

	public void setSumComfortNum(String sumComfortNum) {
		this.sumComfortNum = sumComfortNum;
	}

	public ArrayList<SquareUserBean> getArraylist_users() {
		return arraylist_users;
	}

	public void setArraylist_users(ArrayList<SquareUserBean> arraylist_users) {
		this.arraylist_users = arraylist_users;
	}
}
