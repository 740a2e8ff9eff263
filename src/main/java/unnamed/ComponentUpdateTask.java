/*
 * Replaces one widget of a screen with another, in place and under the same id, when run. run
 * looks the old widget up, unregisters it and anything linked to it through removeComponent,
 * inserts the replacement at the old position in the parent list and registers it in namedItems.
 * If there is no attached old widget, the replacement is destroyed instead.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class ComponentUpdateTask implements ContextRunnable {

    private BaseScreen target;

    private String componentId;

    private Widget replacement;

    public ComponentUpdateTask(BaseScreen view, String id, Widget widget) {
        target = view;
        componentId = id;
        replacement = widget;
    }

    public final BaseScreen getView() {
        return target;
    }

    public final void run() {
        // An id carried by the replacement overrides the constructor's id, so both lookup and
        // registration use it.
        if (replacement.getProperty("id") != null) {
            componentId = (String) replacement.getProperty("id");
        }
        Widget item;
        if ((item = target.findItem(componentId)) != null && item.getParent() != null) {
            ItemList list;
            // The index is read before anything changes, so the replacement takes the old widget's
            // slot.
            int index = (list = (ItemList) item.getParent()).indexOfChild(item);
            removeComponent(item);
            list.insert(index, replacement, null);
            item.destroy();
            target.namedItems.put(componentId, replacement);
            list.scroll(Canvas.DOWN, replacement, true);
        } else {
            replacement.destroy();
        }
    }

    private void removeComponent(Widget item) {
        Object[] values;
        int count;
        if (item instanceof ItemList) {
            ItemList list = (ItemList) item;
            for (int i = 0; i < list.getChildCount(); i++) {
                removeComponent(list.getChild(i));
            }
        }
        if (item.getProperty("id") != null) {
            target.namedItems.remove((String) item.getProperty("id"));
        }
        count = (values = target.childItems.values()).length;
        for (int i = 0; i < count; i++) {
            Object value;
            // Each LinkTask aimed at the removed widget is dropped by its elementId, cleared
            // recursively like any widget, then destroyed.
            if ((value = values[i]) instanceof LinkTask && ((LinkTask) value).target == item) {
                target.childItems.remove(((LinkTask) value).elementId);
                removeComponent((LinkTask) value);
                ((LinkTask) value).destroy();
            }
        }
    }
}
