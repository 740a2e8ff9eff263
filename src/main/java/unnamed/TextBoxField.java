/*
 * Screen holding a single text input, whose value getText and setText read and write.
 */
package unnamed;

public final class TextBoxField extends ContainerScreen
{
  private TextInput2 field;

  public TextBoxField(String title, String content, int maxSize, int constraints)
  {
    this(title, content, 1000, 0, null);
  }

  private TextBoxField(String title, String content, int maxSize, int constraints, PropertyMap style)
  {
    super(title, null, true);
    // The field goes into the inherited menu as its only child; a non-null title is also passed to
    // the field's setText.
    field = new TextInput2(null, content, maxSize, constraints, null);
    if (title != null) field.setText(title);
    menu.addChild(field);
  }

  public final String getText()
  {
    return field.getValue();
  }

  public final void setText(String s)
  {
    field.setValue(s);
  }

  protected final String getStyleName()
  {
    return "textbox";
  }
}
