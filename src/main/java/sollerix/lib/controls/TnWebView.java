package sollerix.lib.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The web view of the help and point of interest pages, which are loaded from local HTML.
 */
public class TnWebView extends WebView {

	public TnWebView(Context context) {
		super(context);
	}

	public TnWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TnWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
