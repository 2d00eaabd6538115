/*
 * Serializable sleep-knowledge entry passed between screens as an intent extra. It carries Android
 * resource ids instead of text or images, so the receiving screen resolves them with
 * setImageResource and setText.
 */
package com.zendavia.smartpillow.bean;

/**
 * 睡眠常识条目，图片、标题、摘要均为资源id
 */
public class NousItem extends BaseBean {

	private static final long serialVersionUID = 1L;

	private int id;

	private int imgRes;

	private int titleRes;

	private int summRes;

	public void setId(int id) {
		this.id = id;
	}

	public int getImgRes() {
		return imgRes;
	}

	public void setImgRes(int imgRes) {
		this.imgRes = imgRes;
	}

	public int getTitleRes() {
		return titleRes;
	}

	public void setTitleRes(int titleRes) {
		this.titleRes = titleRes;
	}

	public int getSummRes() {
		return summRes;
	}

	public void setSummRes(int summRes) {
		this.summRes = summRes;
	}

}
