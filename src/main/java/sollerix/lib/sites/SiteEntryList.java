/*
 * Builds the list of site types used as entries: one SiteType per distinct sub type across all
 * regions, plus one entry for all sites. rebuild does not sort, so sortEntries must be called
 * afterwards to order the entries by name with the special types last.
 */
package sollerix.lib.sites;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SiteEntryList extends ArrayList<SiteType> {

    public void sortEntries() {
        Collections.sort(this, new EntryComparator());
    }

    public void rebuild(Regions regions) {
        super.clear();
        Site firstSite = null;
        for (Region region : regions) {
            for (Site site : region.getSites()) {
                if (firstSite == null) {
                    firstSite = site;
                }
                int subType = site.getSubType();
                boolean found = false;

                // This linear search keeps only the first site of each sub type, and that site's
                // category and button drawable label the entry.
                for (SiteType entry : this) {
                    if (entry.getSubType() == subType ) {
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    super.add(new SiteType(subType, site.getCategory(),
                            site.getButtonDrawable()));
                }
            }
        }

        // The all-sites entry with type 1002 is added only when at least one site exists, and it
        // is built from the first site found.
        if (firstSite != null) {
            super.add(firstSite.createAllEntry(1002));
        }
    }

    // regular types (below 1001) sorted by name, special types after them
    private class EntryComparator implements Comparator {
        @Override
        public int compare(Object left, Object right) {
            SiteType leftEntry = (SiteType)left;
            SiteType rightEntry = (SiteType)right;

            // Example: sub types 5 and 1002 give -1, so 5 sorts first; 1002 and 5 give 1.
            return leftEntry.getSubType() < 1001 && rightEntry.getSubType() < 1001 ?
                    leftEntry.getName().compareTo(rightEntry.getName()) :
                    leftEntry.getSubType() < 1001 ? -1 : 1;
        }
    }

}
