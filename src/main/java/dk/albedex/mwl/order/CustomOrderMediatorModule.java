package dk.albedex.mwl.order;

import android.util.Log;

import se.calvedor.mwl.ordermediator.OrderMediatorModule;
import se.velrivio.core.storage.StorageBase;

/**
 * THIS EXTENSION OF THE ORDER MEDIATOR MODULE IS NEEDED TO REPLACE THE THE DEFAULT ENTITY
 * STORAGE FOR THE ORDER MEDIATOR WITH A CUSTOM ENITY STORAGE, WHICH KNOWS HOW TO QUERY
 * ON THE FIELD NEWEST ORDER UPDATED DATE
 *
 */
public class CustomOrderMediatorModule extends OrderMediatorModule {



    @Override
    public void initialize() throws Exception {
        super.initialize();

        Log.d("CustomOrderMediatorModule", "Custom Order Mediator Module has been initialized? " + (isInitialized() ? "YES" : "NO"));
    }

    @Override
    protected void registerStorage(StorageBase storageBase) {
        CustomOrderStorage orderStorage = new CustomOrderStorage(storageBase);
        this.setEntityStorage(orderStorage);
        this.setEntityClass(CustomOrderEntity.class);

    }
}
