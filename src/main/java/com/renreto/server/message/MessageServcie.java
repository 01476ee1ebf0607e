/*
 * Declares two parameterless push operations and a PushMessage handler, each of which may throw
 * Exception.
 */
package com.renreto.server.message;

import com.renreto.server.PushMessage;

public interface MessageServcie {

	public void push0x10() throws Exception;
	
	public void push0x20() throws Exception;
	
	public void onPushMessage(PushMessage message)throws Exception;
}
