/*
 * Reads order-details layout rows from a storage view into plain OrderDetailsLayoutData records.
 * getLayoutPages returns the rows of one layout whose Type is 'MWL.Page'.
 * getSortedOrderDetailsLayoutData returns every row of one page of a layout. Its String overload
 * builds the query and closes the cursor, while the Cursor overload maps the rows. Errors are
 * logged rather than thrown.
 */
package se.calvedor.mwl.order;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import se.calvedor.mwl.util.Log;
import se.velrivio.core.Application;
import se.velrivio.core.storage.StorageBase;

public class OrderDetailsLayoutData {
    public static final String V_NAME_MWL_ORDER_DETAILS_LAYOUT = "MWL_Order_Details_Layout_View";
    /**
     * Column names looked up with getColumnIndex for each row; a name absent from the result gives
     * index -1.
     */
    public static final String C_NAME_MWL_ORDER_DETAILS_LAYOUT_LAYOUT = "Layout";
    public static final String C_NAME_MWL_ORDER_DETAILS_LAYOUT_PAGE = "Page";
    public static final String C_NAME_MWL_ORDER_DETAILS_LAYOUT_GROUP = "Group";
    public static final String C_NAME_MWL_ORDER_DETAILS_LAYOUT_POSITION = "Position";
    public static final String C_NAME_MWL_ORDER_DETAILS_LAYOUT_VALUE1 = "Value1";
    public static final String C_NAME_MWL_ORDER_DETAILS_LAYOUT_VALUE2 = "Value2";
    public static final String C_NAME_MWL_ORDER_DETAILS_LAYOUT_TYPE = "Type";
    public static final String V_NAME_MWL_ORDER_DETAILS_LAYOUT_PAGES = "MWL_Get_Layout_Pages";

    /**
     * Public fields copied from one row; Page, Group and Position are read as ints, the rest as
     * strings.
     */
    public int Page;
    public int Group;
    public int Position;
    public String Type;
    public String Value1;
    public String Value2;

    /**
     * Used by the readers, which set the fields one by one after construction.
     */
    public OrderDetailsLayoutData(){
        
    }
    public OrderDetailsLayoutData(int page, int group, int position, String type, String value1, String value2){
        this.Value1 = value1;
        this.Value2 = value2;
        this.Type = type;
        this.Page = page;
        this.Group = group;
        this.Position = position;
    }

    /**
     * A layout id of A'B gives the condition Layout='A''B' AND Type='MWL.Page', and a null id
     * becomes the text "null" through String.valueOf. It returns an empty array when nothing
     * matches or the query fails, and if a row fails midway the rows read before it are still
     * returned.
     */
    public static OrderDetailsLayoutData[] getLayoutPages(String layoutId) {
        List<OrderDetailsLayoutData> layoutData = new ArrayList<OrderDetailsLayoutData>();
        // read layout page data for the requested layout
        StorageBase sBase = Application.getInstance().getStorage();
        Cursor dataRowCursor = null;

        try{
            // escape quotes so the layout id stays inside the SQL string literal
            String escapedLayoutId = String.valueOf(layoutId).replace("'", "''");
            String where = C_NAME_MWL_ORDER_DETAILS_LAYOUT_LAYOUT + "='" + escapedLayoutId + "' AND "+ C_NAME_MWL_ORDER_DETAILS_LAYOUT_TYPE + "='MWL.Page'";
            dataRowCursor = sBase.query(true, V_NAME_MWL_ORDER_DETAILS_LAYOUT, null, where,  null, null, null, null,  null);
            if (dataRowCursor != null){
                // moveToFirst returns false on an empty result, so the do-while body runs only
                // when a current row exists.
                if (dataRowCursor.moveToFirst()){
                    do {
                        OrderDetailsLayoutData rowLayoutData = new OrderDetailsLayoutData();
                        rowLayoutData.Page = dataRowCursor.getInt(dataRowCursor.getColumnIndex(C_NAME_MWL_ORDER_DETAILS_LAYOUT_PAGE));
                        rowLayoutData.Group = dataRowCursor.getInt(dataRowCursor.getColumnIndex(C_NAME_MWL_ORDER_DETAILS_LAYOUT_GROUP));
                        rowLayoutData.Position = dataRowCursor.getInt(dataRowCursor.getColumnIndex(C_NAME_MWL_ORDER_DETAILS_LAYOUT_POSITION));
                        rowLayoutData.Type = dataRowCursor.getString(dataRowCursor.getColumnIndex(C_NAME_MWL_ORDER_DETAILS_LAYOUT_TYPE));
                        rowLayoutData.Value1 = dataRowCursor.getString(dataRowCursor.getColumnIndex(C_NAME_MWL_ORDER_DETAILS_LAYOUT_VALUE1));
                        rowLayoutData.Value2 = dataRowCursor.getString(dataRowCursor.getColumnIndex(C_NAME_MWL_ORDER_DETAILS_LAYOUT_VALUE2));
                        layoutData.add(rowLayoutData);
                    }while(dataRowCursor.moveToNext());
                 }
            }
        }catch(Exception e){
            Log.error("Error executing query on table :" + V_NAME_MWL_ORDER_DETAILS_LAYOUT, e);
        }
        finally {
            // Closing in finally releases the cursor on both the success and the error path.
            if (dataRowCursor != null) dataRowCursor.close();
        }

        // An empty list gives a zero-length array, never null.
        OrderDetailsLayoutData[] layoutDataAsArray = layoutData.toArray(new OrderDetailsLayoutData[layoutData.size()]);
        return layoutDataAsArray;        
    }

