/*
 * Shows a WorkList in a list view, one row per work with its name and comments. In full mode each
 * row also has a check image and a visibility image. Tapping one of them flips the work's selected
 * or visible flag, saves it, refreshes the list and notifies the WorkListener. The query helpers
 * report the selection and visibility of the works now in the list.
 */
package sollerix.lib.signs;

import sollerix.lib.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class WorkListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private WorkList works;
    
    private WorkListener listener;
    private boolean fullMode;
    
    /**
     * Chosen once in the constructor from fullMode; only the full layout is searched for the check
     * and visibility images.
     */
    private int itemLayout;
    
    /**
     * Caches a row's child views together with the id of the work that the row's click listeners
     * were bound to.
     */
    private class ViewHolder {
    	long workId;
    	ImageView checkView;
    	ImageView visibleView;
    	TextView nameView;
    	TextView commentsView;
    }

    public WorkListAdapter(Context context, WorkList works, boolean fullMode) {
		
		inflater = LayoutInflater.from(context);
		this.works = works;
		this.fullMode = fullMode;
		
		itemLayout = fullMode ? R.layout.list_item_project_full : R.layout.list_item_project;
		
    }
    
    private void fireClick(Work w) {
    	if (listener != null) {
    		listener.onWorkClick(w);
    	}
    }

    /**
     * The flipped flag is saved at once; then the list is asked to redraw, and last the listener
     * is told.
     */
    private void toggleSelected(Work w) {
    	w.setSelected(!w.isSelected());
    	w.persist();
    	super.notifyDataSetChanged();
    	if (listener != null) listener.onSelectionChanged(w);
    }

    /**
     * Besides saving the flag on the works row, applyVisibility writes it to the work's tracks,
     * waypoints, signs and work items.
     */
    private void toggleVisible(Work w) {
    	w.setVisible(!w.isVisible());
    	w.persist();
    	w.applyVisibility();
    	super.notifyDataSetChanged();
    	if (listener != null) listener.onVisibilityChanged(w);
    }

    public WorkList getWorks() {
    	return this.works;
    }
    
    public void setListener(WorkListener listener) {
    	this.listener = listener;
    }
    
    /**
     * Returns true for an empty list, since no work can break the match.
     */
    public boolean allSelectedMatches(boolean selected) {
    	for (Work w : works) {
    		if (w.isSelected() != selected) return false; 
    	}
    	return true;
    }
    
    /**
     * Returns a name only when exactly one work is selected; none, or two or more, give null.
     * Example: with works A and C selected, A's name is held and then null is returned as soon as
     * C is counted.
     */
    public String getSingleSelectedName() {
    	if (!hasSelected()) return null;

    	int count = 0;
    	String res = null;
    	for (Work w : works) {
    		if (w.isSelected()) {
    			count++;
    			if (count == 1) res = w.getName();
    			else if (count > 1) return null;
    		}
    	}
    	return res;
    }

    public boolean allVisibleMatches(boolean visible) {
    	for (Work w : works) {
    		if (w.isVisible() != visible) return false; 
    	}
    	return true;
    }

	public boolean hasSelected() {
    	for (Work w : works) {
    		if (w.isSelected()) return true; 
    	}
		return false;
	}
    
	@Override
	public int getCount() {
		return works.size();
	}

	@Override
	public Object getItem(int position) {
		return works.get(position);
	}

	@Override
	public long getItemId(int position) {
		return works.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		final Work work = works.get(position);
		View v = convertView;
		ViewHolder holder = null;
		// A recycled row is dropped when its holder belongs to another work id, because the click
		// listeners set below capture one specific work.
		if (v != null) {
			holder = (ViewHolder)v.getTag();

			if (holder != null && holder.workId != work.getId()) {
				v = null;
			}
		}
		
		if (v == null) {
			v = inflater.inflate(itemLayout, null);

			// A tap on the row goes through fireClick, which does nothing while no listener is
			// set.
			v.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View argument) {
					fireClick(work);
				}
			});
			
			holder = new ViewHolder();
			holder.workId = work.getId();
			holder.nameView = (TextView)v.findViewById(R.id.txtName);
			holder.commentsView = (TextView)v.findViewById(R.id.txtComments);

			if (fullMode) {
				holder.checkView = (ImageView)v.findViewById(R.id.imgChecked);
				holder.checkView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View argument) {
						toggleSelected(work);
					}
				});
				
				holder.visibleView = (ImageView)v.findViewById(R.id.imgView);
				holder.visibleView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						toggleVisible(work);
					}
				});
			}
				
			v.setTag(holder);
		} 
		
		// Text and images are set on every call, for reused and new rows alike, so a toggled flag
		// shows after the redraw.
		holder.nameView.setText(work.getName());		
		holder.commentsView.setText(work.getComments());		

		if (fullMode) {
			
			holder.visibleView.setImageResource(work.isVisible() ? R.drawable.ic_btn_show : R.drawable.ic_btn_hide);
			holder.checkView.setImageResource(work.isSelected() ? R.drawable.ic_btn_check_on : R.drawable.ic_btn_check_off);
			
		}
		
		return v;
	}

	/**
	 * Callbacks for row taps and for selection or visibility toggles; the toggle callbacks fire
	 * only in full mode, where those images are wired.
	 */
	public interface WorkListener {
		public void onWorkClick(Work work);
		public void onSelectionChanged(Work work);
		public void onVisibilityChanged(Work work);
	}
	
}
