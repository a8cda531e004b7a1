package sollerix.lib.settings.backup;

import sollerix.lib.R;
import sollerix.lib.utils.DateTime;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.File;

/**
 * Lists backup files with their name and last-modified date. The array is held as passed in.
 */
public class FileListAdapter extends BaseAdapter {

  private Context context;
  private LayoutInflater inflater;
  private File[] files;

  /**
   * Constructor
   *
   * @param context Execution context
   * @param files Rows
   */
  public FileListAdapter(Context context, File[] files) {
    this.context = context;
    inflater = LayoutInflater.from(context);

    // Adapter data
    this.files = files;
  }

  @Override
  public int getCount() {
    // files must be non-null. An empty array shows no rows.
    return files.length;
  }

  @Override
  public Object getItem(int position) {
    return files[position];
  }

  @Override
  public long getItemId(int position) {
    // The row id is simply the position.
    return position;
  }

  /**
   * Get a View that displays the data at the specified position in the data set.
   *
   * @param position The position of the item within the adapter's data set of the item whose view we want.
   * @param convertView The old view to reuse, if possible. Note: You should check that this view is non-null and of an
   * appropriate type before using. If it is not possible to convert this view to display the correct data, this method
   * can create a new view.
   * @param parent The parent that this view will eventually be attached to
   * @return A View corresponding to the data at the specified position.
   */
  public View getView(int position, View convertView, ViewGroup parent) {
    File file = files[position];
    View view = null;
    ViewHolder holder = null;

    // Can the recycled view be used?
    if (convertView != null) {
      holder = (ViewHolder) convertView.getTag();
      // A recycled row is reused only if its holder was built for this same position. Any other
      // row is dropped and a fresh one is inflated.
      if (holder == null || holder.position == position) {
        view = convertView;
      } else {
        holder = null;

        // Can not use item recycler
        convertView = null;
      }
    }

    // Creates a new row
    if (view == null) {
      view = inflater.inflate(R.layout.list_item_restore, null);
      holder = new ViewHolder();
      holder.position = position;

      holder.nameView = (TextView) view.findViewById(R.id.txtName);
      holder.dateView = (TextView) view.findViewById(R.id.txtDate);

      // Registers the holder
      view.setTag(holder);
    }

    // File name
    String name = file.getName();
    holder.nameView.setText(name);

    // Date
    DateTime date = new DateTime(file.lastModified());
    // The modification time is formatted with the adapter's context.
    holder.dateView.setText(date.format(context));

    // Returns the row
    return view;
  }

  /**
   * Cache holder for current row
   */
  private class ViewHolder {
    private int position;
    private TextView nameView, dateView;
  }
}
