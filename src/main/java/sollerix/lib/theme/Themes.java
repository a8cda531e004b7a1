/*
 * Lists the bundled render themes, each with a display title and a key from which its XML resource
 * path is built. fromKey maps a stored key back to a constant, and e passes that path to a.b.
 */
package sollerix.lib.theme;

import java.io.InputStream;

import org.oscim.backend.a;
import org.oscim.theme.f;
import org.oscim.theme.i;

public enum Themes implements f {
	SOLLERIX("Sollerix", "sollerix"),
	DEFAULT("Default", "default"),
	TRONRENDER("TronRender", "tronrender"),
	NEWTRON("Newtron", "newtron"),
	OSMARENDER("OsmaRender", "osmarender"),
	;
	
	private final String title;
	private final String key;
	private final String path;

	private Themes(String title, String key) {
		this.title = title;
		this.key = key;
		// For example, key "sollerix" gives "themes/sollerix.xml".
		this.path = "themes/" + key + ".xml"; 
	}
	
	/**
	 * Null, empty or unknown keys give DEFAULT, e.g. "Sollerix" misses because matching is
	 * case-sensitive.
	 */
	public static Themes fromKey(String key) {
		if (key == null || key.length() == 0)
			return DEFAULT;
		
		for (Themes theme : Themes.values())
			if (theme.key.equals(key))
				return theme;
		
		return DEFAULT;
	}

	public String getTitle() {
		return title;
	}

	public String getKey() {
		return key;
	}

	@Override
	public i c() {
		return null;
	}

	@Override
	public String d() {
		return "";
	}

	@Override
	public InputStream e() {
		return a.b(path);
	}
}
