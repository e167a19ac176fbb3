package dk.albedex.order;

/**
 * Category of an order. Every order will be either delivery order
 * or collection order.
 */
public enum OrderCategories {

    /**
     * The ids are 1 and 2, unlike the ordinal() values 0 and 1.
     */
    COLLECTION(1),
    DELIVERY(2);

    public int id;
    OrderCategories(int id) {
        this.id = id;
    }
}
