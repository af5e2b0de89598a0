/*
 * Binds a list of estimated drivers to rows showing the car, the driver's first name, the distance
 * and time to the start point, and a photo. Photos come from the shared ImageCache. getView either
 * shows a cached photo at once or shows the default icon and requests the photo. The listener
 * registered in the constructor later finds the holder bound to that driver's ID and sets the
 * bitmap. Callers replace the list with setDrivers and detach the listener with clear.
 */
package com.galdara.taxi.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdara.taxi.BaseActivity;
import com.galdara.taxi.R;
import com.galdara.taxi.common.network.cache.ImageCache;
import com.galdara.taxi.common.utils.Flavour;
import com.galdara.taxi.models.ApiStructures;

import java.util.ArrayList;
import java.util.List;

public class DriverAdapter extends BaseAdapter {
    /**
     * Holds one row's views; driverId is rewritten on every bind, so it names the driver the row
     * currently shows.
     */
    static class ViewHolderItem {
        ImageView image;
        TextView carModel;
        TextView driverName;
        TextView distanceToDriver;
        TextView timeToDriver;
        int driverId;
    }

    private BaseActivity mBaseActivity;
    private List<ApiStructures.OrderEstimatedDriver> mDrivers;
    private LayoutInflater mInflater;
    private ImageCache mImageCache = ImageCache.getInstance();
    private final Bitmap m_defaultCarBitmap;

    /**
     * Gets one holder for each row that getView inflates, and is searched whenever a photo
     * arrives.
     */
    private List<ViewHolderItem> mViewHolders = new ArrayList<>();

    /**
     * Linear search that returns the first holder bound to the given driver, or null if none is;
     * with duplicate IDs only the first match is found.
     */
    private ViewHolderItem findViewHolderById(int driverId) {
        for (ViewHolderItem holder : mViewHolders) {
            if (holder.driverId == driverId) {
                return holder;
            }
        }
        return null;
    }

    public DriverAdapter(BaseActivity baseActivity) {
        mDrivers = new ArrayList<>(0);
        mBaseActivity = baseActivity;
        m_defaultCarBitmap = BitmapFactory.decodeResource(mBaseActivity.getResources(), R.drawable.user_defolt_icon);
        mInflater = (LayoutInflater) baseActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mImageCache.setOnImageReceivedListener(new ImageCache.OnImageReceivedListener() {
            @Override
            public void onImageReceived(Bitmap bitmap, int driverId) {
                // When no holder is bound to that driver, the received bitmap is not shown
                // anywhere.
                ViewHolderItem holder = findViewHolderById(driverId);
                if (holder != null) {
                    holder.image.setImageBitmap(bitmap);
                }
            }
        });
    }

    /**
     * Swaps in the list without calling notifyDataSetChanged, so the caller must do that for the
     * rows to refresh.
     */
    public void setDrivers(List<ApiStructures.OrderEstimatedDriver> drivers) {
        mDrivers = drivers;
    }

    /**
     * Detaches the adapter from the cache so later photo callbacks stop reaching its rows.
     */
    public void clear() {
        mImageCache.setOnImageReceivedListener(null);
    }

    public List<ApiStructures.OrderEstimatedDriver> getDrivers() {
        return mDrivers;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ApiStructures.OrderEstimatedDriver driver = getItem(position);

        ViewHolderItem viewHolder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.driver_row, parent, false);
            viewHolder = new ViewHolderItem();
            mViewHolders.add(viewHolder);
            viewHolder.image = (ImageView) convertView.findViewById(R.id.taxi_logo);
            viewHolder.carModel = (TextView) convertView.findViewById(R.id.car_model);
            viewHolder.driverName = (TextView) convertView.findViewById(R.id.driver_name);
            viewHolder.distanceToDriver = (TextView) convertView.findViewById(R.id.distance_to_driver);
            viewHolder.timeToDriver = (TextView) convertView.findViewById(R.id.time_to_driver);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolderItem) convertView.getTag();
        }
        // Set on every bind, recycled rows included, so a late photo for the row's previous driver
        // no longer matches it.
        viewHolder.driverId = driver.DriverId;

        viewHolder.carModel.setText(driver.CarMakerModel + "\n" + driver.CarColorName + ", " + driver.CarModelYear);
        viewHolder.driverName.setText(driver.DriverFirstName);

        try {
            // The distance is divided by 1000 and shown with one decimal: 1234 gives 1.234, shown
            // as 1.2 with the default locale's separator. A formatting failure shows no data
            // instead.
            viewHolder.distanceToDriver.setText(String.format("%.1f км", driver.LinearDistanceToStartPoint / 1000.0F));
        } catch (Exception e) {
            viewHolder.distanceToDriver.setText("no data");
        }
        // The duration is divided by 60, rounded, and followed by the short minutes string; 150
        // gives 2.5, which rounds to 3.
        viewHolder.timeToDriver.setText(String.valueOf(Math.round(driver.EstimatedDurationToStartPoint / 60.0F)) + " " + mBaseActivity.getString(R.string.minutes_short));


        // On a cache miss the row shows the default icon and asks the cache for the photo, which
        // the listener puts into the row when it arrives.
        Bitmap driverPhoto = mImageCache.get(driver.DriverId);

        if(driverPhoto != null) {
            viewHolder.image.setImageBitmap(driverPhoto);
        }
        else {
            viewHolder.image.setImageResource(R.drawable.user_defolt_icon);

            mImageCache.requestImage(mBaseActivity, driver.DriverId);
        }
        // The SIMPLE build uses one background for every row. Other builds alternate, so position
        // 0 gets the grey selector and position 1 the light grey one.
        if(Flavour.getBuildType() == Flavour.Type.SIMPLE) {
            convertView.setBackgroundResource(R.drawable.list_light_grey_yellow_selector);
        } else {
            if (position % 2 == 0) {
                convertView.setBackgroundResource(R.drawable.grey_yellow_selector);
            } else {
                convertView.setBackgroundResource(R.drawable.list_light_grey_yellow_selector);
            }
        }
        return convertView;
    }

    @Override
    public int getCount() {
        return mDrivers.size();
    }

    @Override
    public ApiStructures.OrderEstimatedDriver getItem(int position) {
        return mDrivers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The driver's ID doubles as the row ID.
        return getItem(position).DriverId;
    }
}
