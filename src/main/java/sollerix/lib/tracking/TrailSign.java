/*
 * Describes one trail sign image asset: its name, its tag form "{name}" and an HTML img snippet
 * that shows the asset at 30 by 30. All derived strings are built once in the constructor. For
 * name "red" and file "simansi_red.png", the tag is "{red}".
 */
package sollerix.lib.tracking;

public class TrailSign
  {
  private String name;
  private String fileName;
  private String tag;
  private String assetUrl;
  private String imageHtml;
  
  public TrailSign ( String name, String fileName )
    {
    this.name = name;
    this.fileName = fileName;
    this.tag = "{" + this.name + "}";
    this.assetUrl = "file:///android_asset/trailsigns/" + this.fileName;
    this.imageHtml = "<img src=\"" + this.assetUrl + "\" width=\"30\" height=\"30\"/>";
    }
    
  public String getTag () { return tag; }
  public String getName () { return name; }
  public String getImageHtml () { return imageHtml; }
  }
