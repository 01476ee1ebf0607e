/*
 * Declares two factories for a ClientStatMachine, one built from a ClientMessage and one from a
 * PushMessage, both declaring NullPointerException.
 */
package com.renreto.server.clientMachine;

import com.renreto.server.ClientMessage;
import com.renreto.server.ClientStatMachine;
import com.renreto.server.PushMessage;

public interface ClientMachineService {

	public ClientStatMachine newClientMachineService(ClientMessage message) throws NullPointerException;
	
	public ClientStatMachine newByPushReq(PushMessage push) throws NullPointerException;
}
