/*
 * Holds the href, text and type of a GPX link element, each null until set.
 */
package sollerix.lib.exchange.gpx;

public class GpxLink
{
	protected String href;
	protected String text;
	protected String type;

	public void setHref( String s )
	{
		href = s;
	}

	public void setText( String s )
	{
		text = s;
	}

	public void setType( String s )
	{
		type = s;
	}
}
// end class
