package unnamed;

/**
 * Callback for an item whose value has changed.
 */
public abstract interface ItemListener
{
   public abstract void onItemChanged( Item item );
}
