package com.aldero.agentcomm;

/**
 * Cookies.
 */
public class AgentCookies
{

	/** VCAP cookie. */
	private String vcapId;

	/** JSESSION cookie. */
	private String jsessionId;

	/**
	 * Creates cookies.
	 * 
	 * @param vcapId
	 *            - vcap cookie ID
	 * @param jsessionId
	 *            - jsession cookie id
	 */
	public AgentCookies(String vcapId, String jsessionId)
	{
		this.vcapId = vcapId;
		this.jsessionId = jsessionId;
	}

	public String getVcapId()
	{
		return vcapId;
	}

	public String getJsessionId()
	{
		return jsessionId;
	}

	public void setVcapId(String vcapId)
	{
		this.vcapId = vcapId;
	}

	public void setJsessionId(String jsessionId)
	{
		this.jsessionId = jsessionId;
	}

	/**
	 * True only when both cookies are missing; one set cookie counts as present.
	 */
	public boolean areNull()
	{
		return vcapId == null && jsessionId == null;
	}

	/**
	 * Loads cookies from file (for persistance). This implementation creates
	 * new cookies (without saved persistance).
	 */
	public static AgentCookies loadFromFile()
	{
		return new AgentCookies(null, null);
	}

	/**
	 * Saves cookies to file (for persistance). This implementation does not
	 * save cookies.
	 */
	public void saveToFile()
	{
	}

	@Override
	public boolean equals(Object obj)
	{
		// Compares both cookies with null-safe equality; a null field equals only another null
		// field.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;

		AgentCookies other = (AgentCookies) obj;
		if (this.jsessionId == null)
		{
			if (other.jsessionId != null)
				return false;
		} else if (!this.jsessionId.equals(other.jsessionId))
			return false;

		if (this.vcapId == null)
		{
			if (other.vcapId != null)
				return false;
		} else if (!this.vcapId.equals(other.vcapId))
			return false;

		return true;
	}

	@Override
	public String toString()
	{
		return "[vcapId=" + vcapId + ", jsessionId=" + jsessionId + "]";
	}

}
