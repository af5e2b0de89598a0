/*
 * Helpers for order lists. One sorts order list items in place. The other turns an order into four
 * display strings, for its pickup point and its last route point, and uses the user's region to
 * decide when a town name is shown.
 */
package com.galdara.taxi.common.utils;

import com.galdara.taxi.common.api.Response;
import com.galdara.taxi.models.ApiStructures;
import com.galdara.taxi.models.UserInfo;

import java.util.Arrays;
import java.util.Comparator;

public class OrderUtil {
    /**
     * Sorts in place by descending Id, so the order with the highest Id comes first.
     */
    public static void sort(Response.OrderListQueryResponse.OrderListItem[] orders) {
        Arrays.sort(orders, new Comparator<Response.OrderListQueryResponse.OrderListItem>() {
            @Override
            public int compare(Response.OrderListQueryResponse.OrderListItem lhs, Response.OrderListQueryResponse.OrderListItem rhs) {
                return rhs.Id - lhs.Id;
            }
        });
    }


    /**
     * Returns {pickup main, pickup detail, end main, end detail}, and a town is prefixed only when
     * it differs from the user's region name. When Address is null, the composed street line moves
     * to the main slot and the detail becomes empty: Address null, StreetName "Main", House "5"
     * gives main "Main, 5" and detail "". OrderPoints must not be null. With no points, both end
     * strings are "".
     */
    public static String[] getFirstEndAddress(ApiStructures.OrderInfo pInfo, UserInfo pUserInfo) {
        String[] result = new String[4];
        result[0] = pInfo.Address;
        result[1] = (pInfo.StreetName != null ? pInfo.StreetName + ", " : "") + (pInfo.House != null ? pInfo.House : "");
        if (pInfo.TownName != null && !pInfo.TownName.equals(pUserInfo.getRegion().RegionRU)) {
            result[1] = pInfo.TownName + ", " + result[1];
        }

        String temp = result[0];
        result[0] = result[0] != null ? result[0] : result[1];
        result[1] = temp != null ? result[1] : "";

        int lenght = pInfo.OrderPoints.length;
        if (lenght > 0) {
            ApiStructures.OrderPointInfo point = pInfo.OrderPoints[lenght - 1];
            result[2] = point.Address;
            result[3] = (point.StreetName != null ? point.StreetName + ", " : "") + (point.House != null ? point.House : "");

            if (!pUserInfo.getRegion().RegionRU.equals(point.TownName) && point.TownName != null) {
                result[3] = point.TownName + ", " + result[3];
            }
            temp = result[2];
            result[2] = result[2] != null ? result[2] : result[3];
            result[3] = temp != null ? result[3] : "";
        } else {
            result[2] = "";
            result[3] = "";
        }

        return result;
    }



}
