/*
 * Callback interface whose one method receives the item that changed.
 */
package unnamed;

public interface ItemListener
{
   void onItemChanged( Item item );
}
