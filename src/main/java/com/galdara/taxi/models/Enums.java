/*
 * Defines the fixed choice sets of an order as enums: how it is run, its status and sub-status,
 * car class and payment type. Every constant carries the string resource of its label, and screens
 * get the text by resolving getNameResId(). The constants hold nothing else, so the resource ids
 * are the only link to what the user reads.
 */
package com.galdara.taxi.models;

import com.galdara.taxi.R;

public class Enums {

    public enum OrderExecutionMethod {
        Tariff(R.string.method_tariff),
        Taximeter(R.string.method_taximeter);

        /**
         * Resource id of this constant's label, set once by the constructor.
         */
        private final int mNameResId;

        OrderExecutionMethod(int nameResId) {
            mNameResId = nameResId;
        }

        public int getNameResId() {
            return mNameResId;
        }
    }

    /**
     * Order.isNeedToRestart treats Cancelled and CompleteUnsuccessfully as orders that can be
     * restored as new ones. The tests see an order rejected by the client become Cancelled.
     */
    public enum OrderStt {
        Created(R.string.stt_created),
        Accepted(R.string.stt_accepted),
        InProgress(R.string.stt_in_progress),
        Complete(R.string.stt_complete),
        CompleteSuccessfully(R.string.stt_complete_successfully),
        CompleteUnsuccessfully(R.string.stt_complete_unsuccessfully),
        Cancelled(R.string.stt_cancelled);

        private final int mNameResId;

        OrderStt(int nameResId) {
            mNameResId = nameResId;
        }

        public int getNameResId() {
            return mNameResId;
        }
    }

    /**
     * Finer state within a status; after a client's rejection the server reports RejectedByClient.
     */
    public enum OrderSubStt {
        CarSearch(R.string.sub_car_search),
        WaitingDriverConfirmation(R.string.sub_waiting_confirmation),
        DriverOnWay(R.string.sub_driver_on_way),
        DriverArrived(R.string.sub_driver_arrived),
        ClientInCar(R.string.sub_client_in_car),
        Finished(R.string.sub_finished),
        RejectedByClient(R.string.sub_rejected_by_client),
        CarNotFound(R.string.sub_car_not_found);

        private final int mNameResId;

        OrderSubStt(int nameResId) {
            mNameResId = nameResId;
        }

        public int getNameResId() {
            return mNameResId;
        }
    }

    /**
     * Screens map list rows to ordinals, so the declaration order is the row order.
     */
    public enum CarClasses {
        Economy(R.string.car_economy),
        Standard(R.string.car_standard),
        Comfort(R.string.car_comfort),
        Minivan(R.string.car_minivan);

        private final int mNameResId;

        CarClasses(int nameResId) {
            mNameResId = nameResId;
        }

        public int getNameResId() {
            return mNameResId;
        }
    }

    public enum PayTypes {
        /**
         * Order's constructor starts every new order with Currency.
         */
        Currency(R.string.pay_currency),
        NonCash(R.string.pay_non_cash);

        private final int mNameResId;

        PayTypes(int nameResId) {
            mNameResId = nameResId;
        }

        public int getNameResId() {
            return mNameResId;
        }
    }
}
