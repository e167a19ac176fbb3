/*
 * CustomStatusAdapter's setter here also rebuilds all spinner items.
 */
package dk.albedex.mwl.order;

public interface ICustomSpinnerAdapter
{
    public void setOrderCollectionHandler(ICustomOrderCollectionHandler orderCollectionHandler);
    public void invalidateAllSpinnerItems();
}
