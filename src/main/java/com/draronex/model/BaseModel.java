package com.draronex.model;

/**
 * Base Model, has a status code, a message and data
 */
public class BaseModel<T>
{

	public int code;
	public String msg;
	public int total;
	/**
	 * Callers read code and msg together; TaskModel.setResultError sets code to 1 with the message
	 * as msg.
	 */
	public T data;

	@Override
	public String toString() {
		return "BaseModel{" +
				"code=" + code +
				", msg='" + msg + '\'' +
				", total=" + total +
				", data=" + data +
				'}';
	}
}
