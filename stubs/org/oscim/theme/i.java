// Stand-in for the VTM map library (org.oscim): XmlRenderThemeMenuCallback (obfuscated name).
package org.oscim.theme;

public interface i {
}
