/*
 * Gson exclusion strategy that keeps only chosen fields of one class. A field declared directly in
 * objectType is skipped unless its name is in the include list, while fields declared in any other
 * class, superclasses included, are always kept.
 */
package se.velrivio.synchronization;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

import java.util.ArrayList;
import java.util.List;

public class SynchronizationExclusionStrategy implements ExclusionStrategy {

    private Class<?> objectType;
    private ArrayList<String> propertyNames;

    /**
     * The names are copied, so later changes to the caller's list have no effect; an empty list
     * skips every field objectType declares.
     */
    public SynchronizationExclusionStrategy(Class<?> objectType, List<String> propertiesToInclude) {
        this.objectType = objectType;
        this.propertyNames = new ArrayList<String>();

        for(String s : propertiesToInclude) {
            propertyNames.add(s);
        }
    }

    @Override
    public boolean shouldSkipClass(Class<?> clazz) {
        return false; //we do not exclude any classes
    }

    @Override
    public boolean shouldSkipField(FieldAttributes f) {
        return this.objectType == f.getDeclaringClass() && !this.propertyNames.contains(f.getName());
    }
}
