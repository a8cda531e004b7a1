/*
 * Share settings that can only be obtained through create(); every field starts empty or false.
 */
package sollerix.lib;

public class ShareOptions {
    private String label = "";
    private String summary = "";
    private String note = "";
    private boolean flag = false;

    private ShareOptions() {
        super();
    }

    public static ShareOptions create() {
        return new ShareOptions();
    }
}
