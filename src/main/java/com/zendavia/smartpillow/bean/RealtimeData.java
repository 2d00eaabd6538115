/*
 * Holds one real-time sample from a device, identified by its sn.
 */
package com.zendavia.smartpillow.bean;

/**
 * 实时数据声明类
 */
public class RealtimeData extends BaseBean {
	
	private static final long serialVersionUID = 1L;
	
	public String sn;

	public int timestamp;
	
	/**0=无动作,1=翻身,2=心跳呼吸暂停,3=呼吸暂停,4=枕头位置不正常,5=打鼾*/
	public byte sleepState;
	
	public byte heartRate;
	
	public byte breathRate;
	
	public byte electr;
	
	/**
	 * True for state code 4, and also when heart and breath rate both read zero, whatever the
	 * state is.
	 */
	public boolean isLeaveBed() {
		return sleepState==4||(heartRate==0&&breathRate==0);
	}
 
}
