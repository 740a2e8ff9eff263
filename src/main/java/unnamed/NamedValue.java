package unnamed;

import javax.microedition.lcdui.Choice;

/**
 * A text value tagged with a kind, together with helpers that gather form widget values into an
 * attribute map.
 */
public class NamedValue {
   int kind;

   public String text;

   public NamedValue(int kind, String text) {
      this.text = text;
      this.kind = kind;
   }

   public NamedValue() {
   }

   /**
    * Copies only the component, interface and behavior properties that are present; a null source
    * does nothing.
    */
   public static void copyComponentAttrs(Widget src, AttributeMap dest) {
      if(src == null) return;
      if(src.getProperty("component") != null) {
         dest.put("component", src.getProperty("component"));
      }
      if(src.getProperty("interface") != null) {
         dest.put("interface", src.getProperty("interface"));
      }
      if(src.getProperty("behavior") != null) {
         dest.put("behavior", src.getProperty("behavior"));
      }
   }

   /**
    * Walks a widget tree recursively, keyed by name or else id. Radio buttons contribute only when
    * checked and never recurse. Checked multi-select boxes are keyed by their parent's name or id.
    */
   public static void collectValues(Widget current, AttributeMap dest) {
      if(current == null) return;
      String id = (String) current.getProperty("name");
      if(id == null) id = (String) current.getProperty("id");
      if(current.getProperty("listen") != null && current.getProperty("value") != null) {
         dest.put(id, (String) current.getProperty("value"));
      }
      if(current instanceof RadioButton && ((RadioButton) current).checked) {
         dest.put(id, (String) current.getProperty("value"));
      }
      if(current instanceof RadioButton) return;
      if((current instanceof CheckBoxItem) && !(current instanceof RadioButton)
            && ((CheckBoxItem) current).choiceType != Choice.MULTIPLE
            && ((CheckBoxItem) current).checked) {
         // Multi-select
         String key = (String) current.getParent().getProperty("name");
         if(key == null) key = (String) current.getParent().getProperty("id");
         String value = (String) current.getProperty("value");
         if(value != null) {
            dest.put(key, value);
         }
         return;
      }
      if(id != null) {
         if(current instanceof TextInput2)
            dest.put(id, ((TextInput2) current).getValue());
         else if(current instanceof DateItem && ((DateItem) current).date != null)
            dest.put(id, new Long(((DateItem) current).date.getTime()).toString());
         else if(current instanceof DateItem) dest.put(id, "");
         else if(current instanceof CheckBoxItem) {
            // A MULTIPLE item is a toggle that always reports "true" or "false"; other types report
            // their value only when checked.
            if(((CheckBoxItem) current).choiceType == Choice.MULTIPLE) {
               dest.put(id, ((CheckBoxItem) current).checked ? "true" : "false");
            } else {
               if(((CheckBoxItem) current).checked) {
                  dest.put(id, (String) current.getProperty("value"));
               }
            }
         } else if(current.getProperty("value") != null) dest.put(id, (String) current
               .getProperty("value"));
      }
      if(current instanceof ItemList) {
         for(int i = 0; i < ((ItemList) current).getChildCount(); i++) {
            collectValues(((ItemList) current).getChild(i), dest);
         }
      }
   }
}
