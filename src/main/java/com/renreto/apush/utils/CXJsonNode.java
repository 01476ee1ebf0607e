/*
 * Wraps one org.json JSONObject or JSONArray so callers can read and build JSON through a single
 * type. The key-based getters return an empty string, 0, false or a null node when a key is absent
 * or holds JSON null, instead of throwing. The index-based array getters pass straight through to
 * org.json and throw as it does. Nested objects and arrays come back as new wrappers around the
 * same underlying instances, so reads and writes through them reach the parent document.
 */
package com.renreto.apush.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CXJsonNode {
	/**
	 * Only one of the two fields is set, by whichever constructor ran. The key-based methods need
	 * m_pJsonDoc and the index-based ones need m_JSONArray; calling the other kind hits a null
	 * field.
	 */
	private JSONObject m_pJsonDoc = null;
	private JSONArray  m_JSONArray = null;
	public CXJsonNode(JSONObject aJsonDoc) 
	{				
		m_pJsonDoc = aJsonDoc;
	}	
	public CXJsonNode(JSONArray aJSONArray)
	{
		m_JSONArray = aJSONArray;  
	}	
	
	//--------------------------------对象节点通用api-----------------------------------------------------
	public String getString(String strNodeName) throws JSONException 
	{				
		String strRet = null;
		// isNull is true both for a missing key and for a key holding JSON null, so either case
		// gives an empty string instead of an exception.
		if (m_pJsonDoc.isNull(strNodeName)) {
			strRet = "";
		} else {
			strRet = m_pJsonDoc.getString(strNodeName);
		}
		return strRet;
	}	
	public int getInt(String strNodeName) throws JSONException {
		int aRet = 0;						
		if (m_pJsonDoc.isNull(strNodeName)) {
			aRet = 0;
		} else {
			aRet = m_pJsonDoc.getInt(strNodeName);
		}
		return aRet;
	}		
	
	public double getDouble(String strNodeName) throws JSONException {
		double aRet = 0;						
		if (m_pJsonDoc.isNull(strNodeName)) {
			aRet = 0;
		} else {
			aRet = m_pJsonDoc.getDouble(strNodeName);
		}
		return aRet;
	}
	
	public boolean getBoolean(String strNodeName) throws JSONException {
		boolean aRet = false;						
		if (m_pJsonDoc.isNull(strNodeName)) {
			aRet = false;
		} else {
			aRet = m_pJsonDoc.getBoolean(strNodeName);
		}
		return aRet;
	}
	
	/**
	 * Returns null rather than an empty wrapper for a missing or null key, so callers must check
	 * the result before calling getArrayLength on it.
	 */
	public CXJsonNode getJSONArray(String strNodeName) throws JSONException {
		CXJsonNode aJsonNodeRet = null;						
		if (m_pJsonDoc.isNull(strNodeName)) {
			aJsonNodeRet = null;
		} else {
			aJsonNodeRet = new CXJsonNode(m_pJsonDoc.getJSONArray(strNodeName));
		}
		return aJsonNodeRet;
	}	
	
	public CXJsonNode getJSONObject(String strNodeName) throws JSONException {
		CXJsonNode aJsonNodeRet = null;						
		if (m_pJsonDoc.isNull(strNodeName)) {
			aJsonNodeRet = null;
		} else {
			aJsonNodeRet = new CXJsonNode(m_pJsonDoc.getJSONObject(strNodeName));
		}
		return aJsonNodeRet;
	}		
	
	/**
	 * Counts the keys of the wrapped object, not array elements.
	 */
	public int GetSubNodeLength()
	{
		return m_pJsonDoc.length();
	}
	//--------------------------------对象节点通用api结束-----------------------------------------------------
	
	
	//--------------------------------数组节点通用api-----------------------------------------------------
	public String getString(int index) throws JSONException {		
		return m_JSONArray.getString(index);
	}
	
	public int getInt(int index) throws JSONException {		
		return m_JSONArray.getInt(index);
	}	
	
	public double getDouble(int index) throws JSONException {								
		return m_JSONArray.getDouble(index);
	}
	
	public boolean getBoolean(int index) throws JSONException {						
		return m_JSONArray.getBoolean(index);
	}	
	
	public CXJsonNode getJSONObject(int index) throws JSONException {		
		return new CXJsonNode(m_JSONArray.getJSONObject(index));
	}	
	
	public CXJsonNode getJSONArray(int index) throws JSONException {		
		return new CXJsonNode(m_JSONArray.getJSONArray(index));
	}		

	public int getArrayLength()
	{
		return m_JSONArray.length();
	}	
	
	public String toNodeString()
	{
		return m_pJsonDoc.toString();
	}
	
	public String toArrayString()
	{
		return m_JSONArray.toString();
	}	
	//--------------------------------数组节点通用api结束-----------------------------------------------------
	
	//--------------------------------构建API-----------------------------------------------------
	public CXJsonNode AddNewNode(String aNode) throws JSONException
	{
		// The returned wrapper shares the object just stored, so values set through it appear
		// under aNode in this document. Any existing value under that key is replaced.
		JSONObject pObjectNode = new JSONObject();
		m_pJsonDoc.put(aNode, pObjectNode);
		return new CXJsonNode(pObjectNode);
	}
	
	public CXJsonNode AddNewArray(String aArray) throws JSONException
	{
		JSONArray pArrayNode = new JSONArray();
		m_pJsonDoc.put(aArray, pArrayNode);
		return new CXJsonNode(pArrayNode);
	}	
	
	public void SetValue(String aNode, String aValue) throws JSONException
	{
		m_pJsonDoc.put(aNode, aValue);
	}	
	
	public void SetNumber(String aNode, int aNum) throws JSONException
	{
		m_pJsonDoc.put(aNode, aNum);
	}
	
	public void SetDouble(String aNode, double aDouble) throws JSONException
	{
		m_pJsonDoc.put(aNode, aDouble);
	}
	
	public void SetBool(String aNode, boolean aBool) throws JSONException
	{
		m_pJsonDoc.put(aNode, aBool);
	}		
	//--------------------------------构建API结束-----------------------------------------------------

}
