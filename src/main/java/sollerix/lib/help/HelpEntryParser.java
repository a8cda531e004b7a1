package sollerix.lib.help;

import java.util.ArrayList;

/**
 * Splits a help text into its pages, which are separated by lines of "-----".
 */
public class HelpEntryParser {

    public static class Entry {
        private final String text;

        Entry(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }

    private final ArrayList<Entry> entries = new ArrayList<>();

    public HelpEntryParser(String text) {
        for (String part : text.split("(\r?\n)?-----(\r?\n)?", -1)) {
            entries.add(new Entry(part.trim()));
        }
    }

    /**
     * A page that does not exist is empty.
     */
    public Entry get(int index) {
        return index >= 0 && index < entries.size() ? entries.get(index) : new Entry("");
    }
}
