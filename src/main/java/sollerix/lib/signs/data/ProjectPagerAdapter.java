package sollerix.lib.signs.data;

import sollerix.lib.R;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

/**
 * The pages of one project: its tracks, its points, its signs (with the sign post work items) and
 * its other work items. Each page is a ProjectPage, which is a SelectableMapItem.
 */
public class ProjectPagerAdapter extends FragmentPagerAdapter {

	public interface ProjectPagerListener {
		void onTrackChanged();

		/**
		 * A sign, or a work item when the id is negative (-7 is work item 7).
		 */
		void onEditItem(long id);

		void onPointChanged();

		void onEditWorkItem(long id);

		void onSelectionChanged();

		void onShowTrack(long id);

		void onHideDataExchange();

		void onShowPoint(long id);
	}

	private static final int[] TITLES = {
			R.string.project_page_tracks, R.string.project_page_points,
			R.string.project_page_signs, R.string.project_page_works};

	private Context context;
	private long projectId;
	private ProjectPagerListener listener;
	private ProjectPage[] pages = new ProjectPage[TITLES.length];

	public ProjectPagerAdapter(FragmentManager fm, Context context, long projectId) {
		super(fm);
		this.context = context;
		this.projectId = projectId;
	}

	public void setListener(ProjectPagerListener listener) {
		this.listener = listener;
	}

	ProjectPagerListener getListener() {
		return listener;
	}

	@Override
	public int getCount() {
		return pages.length;
	}

	@Override
	public Fragment getItem(int position) {
		if (pages[position] == null) {
			pages[position] = ProjectPage.create(position, projectId);
			pages[position].setOwner(this);
		}
		return pages[position];
	}

	/**
	 * A page restored by the fragment manager replaces the one built here.
	 */
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ProjectPage page = (ProjectPage) super.instantiateItem(container, position);
		page.setOwner(this);
		pages[position] = page;
		return page;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return context.getString(TITLES[position]);
	}

	/**
	 * The page at that position, built if it is not shown yet.
	 */
	public Object getPage(int position) {
		return getItem(position);
	}

	public int getDefaultPage() {
		return ProjectPage.SIGNS;
	}

	public void refreshItems() {
		if (pages[ProjectPage.SIGNS] != null) {
			pages[ProjectPage.SIGNS].reload();
		}
	}

	public void refreshWorkItems() {
		if (pages[ProjectPage.WORKS] != null) {
			pages[ProjectPage.WORKS].reload();
		}
	}

}
