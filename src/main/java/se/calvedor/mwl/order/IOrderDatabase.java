/*
 * Resolves a content Uri to the name of a database table.
 */
package se.calvedor.mwl.order;

import android.net.Uri;

public interface IOrderDatabase
{
    public String getTableName(Uri uri);
}
