package app.filebrowser;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * keeps credentials of cached accounts for the duration of the run-time
 * 
 */

public class SessionStore {
	/**
	 * CacheKey does not override equals or hashCode, so map lookups match only the same key
	 * instance.
	 */
	public static class CacheKey {
		public String first = "";
		public String second = "";
		public boolean file = false;

		public CacheKey() {
			this.first = "";
			this.second = "";
		}

		public CacheKey(String gen_name) {
			this.first = gen_name;
			this.second = "";
		}

		public CacheKey(String first, String second) {
			this.first = first;
			this.second = second;
		}

		/**
		 * Prefers second and falls back to first. getAlternateName does the reverse.
		 */
		public String getDisplayName() {
			if(this.second != null)
				if(second.length() > 0)
					return this.second;
			// just return first value
			return this.first;
		}
		
		public String getAlternateName() {
			if(this.first != null)
				if(this.first.length() > 0)
					return this.first;
			// just return second-value
			return this.second;
		}
	}

	public static class SessionEntry {
		public String user = "";
		public String password = "";

		public SessionEntry(String user, String password) {
			this.user = user;
			this.password = password;
		}
	}

	/**
	 * A static HashMap shared by the whole process and kept while it runs. It is not synchronized.
	 */
	public static Map<CacheKey, SessionEntry> sessions = new HashMap<CacheKey, SessionEntry>();

}
