/*
 * Tracks a deadline of a set number of milliseconds after a given start time, and reports whether
 * the wall clock has passed it.
 */
package com.alsarel.docruzer;

class IOPoll {

	public long m_start_msec = 0;
	public int m_timeout_msec = 0;
	
	public IOPoll(long start_msec, int timeout_msec)
	{
		m_start_msec = start_msec;
		m_timeout_msec = timeout_msec;
	}
	
	public boolean TimedOut()
	{
		// a non-positive timeout never expires
		if( m_timeout_msec <= 0 ) return false;
		
		long current = System.currentTimeMillis();
		
		// Expiry is inclusive: with start 1000 and timeout 500, a time of 1500 already counts as
		// timed out.
		return (current - m_start_msec) >= m_timeout_msec;
	}
}
