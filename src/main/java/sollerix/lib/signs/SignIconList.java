/*
 * Fills itself at construction with one SignIcon per SignIconEnum constant, in the enum's
 * declaration order.
 */
package sollerix.lib.signs;

import sollerix.lib.signs.SignIcon.SignIconEnum;

import java.util.ArrayList;

public class SignIconList extends ArrayList<SignIcon> {

	public SignIconList() {
		
		for (SignIconEnum e : SignIconEnum.values()) {
			SignIcon ic = new SignIcon(e);
			super.add(ic);
		}
		
	}
	
}
