/*
 * Renames a sign photo file after the work it belongs to, and subclasses supply the sign type
 * number placed in the new name.
 */
package sollerix.lib.signs.work;

import sollerix.lib.settings.Preferences;
import sollerix.lib.signs.Work;
import sollerix.lib.utils.FileUtils;

import java.io.File;

public abstract class SignPhotoRenamer
{
	protected String renameSignPhoto(long workId, String filePath, double lat, double lng)
	{
		// Null, empty or missing paths come back empty, and a name without a dot or a work without
		// a name leaves the path as given. Otherwise the name becomes work, counter, "type" plus
		// the sign type, longitude and latitude, joined by underscores, with dots in the
		// coordinates turned into underscores. For example, work "A", counter 7, type 93, lng
		// 12.5, lat 45.25 and "x.jpg" give "A_7_type93_12_5_45_25.jpg".
		if (filePath == null)
			filePath = "";
		else if (filePath.length() == 0)
			filePath = "";
		else
		{
			File file = new File(filePath);

			if (!file.exists())
				filePath = "";
			else
			{
				String pathName = file.getName();

				int ix = pathName.lastIndexOf(".");

				if (ix >= 0)
				{
					String ext = pathName.substring(ix);

					Work work = workId == 0 ?  Work.getCurrent() : new Work(workId);

					if (work != null)
					{
						String workName = work.getName();

						if (workName != null && workName.length() != 0)
						{
							String newName;

							Preferences prefs = Preferences.getInstance();

							// The counter advances even if the rename later fails.
							newName = workName + "_" + prefs.incrementPhotoNumber();
							newName = newName + "_" + "type" + Integer.toString(getSignType());

							newName = newName + "_" + Double.toString(lng).replace(".", "_");
							newName = newName + "_" + Double.toString(lat).replace(".", "_");

							File newFile = new File(file.getParent() + "/" + newName + ext);

							// On failure the original path is returned unchanged
							if (!newFile.exists() || newFile.delete())
							{
								if (file.renameTo(newFile))
									filePath = newFile.getAbsolutePath();

								// Both paths are scanned even when renameTo returned false.
								FileUtils.scanFile(file);
								FileUtils.scanFile(newFile);
							}
						}
					}
				}
			}
		}

		return filePath;
	}

	public abstract int getSignType();

	protected boolean isRenameEnabled()
	{
		return true;
	}
}
