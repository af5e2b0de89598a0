/*
 * Shows order history rows built from two arrays. The list items fix the row order, count and IDs.
 * The full OrderInfo records are joined to a row by matching the item's Id to OrderId. setItems
 * stores both arrays, sorts the list items with OrderUtil.sort and refreshes the list. getView
 * reuses a ViewHolder per row, whose fill method writes the cost, status, addresses, time and
 * driver details; the current flag given at construction only changes which formatter shows the
 * time.
 */
package com.galdara.taxi.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdara.taxi.R;
import com.galdara.taxi.common.api.Response;
import com.galdara.taxi.common.utils.Flavour;
import com.galdara.taxi.common.utils.OrderUtil;
import com.galdara.taxi.models.ApiStructures;
import com.galdara.taxi.models.Enums;
import com.galdara.taxi.models.UserInfo;

import java.text.SimpleDateFormat;

public class OrderHistoryAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private ApiStructures.OrderInfo[] mOrderInfos;
    private Response.OrderListQueryResponse.OrderListItem[] mOrderListItems;

    /**
     * When true, the time is formatted with UserInfo.HOUR_MINUTE instead of a local HH:mm format.
     */
    private boolean current = false;



    public OrderHistoryAdapter(Context context,boolean pCurrent){
        mInflater = LayoutInflater.from(context);
        current = pCurrent;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.order_history_item, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.fill(position);

        return convertView;
    }

    /**
     * Both arrays are kept as given, but only the list items decide what is shown. Each list item
     * therefore needs an OrderInfo with a matching OrderId for its row to fill.
     */
    public void setItems(ApiStructures.OrderInfo[] pItems, Response.OrderListQueryResponse.OrderListItem[] pOrderListItems) {
        mOrderInfos = pItems;
        mOrderListItems = pOrderListItems;

        OrderUtil.sort(mOrderListItems);

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Zero until setItems has supplied list items.
        return mOrderListItems != null ? mOrderListItems.length : 0;
    }

    @Override
    public Object getItem(int position) {
        return mOrderListItems[position];
    }

    /**
     * Linear search by order ID that returns the first match, or null.
     */
    public ApiStructures.OrderInfo getOrderInfo(long id) {
        for(int i = 0; i < mOrderInfos.length; ++i) {
            if(id == mOrderInfos[i].OrderId) return mOrderInfos[i];
        }

        return null;
    }

    @Override
    public long getItemId(int position) {
        return mOrderListItems[position].Id;
    }

    /**
     * Non-static so fill can read the adapter's current arrays; one is built for each inflated
     * row.
     */
    private class ViewHolder {
        ImageView driverImage;
        TextView cost;
        TextView status;
        TextView time;
        TextView date;
        TextView startAddress;
        TextView startAddressCity;
        TextView endAddress;
        TextView endAddressCity;
        TextView driverInfo;
        TextView carNumber;
        TextView order_status;

        public ViewHolder(View pView) {
            driverImage = (ImageView) pView.findViewById(R.id.im_driver_image);
            cost = (TextView)pView.findViewById(R.id.tv_cost);
            status =(TextView)pView.findViewById(R.id.tv_status);
            time = (TextView)pView.findViewById(R.id.tv_time);
            date = (TextView)pView.findViewById(R.id.tv_date);
            startAddress = (TextView)pView.findViewById(R.id.start_address);
            startAddressCity = (TextView)pView.findViewById(R.id.start_address_city);
            endAddress = (TextView)pView.findViewById(R.id.end_address);
            endAddressCity = (TextView)pView.findViewById(R.id.end_address_city);
            driverInfo = (TextView)pView.findViewById(R.id.driver_info);
            carNumber = (TextView)pView.findViewById(R.id.tv_car_number);
            order_status = (TextView)pView.findViewById(R.id.tv_order_status);
        }

        /**
         * Looks up the OrderInfo for this row and fills the cost, status, addresses, time and
         * driver from it, so that record must exist.
         */
        void fill(int position) {
            final Response.OrderListQueryResponse.OrderListItem item = mOrderListItems[position];
            ApiStructures.OrderInfo orderInfo = null;
            for(int i = 0; i < mOrderInfos.length; ++i) {
                if(item.Id == mOrderInfos[i].OrderId) {
                    orderInfo = mOrderInfos[i];
                    break;
                }
            }

            int costUnitRes;
            if(Flavour.getBuildType() == Flavour.Type.SIMPLE) {
                costUnitRes = R.string.uah;
            } else { costUnitRes = R.string.tng; }

            // The cost is FactPayment divided by 100, joined to the currency string chosen above
            // by build flavour.
            cost.setText((orderInfo.FactPayment / 100) + " "  + cost.getResources().getString(costUnitRes));

            // When SubStatus is null, the status text is cleared below.
            if(item.SubStatus != null && status !=null){
                status.setText(item.SubStatus.getNameResId());}
            fillAddress(orderInfo);
            fillTime(orderInfo);
            fillDriver(orderInfo);
            // A null SubStatus clears the text that a recycled row shows; the colour is still set.
            try {
                if (item.SubStatus == null) {
                    status.setText("");
                }
                // Only non-simple builds colour the status: red for an order completed
                // unsuccessfully, green for every other status. Any exception in this block is
                // ignored.
                if (!Flavour.isSimple()) {
                    if (item.Status == Enums.OrderStt.CompleteUnsuccessfully) {
                        status.setTextColor(Color.RED);
                    } else {
                        status.setTextColor(Color.GREEN);
                    }
                }
            } catch (Exception ignored) {
            }
        }

        /**
         * The driver name and car text appear only when the order has a car number; the second
         * view gets maker, model and colour. Otherwise both views are set GONE so they take no
         * space.
         */
        private void fillDriver(ApiStructures.OrderInfo pInfo){
            if (pInfo.CarNumber!=null){
                driverInfo.setText(pInfo.DriverName);
                carNumber.setText(pInfo.CarmakerModel + ", " +  pInfo.CarColorName);
                driverInfo.setVisibility(View.VISIBLE);
                carNumber.setVisibility(View.VISIBLE);
            }else{

                driverInfo.setVisibility(View.GONE);
                carNumber.setVisibility(View.GONE);
            }
        }

        /**
         * Date and time both come from PlannedSupply, and with none both views are cleared. The
         * date uses the default locale's month name, such as 05 March in English.
         */
        private void fillTime(ApiStructures.OrderInfo pInfo) {
            SimpleDateFormat tF = new SimpleDateFormat("HH:mm");
            SimpleDateFormat dF = new SimpleDateFormat("dd MMMM");

            if(pInfo.PlannedSupply != null && current){
                time.setText(UserInfo.HOUR_MINUTE.format(pInfo.PlannedSupply));
                date.setText(dF.format(pInfo.PlannedSupply));
            }else if(pInfo.PlannedSupply == null){
                time.setText("");
                date .setText("");
            }else{
                 time.setText(tF.format(pInfo.PlannedSupply));
                 date.setText(dF.format(pInfo.PlannedSupply));
            }
        }

        /**
         * Builds the start and end lines the same way. When the Address field is present it takes
         * the main line, with the street and house text beneath. Without it, the street and house
         * text takes the main line and the second line is empty.
         */
        private void fillAddress(ApiStructures.OrderInfo pInfo) {

            final UserInfo userInfo = UserInfo.getInstance(startAddress.getContext());

            String address;
            String cityAddress;

            address = pInfo.Address;
            // Street and house are joined, so Main and 5 give Main, 5. A null house leaves Main
            // with a trailing separator, and two nulls give an empty string.
            cityAddress = (pInfo.StreetName != null ? pInfo.StreetName + ", " : "")
                    + (pInfo.House != null ? pInfo.House : "");

            // The town is prefixed only when present and different from the user's region name,
            // giving e.g. Town, Main, 5.
            if(!userInfo.getRegion().RegionRU.equals(pInfo.TownName) && pInfo.TownName != null) {
                cityAddress = pInfo.TownName + ", " + cityAddress;
            }

            startAddress.setText(address != null ? address : cityAddress);
            startAddressCity.setText(address != null ? cityAddress : "");

            // The end address comes from the last order point; with no points both end lines are
            // cleared.
            if(pInfo.OrderPoints.length > 0) {
                address = pInfo.OrderPoints[pInfo.OrderPoints.length - 1].Address;

                cityAddress = (pInfo.OrderPoints[pInfo.OrderPoints.length - 1].StreetName != null ? pInfo.OrderPoints[pInfo.OrderPoints.length - 1].StreetName + ", " : "")
                + (pInfo.OrderPoints[pInfo.OrderPoints.length - 1].House != null ? pInfo.OrderPoints[pInfo.OrderPoints.length - 1].House : "");

                if(!userInfo.getRegion().RegionRU.equals(pInfo.OrderPoints[pInfo.OrderPoints.length - 1].TownName) && pInfo.OrderPoints[pInfo.OrderPoints.length - 1].TownName != null) {
                    cityAddress = pInfo.OrderPoints[pInfo.OrderPoints.length - 1].TownName + ", " + cityAddress;
                }
                endAddress.setText(address != null ? address : cityAddress);
                endAddressCity.setText(address != null ? cityAddress : "");
            } else {
                endAddress.setText("");
                endAddressCity.setText("");
            }
        }
    }
}
