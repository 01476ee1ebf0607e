/*
 * Validates a client message by recomputing a digest from a per-client secret held in the Jedis
 * pool and comparing it with the digest the message carries; a mismatch is passed to iptable.
 */
package com.renreto.server.safety;

import com.renreto.server.ClientMessage;
import com.renreto.util.JedisPoolUtils;
import com.renreto.util.StringUtil;

public class SafetyServiceImp implements SafetyService
{
	
	@Override
	public void validateData(ClientMessage msg)
	{
		try {
			// The first dash-separated UUID segment selects the key sys_<segment>, and the second
			// segment is appended to the secret before hashing; any exception, such as a UUID with
			// no dash, is only printed.
			String[] arr = msg.getUuidHexString().split("-");
			String secretkey = JedisPoolUtils.getInstance().get("sys_"+arr[0]);
			String md5 = StringUtil.md5(secretkey+arr[1]);
			if(!msg.getMd5().equals(md5)){
				iptable(msg);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	// IP blocking is not implemented
	private void iptable(ClientMessage msg) {
	}
}
