/*
 * Extends the base collection handler for CustomOrderItem with setters for printed name,
 * signature, deviation and update time; each setter may throw ObjectsCouldNotBeUpdatedException.
 */
package dk.albedex.mwl.order;

import dk.albedex.order.DeviationCode;

import java.util.Date;

import se.calvedor.mwl.exceptions.ObjectsCouldNotBeUpdatedException;
import se.calvedor.mwl.order.IOrderCollectionHandler;

public interface ICustomOrderCollectionHandler extends IOrderCollectionHandler<CustomOrderItem>
{

	public void setPrintedName(String printedName) throws ObjectsCouldNotBeUpdatedException;
	public void setSignature(String signature) throws ObjectsCouldNotBeUpdatedException;
	public void setDeviation(DeviationCode deviation) throws ObjectsCouldNotBeUpdatedException;
	public void setOrderUpdatedAt(Date orderUpdatedAt) throws ObjectsCouldNotBeUpdatedException;
}
