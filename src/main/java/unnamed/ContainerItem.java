/*
 * ItemList built with false as its first argument and the given attributes.
 */
package unnamed;

public final class ContainerItem extends ItemList
{
    public ContainerItem(BaseScreen parentContainer, 
            PropertyMap attrs)
    {
        super(false, attrs);
    }
}
