/*
 * A renderable whose paint does nothing, so it draws nothing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class BlankItem extends Renderable
{
  public final void paint(Graphics g)
  {
  }
}