    /**
     * For layout L1 and page 2 the condition is Layout='L1' AND Page=2. It returns null, not an
     * empty array, when building or running the query throws, because orderDetails is set only
     * after the delegate returns.
     */
    public static OrderDetailsLayoutData[] getSortedOrderDetailsLayoutData(String layoutId, int pageNumber) {
        // read layout data for the requested layout, page
        StorageBase sBase = Application.getInstance().getStorage();
        OrderDetailsLayoutData[] orderDetails = null;
        Cursor dataRowCursor = null;
        
        try{
            // escape quotes so the layout id stays inside the SQL string literal
            String escapedLayoutId = String.valueOf(layoutId).replace("'", "''");
            String where = C_NAME_MWL_ORDER_DETAILS_LAYOUT_LAYOUT + "='" + escapedLayoutId + "' AND "+ C_NAME_MWL_ORDER_DETAILS_LAYOUT_PAGE + "=" + Integer.toString(pageNumber);
            dataRowCursor = sBase.query(true, V_NAME_MWL_ORDER_DETAILS_LAYOUT, null, where,  null, null, null, null,  null);
            // The cursor stays open while the overload below reads it, and the finally block here
            // closes it.
            orderDetails = getSortedOrderDetailsLayoutData(dataRowCursor, layoutId, pageNumber);
        }catch(Exception e){
            Log.error("Error executing query on table :" + V_NAME_MWL_ORDER_DETAILS_LAYOUT, e);
        }
        finally {
            if (dataRowCursor != null) dataRowCursor.close();
        }
        return orderDetails;
    }

    /**
     * Never closes the cursor it is given, which is left to the caller. A null cursor yields an
     * empty array, and an exception partway through keeps the rows already read.
     */
    protected static OrderDetailsLayoutData[] getSortedOrderDetailsLayoutData(Cursor dataRowCursor, String layoutId, int pageNumber){
        
        List<OrderDetailsLayoutData> layoutData = new ArrayList<OrderDetailsLayoutData>();

        if (dataRowCursor != null){
            try{
                if (dataRowCursor.moveToFirst()){
                    do {
                        OrderDetailsLayoutData rowLayoutData = new OrderDetailsLayoutData();
                        rowLayoutData.Page = dataRowCursor.getInt(dataRowCursor.getColumnIndex(C_NAME_MWL_ORDER_DETAILS_LAYOUT_PAGE));
                        rowLayoutData.Group = dataRowCursor.getInt(dataRowCursor.getColumnIndex(C_NAME_MWL_ORDER_DETAILS_LAYOUT_GROUP));
                        rowLayoutData.Position = dataRowCursor.getInt(dataRowCursor.getColumnIndex(C_NAME_MWL_ORDER_DETAILS_LAYOUT_POSITION));
                        rowLayoutData.Type = dataRowCursor.getString(dataRowCursor.getColumnIndex(C_NAME_MWL_ORDER_DETAILS_LAYOUT_TYPE));
                        rowLayoutData.Value1 = dataRowCursor.getString(dataRowCursor.getColumnIndex(C_NAME_MWL_ORDER_DETAILS_LAYOUT_VALUE1));
                        rowLayoutData.Value2 = dataRowCursor.getString(dataRowCursor.getColumnIndex(C_NAME_MWL_ORDER_DETAILS_LAYOUT_VALUE2));
                        layoutData.add(rowLayoutData);
                    }while(dataRowCursor.moveToNext());
                 }
            }catch(Exception e){
                Log.error("Error executing query on table :" + V_NAME_MWL_ORDER_DETAILS_LAYOUT, e);
            }
        }

        OrderDetailsLayoutData[] layoutDataAsArray = layoutData.toArray(new OrderDetailsLayoutData[layoutData.size()]);
        return layoutDataAsArray;
    }
}
