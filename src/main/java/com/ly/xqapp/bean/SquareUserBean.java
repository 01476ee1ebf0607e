/*
 * Serializable record for one square post: its id, author nickname, content, mood figure, creation
 * time, and comfort and praise counts. Two flags record whether the current user has already
 * comforted or praised it. The counts and figure stay strings exactly as the server sends them;
 * SquareReturnJson sets both counts to "0" when they are absent, and the flags default to false.
 */
package com.ly.xqapp.bean;

import java.io.Serializable;

/**
 * 广场上的一条心语
 */
public class SquareUserBean implements Serializable {

	private String id;
	private String nickname;
	private String content;
	private String figure;// 心情指数
	private String createtime;
	private String comfortnum;
	private String praisenum;
	private boolean if_comfort_ok;// 当前用户是否抚慰过
	private boolean if_dianzan_ok;// 当前用户是否赞过

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getFigure() {
		return figure;
	}

	public void setFigure(String figure) {
		this.figure = figure;
	}

	public String getCreatetime() {
		return createtime;
	}

	public void setCreatetime(String createtime) {
		this.createtime = createtime;
	}

	public String getComfortnum() {
		return comfortnum;
	}

	public void setComfortnum(String comfortnum) {
		this.comfortnum = comfortnum;
	}

	public String getPraisenum() {
		return praisenum;
	}

	public void setPraisenum(String praisenum) {
		this.praisenum = praisenum;
	}

	public boolean isIf_comfort_ok() {
		return if_comfort_ok;
	}

	public void setIf_comfort_ok(boolean if_comfort_ok) {
		this.if_comfort_ok = if_comfort_ok;
	}

	public boolean isIf_dianzan_ok() {
		return if_dianzan_ok;
	}

	public void setIf_dianzan_ok(boolean if_dianzan_ok) {
		this.if_dianzan_ok = if_dianzan_ok;
	}
}
