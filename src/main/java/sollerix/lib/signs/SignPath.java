package sollerix.lib.signs;

/**
 * A path number from the "sign_paths" table, such as 12 with the sub path "a".
 */
public class SignPath {

	private int pathNumber;
	private String pathSub;

	public SignPath(long id, int pathNumber, String pathSub) {
		this.pathNumber = pathNumber;
		this.pathSub = pathSub == null ? "" : pathSub;
	}

	/**
	 * The text written into SignItem paths, e.g. "12a".
	 */
	@Override
	public String toString() {
		return pathNumber + pathSub;
	}

}
