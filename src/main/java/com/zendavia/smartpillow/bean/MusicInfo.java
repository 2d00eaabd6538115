/*
 * A sleep-aid track: its display name, the asset path to open it from, and its length in
 * milliseconds, which stays at its default of 0 until playback sets it.
 */
package com.zendavia.smartpillow.bean;

/**
 * 助眠音乐，path为assets下的路径
 */
public class MusicInfo extends BaseBean {

	private static final long serialVersionUID = 1L;

	private String name;

	private String path;

	/**时长(毫秒)，开始播放时设置*/
	private int duration;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	@Override
	public String toString() {
		return "MusicInfo [name=" + name + ", path=" + path + ", duration=" + duration + "]";
	}

}
