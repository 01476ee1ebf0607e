/*
 * Declares the one check that every incoming client message is validated through.
 */
package com.renreto.server.safety;

import com.renreto.server.ClientMessage;

public interface SafetyService
{
	/**
	 * 数据安全校验
	 * @param msg
	 */
	public void validateData(ClientMessage msg);
}
