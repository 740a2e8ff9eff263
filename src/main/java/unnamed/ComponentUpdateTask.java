package unnamed;

/**
 * Replaces a named widget in its parent list with a new widget.
 */
public final class ComponentUpdateTask implements ContextRunnable {

    private BaseScreen target;

    private String componentId;

    private Widget attributes;

    public ComponentUpdateTask(BaseScreen view, String id1, Widget attrs1) {
        target = view;
        componentId = id1;
        attributes = attrs1;
    }

    public final BaseScreen getView() {
        return target;
    }

    /**
     * An "id" on the new widget overrides the id given to the constructor. If the target is
     * missing or has no parent, the new widget is destroyed.
     */
    public final void run() {
        if (attributes.getProperty("id") != null) {
            componentId = (String) attributes.getProperty("id");
        }
        Widget item1;
        if ((item1 = target.findItem(componentId)) != null && item1.getParent() != null) {
            ItemList list1;
            // The index is read before removal so the new widget goes into the same slot.
            int index1 = (list1 = (ItemList) item1.getParent()).indexOfChild(item1);
            removeComponent(item1);
            list1.insert(index1, attributes, null);
            item1.destroy();
            target.namedItems.combine(componentId, attributes);
            list1.scroll(6, attributes, true);
        } else {
            attributes.destroy();
        }
    }

    /**
     * Recursively drops names and linked tasks for the widget and its descendants. Iterates over a
     * snapshot because the loop removes from childItems.
     */
    private void removeComponent(Widget item1) {
        Object[] caches1;
        int i3;
        if (item1 instanceof ItemList) {
            ItemList list1 = (ItemList) item1;
            for (int i2 = 0; i2 < list1.getChildCount(); i2++) {
                removeComponent(list1.getChild(i2));
            }
        }
        if (item1.getProperty("id") != null) {
            target.namedItems.remove((String) item1.getProperty("id"));
        }
        i3 = (caches1 = target.childItems.values()).length;
        for (int i2 = 0; i2 < i3; i2++) {
            Object obj1;
            if ((obj1 = caches1[i2]) instanceof LinkTask && ((LinkTask) obj1).target == item1) {
                target.childItems.remove(((LinkTask) obj1).elementId);
                removeComponent((LinkTask) obj1);
                ((LinkTask) obj1).destroy();
            }
        }
    }
}
