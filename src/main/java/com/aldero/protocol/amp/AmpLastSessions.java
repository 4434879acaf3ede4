/*
 * Remembers recent session ids in a fixed ring, with the time each was added, so callers can ask
 * whether an id was seen lately. performAgingOfSessions empties entries older than aging_time
 * seconds.
 */
package com.aldero.protocol.amp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AmpLastSessions {

	private static final Logger	log						= LoggerFactory.getLogger(AmpLastSessions.class.getName());
	/**
	 * Marks an empty entry, so findInDuplicates(255) is never reported as found.
	 */
	public static final int	SESSION_NOT_USED		= 0xFF;

	int						wr						= 0;
	int						session_id[]			= null;
	long						start_time[]			= null;
	int						list_size				= 0;
	long						aging_time				= 0l;

	public AmpLastSessions(int list_size, long aging_time) {
		this.list_size = list_size;
		this.aging_time = aging_time;
		wr = 0;
		session_id = new int[list_size];
		start_time = new long[list_size];

		for (int i = 0; i < list_size; i++) {
			session_id[i] = SESSION_NOT_USED;
		}
	}

	public void addToDuplicates(int session_id) {

		log.debug("amp_add_to_duplicates(sid:{})", session_id);

		this.session_id[wr] = session_id;
		start_time[wr] = System.currentTimeMillis();

		// Wrapping to 0 makes the oldest entry the next overwritten once the list is full;
		// repeated ids are stored again.
		if (++wr >= list_size) {
			wr = 0;
		}
	}

	public boolean findInDuplicates(int session_id) {

		for (int i = 0; i < list_size; i++) {
			if ((this.session_id[i] != SESSION_NOT_USED) && (this.session_id[i] == session_id)) {
				return true;
			}
		}
		return false;
	}

	public void performAgingOfSessions() {
		long now = System.currentTimeMillis();

		for (int i = 0; i < list_size; i++) {
			if (session_id[i] != SESSION_NOT_USED) {
				// aging_time is seconds converted to milliseconds: 30 ages an entry after 30000
				// ms.
				if (now - start_time[i] >= (1000l * aging_time)) {
					log.debug("Aging performed on session {}", session_id[i]);
					
					session_id[i] = SESSION_NOT_USED;
					start_time[i] = 0l;
				}
			}
		}
	}
	
	
	
}
