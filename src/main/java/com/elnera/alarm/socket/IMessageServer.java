package com.elnera.alarm.socket;

/**
 * 消息服务器接口
 *
 */
public interface IMessageServer {
	/**
	 * 获取当前连接状态
	 * @return true表示已经连接，false表示未连接
	 */
	public boolean isConnected();
	/**
	 * 启动socket服务
	 */
	public void startServer();
	/**
	 * 关闭socket服务
	 */
	public void stopServer();
	
	/**
	 * 发送消息
	 * @param msg 消息对象
	 */
	public void sendMessage(Object msg);
	
}
