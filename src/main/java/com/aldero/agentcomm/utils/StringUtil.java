/*
 * String helpers: a null-or-empty check, and builders that render a device model id as eight
 * lowercase hex digits padded with zeros.
 */
package com.aldero.agentcomm.utils;

public class StringUtil
{
    public static boolean isNullOrEmpty(String toCheck)
    {
    	if (toCheck == null || toCheck.length() == 0)
    	{
    		return true;
    	}
    	return false;
    }
    
    public static String buildDeviceModelIdHexStr(int modelId) {
    	return String.format("%08x", modelId);
    }
    
	public static String buildUserAgentStr(int devModelId, int softVer) {
		// For example, model id 0x80100 and version 5 give "00080100/5".
		return String.format("%08x/%d", devModelId, softVer);
	}
    
}
