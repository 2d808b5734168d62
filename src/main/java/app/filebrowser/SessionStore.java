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
		public String name = "";
		public String address = "";
		public boolean saved = false;

		public CacheKey() {
			this.name = "";
			this.address = "";
		}

		public CacheKey(String name) {
			this.name = name;
			this.address = "";
		}

		public CacheKey(String name, String address) {
			this.name = name;
			this.address = address;
		}

		/**
		 * Prefers address and falls back to name. getAlternateName does the reverse.
		 */
		public String getDisplayName() {
			if(this.address != null)
				if(address.length() > 0)
					return this.address;
			// just return name value
			return this.name;
		}
		
		public String getAlternateName() {
			if(this.name != null)
				if(this.name.length() > 0)
					return this.name;
			// just return address-value
			return this.address;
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
