/*
 * Holds an event key and three string parameters, fixed once by the constructor, with instance and
 * static Sent entry points taking the same four values.
 */
package com.vellavia.engine;

class EventItem 
{
	private String m_eventkey;
	private String m_param1;
	private String m_param2;
	private String m_param3;
	
	public EventItem(String eventkey, String param1, String param2, String param3)
	{
		m_eventkey = eventkey;
		m_param1 = param1;
		m_param2 = param2;
		m_param3 = param3;
	}

	public void Sent()
	{
	}
	
	public static void Sent(String eventkey, String param1, String param2, String param3)
	{
	}
}
