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
         dest.combine("component", src.getProperty("component"));
      }
      if(src.getProperty("interface") != null) {
         dest.combine("interface", src.getProperty("interface"));
      }
      if(src.getProperty("behavior") != null) {
         dest.combine("behavior", src.getProperty("behavior"));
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
         dest.combine(id, (String) current.getProperty("value"));
      }
      if(current instanceof RadioButton && ((RadioButton) current).checked) {
         dest.combine(id, (String) current.getProperty("value"));
      }
      if(current instanceof RadioButton) return;
      if((current instanceof CheckBoxItem) && !(current instanceof RadioButton)
            && ((CheckBoxItem) current).style2 != Choice.MULTIPLE
            && ((CheckBoxItem) current).checked) {
         // Multi-select
         String key = (String) current.getParent().getProperty("name");
         if(key == null) key = (String) current.getParent().getProperty("id");
         String value = (String) current.getProperty("value");
         if(value != null) {
            dest.combine(key, value);
         }
         return;
      }
      if(id != null) {
         if(current instanceof TextInput2)
            dest.combine(id, ((TextInput2) current).getText3());
         else if(current instanceof DateItem && ((DateItem) current).date != null)
            dest.combine(id, new Long(((DateItem) current).date.getTime()).toString());
         else if(current instanceof DateItem) dest.combine(id, "");
         else if(current instanceof CheckBoxItem) {
            // Style Choice.MULTIPLE is a toggle that always reports "true" or "false"; other styles
            // report their value only when checked.
            if(((CheckBoxItem) current).style2 == Choice.MULTIPLE) {
               dest.combine(id, ((CheckBoxItem) current).checked ? "true" : "false");
            } else {
               if(((CheckBoxItem) current).checked) {
                  dest.combine(id, (String) current.getProperty("value"));
               }
            }
         } else if(current.getProperty("value") != null) dest.combine(id, (String) current
               .getProperty("value"));
      }
      if(current instanceof ItemList) {
         for(int i = 0; i < ((ItemList) current).getChildCount(); i++) {
            collectValues(((ItemList) current).getChild(i), dest);
         }
      }
   }
}
