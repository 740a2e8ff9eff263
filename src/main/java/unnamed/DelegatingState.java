package unnamed;

/**
 * The state of one feed page or tab: markup loads into its own root list and registers its items
 * here, while navigation, the model and titles go to the parent screen.
 */
public final class DelegatingState extends BaseScreen {
	private BaseScreen parent;
	private ItemList root;

	/**
	 * idx is the page's or tab's position in the parent.
	 */
	public DelegatingState(BaseScreen parent, int idx, ItemList root) {
		this.parent = parent;
		this.root = root;
		// Built from the start, so the load queued for it runs.
		active = false;
	}

	public final ItemList getRootContainer() {
		return root;
	}

	/**
	 * Resets this state and destroys its root list.
	 */
	public final void dispose() {
		reset();
		root.destroy();
	}

	public final ContainerScreen createModel() {
		return parent.createModel();
	}

	public final void build() {
		parent.build();
	}

	public final void onMessage(String mes) {
		parent.onMessage(mes);
	}

	/**
	 * Loading into the root and item lookups stay here; every other call goes to the parent.
	 */
	public final ScriptObject call(String name, ScriptObject arg) {
		if ("open".equals(name) || "findById".equals(name) || "findCommand".equals(name) || "setState".equals(name) || "cache".equals(name)) {
			return super.call(name, arg);
		}
		return parent.call(name, arg);
	}
}
