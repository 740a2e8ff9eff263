package unnamed;

/** An object that can be told to refresh itself. */
public abstract interface Updatable {
    
    /** Refreshes this object. */
    abstract void refresh();

}
