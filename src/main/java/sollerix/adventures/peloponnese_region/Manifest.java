package sollerix.adventures.peloponnese_region;

/**
 * Generated permission holder; the name's prefix matches this build's demo application id.
 */
public final class Manifest {
  public static final class permission {
    /**
     * Permission necessary for receiving GCM intents.
     */
    public static final String C2D_MESSAGE = "sollerix.adventures.peloponnese_region_demo.permission.C2D_MESSAGE";
  }
}
