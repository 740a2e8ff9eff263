package unnamed;

/**
 * Marks an app state that can be made the active one.
 */
public interface Activatable {
}
