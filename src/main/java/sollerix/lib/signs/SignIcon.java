package sollerix.lib.signs;

import sollerix.lib.R;

/**
 * An icon that a sign plate (SignItem) can carry. The enum id is the value stored as the plate's
 * icon index.
 */
public class SignIcon {

	public enum SignIconEnum {
		None(0, R.drawable.ic_sign_icon_none),
		Village(1, R.drawable.ic_sign_icon_village),
		Peak(2, R.drawable.ic_sign_icon_peak),
		Water(3, R.drawable.ic_sign_icon_water),
		Shelter(4, R.drawable.ic_sign_icon_shelter),
		Church(5, R.drawable.ic_sign_icon_church),
		View(6, R.drawable.ic_sign_icon_view);

		private int id;
		private int imageResource;

		SignIconEnum(int id, int imageResource) {
			this.id = id;
			this.imageResource = imageResource;
		}

		public int getId() {
			return this.id;
		}

		public int getImageResource() {
			return this.imageResource;
		}
	}

	private SignIconEnum iconType;

	public SignIcon(SignIconEnum iconType) {
		this.iconType = iconType;
	}

	public SignIconEnum getIconType() {
		return this.iconType;
	}

}
