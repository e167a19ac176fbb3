/*
 * Records time or material booked against an order and optionally a task: article, quantities,
 * price, discount and comment. Type, article and status are held as integer ids and resolved on
 * each get through the time-material and status mediator modules of the running Application. New
 * items take their status id from the MWL setting TimeMaterialStatusNew, and getAmount derives the
 * net price from quantity, price and discount percentage.
 */
package se.calvedor.mwl.common;

import java.util.Date;
import java.util.List;

import se.calvedor.mwl.exceptions.ObjectCouldNotBeCreatedException;
import se.calvedor.mwl.interfaces.IStatusMediator;
import se.calvedor.mwl.interfaces.ITimeMaterialItem;
import se.calvedor.mwl.interfaces.ITimeMaterialMediator;
import se.calvedor.mwl.util.Log;
import se.velrivio.core.Application;
import se.velrivio.core.settings.SettingsBase;

public class TimeMaterialItem implements ITimeMaterialItem {
	private String _id;
	private int _typeId;
	private int _credentialId;
	private String _orderId;
	private String _taskId;
	private int _articleId;
	private double _plannedQuantity;
	private double _quantity;
	private String _typeOfQuantity;
	private double _price;
	private String _currency;
	private double _discount;
	private String _comment;
	private int _statusTypeId;
	/**
	 * Holds the status id read at construction; setStatusType later changes _statusTypeId but not
	 * this field.
	 */
	private int _timeMaterialStatusNew;
	private Date _createdDateTime;

	public TimeMaterialItem() throws ObjectCouldNotBeCreatedException {
		try {
			_statusTypeId = getTimeMaterialStatusNew();
		} catch (SettingsBase.ReadException e) {
			// A settings read failure aborts construction with ObjectCouldNotBeCreatedException.
			throw new ObjectCouldNotBeCreatedException(e);
		}
	}

	@Override
	public void setId(String id) {
		_id = id;
	}

	@Override
	public String getId() {
		return _id;
	}

	@Override
	public void setType(Type type) {
		_typeId = type.getId();

	}

	@Override
	public Type getType() {
		Type type = null;
		try {
			type = Application.getInstance().getModules().get(ITimeMaterialMediator.class).getTimeMaterialType(_typeId);
		} catch (Exception e) {
			// Lookup failures are logged and give null rather than an exception.
			Log.error("Error getting the TimeMaterialItem type by type Id", e);
		}
		return type;
	}

	@Override
	public void setResourceId(int resourceId) {
		_credentialId = resourceId;
	}

	@Override
	public int getResourceId() {
		return _credentialId;
	}

	@Override
	public void setCreatedDateTime(Date created) {
		_createdDateTime = created;
	}

	@Override
	public Date getCreatedDateTime() {
		return _createdDateTime;
	}

	@Override
	public void setOrderId(String orderId) {
		_orderId = orderId;

	}

	@Override
	public String getOrderId() {
		return _orderId;
	}

	@Override
	public void setTaskId(String taskId) {
		// Null is stored as an empty string, so getTaskId returns null only if setTaskId was never
		// called.
		_taskId = taskId == null ? "" : taskId;

	}

	@Override
	public String getTaskId() {
		return _taskId;
	}

	@Override
	public TimeMaterialArticle getArticle() {
		// If the lookup throws, this new empty article is returned instead, so callers get a
		// non-null object in that case.
		TimeMaterialArticle article = new TimeMaterialArticle();
		try {
			article = Application.getInstance().getModules().get(ITimeMaterialMediator.class).getTimeMaterialArticle(_articleId);
		} catch (Exception e) {
			Log.error("Error getting the TimeMaterialItem article by article Id", e);
		}
		return article;

	}

	@Override
	public void setArticle(TimeMaterialArticle article) {
		// Only the article's id is kept; getArticle fetches a fresh article from the mediator each
		// time.
		_articleId = article.getId();

	}

	@Override
	public void setPlannedQuantity(double quantity) {
		_plannedQuantity = quantity;

	}

	@Override
	public double getPlannedQuantity() {
		return _plannedQuantity;
	}

	@Override
	public void setQuantity(double quantity) {
		_quantity = quantity;

	}

	@Override
	public double getQuantity() {
		return _quantity;
	}

	@Override
	public void setTypeOfQuantity(String type) {
		_typeOfQuantity = type;

	}

	@Override
	public String getTypeOfQuantity() {
		return _typeOfQuantity;
	}

	@Override
	public void setPrice(double price) {
		_price = price;

	}

	@Override
	public double getPrice() {
		return _price;
	}

	@Override
	public void setCurrency(String currency) {
		_currency = currency;
	}

	@Override
	public String getCurrency() {
		return _currency;
	}

	@Override
	public void setDiscount(double discount) {
		_discount = discount;
	}

	@Override
	public double getDiscount() {
		return _discount;
	}

	@Override
	public void setComment(String precomment) {
		_comment = precomment;

	}

	@Override
	public String getComment() {
		return _comment;
	}

	@Override
	public void setStatusType(Type statusType) {
		_statusTypeId = statusType.getId();

	}

	@Override
	public Type getStatusType() {
		Type statusType = null;
		try {
			statusType = Application.getInstance().getModules().get(IStatusMediator.class).getType(_statusTypeId);
		} catch (Exception e) {
			Log.error("Error getting the TimeMaterialItem status by status Id", e);
		}
		return statusType;
	}

	@Override
	public List<Type> getNextStatusTypes() {
		return Application.getInstance().getModules().get(IStatusMediator.class).getPossibleNextStatusTypes(getStatusType());
	}

	@Override
	public double getAmount() throws Exception {
		double amount;
		try {
			amount = getQuantity() * getPrice();
			double discount = 100.0 - getDiscount();
			// Discount is a percentage taken off quantity times price. For example, quantity 2 at
			// price 150 with discount 10 gives 300 times 90 over 100, which is 270. A discount of
			// 0 leaves the full amount and 100 gives 0.
			return (discount * amount) / 100.0;
		} catch (Exception e) {
			Log.error("Amount calculation error.", e);
			throw e;
		}

	}

	@Override
	public TimeMaterialCategory getCategory() throws Exception {
		try {
			// The category id comes from the resolved article, so a failed article lookup falls
			// back to the empty article's category. Unlike the other getters, errors here are
			// logged and then rethrown.
			return Application.getInstance().getModules().get(ITimeMaterialMediator.class).getTimeMaterialCategory(getArticle().getCategory());
		} catch (Exception e) {
			Log.error("Error getting the category for the ariticleId.", e);
			throw e;
		}
	}

	protected int getTimeMaterialStatusNew() throws SettingsBase.ReadException {
		// Reads with 300 as the fallback value. Because this method is protected and runs in the
		// constructor, an override executes before subclass fields are set.
		_timeMaterialStatusNew = Application.getInstance().getSettings().read("MWL", "TimeMaterialStatusNew", 300, true);
		return _timeMaterialStatusNew;
	}

}
