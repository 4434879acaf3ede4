/*
 * Holds one HTTP reply, made of status code, status message, body and cookies, filled through
 * setters. AgentComm reads the cookies, and task commands read the body.
 */
package com.aldero.agentcomm;

import com.aldero.agentcomm.utils.StringUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents received HTTP message.
 */
public class AgentResponse
{

	private final static Logger log = LoggerFactory.getLogger(AgentResponse.class.getName());

	/** Response code. */
	private int respCode;

	/** Response message. */
	private String respMsg;

	/** Content. */
	private String content;

	/** Cookies. */
	private AgentCookies cookies;

	public int getRespCode()
	{
		return respCode;
	}

	public String getRespMsg()
	{
		return respMsg;
	}

	public String getContent()
	{
		return content;
	}

	public AgentCookies getCookies()
	{
		return cookies;
	}

	public void setRespCode(int respCode)
	{
		this.respCode = respCode;
	}

	public void setRespMsg(String respMsg)
	{
		this.respMsg = respMsg;
	}

	public void setContent(String content)
	{
		this.content = content;
	}

	public void setCookies(AgentCookies cookies)
	{
		this.cookies = cookies;
	}

	public boolean isOk()
	{
		// Only status 200 counts as success; other 2xx codes do not.
		return respCode == 200;
	}

	public boolean isContent()
	{
		// Null and empty bodies both count as no content.
		return !StringUtil.isNullOrEmpty(content);
	}

	public boolean checkResponseCode(int code)
	{
		return code == respCode;
	}

	public boolean expectResponseCode(int expectedCode)
	{
		// Unlike checkResponseCode, a mismatch is also logged at debug level with both codes.
		if (expectedCode != respCode)
		{
			log.debug("Wrong HTTP response code: received={} expected={}", respCode, expectedCode);
			return false;
		}
		return true;
	}

	public void printInfo()
	{
		if (!log.isDebugEnabled())
		{
			return;
		}

		// A null body is logged with length 0.
		log.debug("AgentResponse: respCode/respMsg={}/{} cookies={} | content [{}]: {}", respCode, respMsg, cookies, (content != null ? content.length() : 0), content);
	}

}
