/*
 * Holds one sign entry's display state: a reference id, text, visibility and selection flags, a
 * container type that starts as Alone, and a count that starts at 1.
 */
package sollerix.lib.signs;

import sollerix.lib.signs.SignContainer.ContainerType;

public class SignEntry {

	private long refId;
	private String text = "";
	private boolean visible = true;
	private boolean selected = false;
	private int count = 1;

	private SignContainer.ContainerType type = SignContainer.ContainerType.Alone;
	
	public ContainerType getType() { return type; }
	public void setType(ContainerType type) { this.type = type; }
	
	public void setRefId(long refId) { this.refId = refId;}
	public void setText(String text) { this.text = text; }
	public void setVisible(boolean visible) { this.visible = visible; }
	
	public long getRefId() { return refId; }
	public void setSelected(boolean selected) { this.selected = selected; }
	public String getText() { return text; }
	public boolean isVisible() { return visible; }
	public boolean isSelected() { return selected; }

	/**
	 * The count can only rise from its start of 1, since no setter or reset exists for it.
	 */
	public void incrementCount() { count++; }
	public int getCount() { return count; }
	
}
