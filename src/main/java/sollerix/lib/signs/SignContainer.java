/*
 * Groups SignEntry items under one container type (adventure, track or alone), and LoadTask reads
 * each container's type and selected entries.
 */
package sollerix.lib.signs;

import sollerix.lib.R;

public class SignContainer {

	public enum ContainerType {
		Adventure(1, R.string.signs_type_adventure),
		Track(2, R.string.signs_type_track),
		Alone(3, R.string.signs_type_alone);

		private long id;
		private int labelResId;

		ContainerType(long id, int labelId) {
			this.id = id;
			this.labelResId = labelId;
		}

		public long getId() {
			return this.id;
		}

		public int getLabelResId() {
			return this.labelResId;
		}

		/**
		 * An unknown id gives Alone.
		 */
		public static ContainerType fromId(long id) {
			for (ContainerType t : ContainerType.values()) {
				if (t.id == id) {
					return t;
				}
			}
			return Alone;
		}
	}

	private ContainerType type;
	private SignEntryList entries;

	public SignContainer(ContainerType type) {
		this.type = type;
		this.entries = new SignEntryList();
	}

	public int size() {
		return this.entries.size();
	}

	public SignEntry getEntry(int index) {
		return this.entries.get(index);
	}

	/**
	 * Returns the first entry whose reference id matches, or null if none matches.
	 */
	public SignEntry findEntry(long id) {
		SignEntry result = null;
		for (SignEntry e : this.entries) {
			if (e.getRefId() == id) {
				result = e;
				break;
			}
		}
		return result;
	}

	public void addEntry(SignEntry entry) {
		this.entries.add(entry);
	}

	public ContainerType getType() {
		return this.type;
	}

	public SignEntryList getEntries() {
		return this.entries;
	}

}
