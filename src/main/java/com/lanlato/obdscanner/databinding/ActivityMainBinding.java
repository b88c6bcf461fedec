/*
 * Turns the activity_main layout into one object holding a typed reference to each of its 25 views
 * plus the CoordinatorLayout root. The inflate overloads build the view tree, optionally attach it
 * to a parent, and then hand the root to bind. bind looks up every view by its id beneath that
 * root and passes them all to the private constructor, which is the only place the final fields
 * are set. If any lookup comes back empty, bind builds no object and throws an exception naming
 * the missing view instead.
 */
package com.lanlato.obdscanner.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.lanlato.obdscanner.R;

public final class ActivityMainBinding implements ViewBinding {

    /**
     * Typed as CoordinatorLayout because bind casts the inflated root to that type; a layout whose
     * root is some other view type fails that cast with a ClassCastException.
     */
    private final CoordinatorLayout rootView;

    // Status
    public final LinearLayout layoutStatusBanner;
    /**
     * Held as a plain View rather than a widget subtype, so whatever view type carries this id in
     * the layout will satisfy the lookup.
     */
    public final View dotStatus;
    public final TextView tvStatus;
    public final TextView tvProtocol;

    // Gauges
    public final ProgressBar progressSpeed;
    public final TextView tvSpeedValue;
    public final ProgressBar progressRpm;
    public final TextView tvRpmValue;
    public final TextView tvCoolantValue;
    public final TextView tvThrottleValue;
    public final TextView tvLoadValue;
    public final TextView tvFuelValue;
    public final ProgressBar progressTurboBoost;
    public final TextView tvTurboBoostValue;
    public final TextView tvBatteryValue;

    // Trip
    public final TextView tvTripDistValue;
    public final TextView tvCloudSyncCount;

    // DTC
    public final LinearLayout cardDtc;
    public final TextView tvDtcHeader;
    public final TextView tvDtcList;

    // Buttons
    public final MaterialButton btnConnect;
    public final MaterialButton btnScanDtc;
    public final MaterialButton btnClearDtc;
    public final MaterialButton btnOpenWebDash;
    public final MaterialButton btnSimulate;

    /**
     * Private, so instances only come from bind. The parameters are positional and many share a
     * type, with eleven TextViews and five MaterialButtons, so swapping two of them in the call
     * from bind still compiles and silently binds the wrong widget to a field.
     */
    private ActivityMainBinding(CoordinatorLayout rootView,
                                LinearLayout layoutStatusBanner, View dotStatus,
                                TextView tvStatus, TextView tvProtocol,
                                ProgressBar progressSpeed, TextView tvSpeedValue,
                                ProgressBar progressRpm, TextView tvRpmValue,
                                TextView tvCoolantValue, TextView tvThrottleValue,
                                TextView tvLoadValue, TextView tvFuelValue,
                                ProgressBar progressTurboBoost, TextView tvTurboBoostValue,
                                TextView tvBatteryValue,
                                TextView tvTripDistValue, TextView tvCloudSyncCount,
                                LinearLayout cardDtc, TextView tvDtcHeader, TextView tvDtcList,
                                MaterialButton btnConnect, MaterialButton btnScanDtc,
                                MaterialButton btnClearDtc, MaterialButton btnOpenWebDash,
                                MaterialButton btnSimulate) {
        this.rootView = rootView;
        this.layoutStatusBanner = layoutStatusBanner;
        this.dotStatus = dotStatus;
        this.tvStatus = tvStatus;
        this.tvProtocol = tvProtocol;
        this.progressSpeed = progressSpeed;
        this.tvSpeedValue = tvSpeedValue;
        this.progressRpm = progressRpm;
        this.tvRpmValue = tvRpmValue;
        this.tvCoolantValue = tvCoolantValue;
        this.tvThrottleValue = tvThrottleValue;
        this.tvLoadValue = tvLoadValue;
        this.tvFuelValue = tvFuelValue;
        this.progressTurboBoost = progressTurboBoost;
        this.tvTurboBoostValue = tvTurboBoostValue;
        this.tvBatteryValue = tvBatteryValue;
        this.tvTripDistValue = tvTripDistValue;
        this.tvCloudSyncCount = tvCloudSyncCount;
        this.cardDtc = cardDtc;
        this.tvDtcHeader = tvDtcHeader;
        this.tvDtcList = tvDtcList;
        this.btnConnect = btnConnect;
        this.btnScanDtc = btnScanDtc;
        this.btnClearDtc = btnClearDtc;
        this.btnOpenWebDash = btnOpenWebDash;
        this.btnSimulate = btnSimulate;
    }

    /**
     * Returns the same root view that bind received, for the caller to pass to setContentView or
     * to a fragment.
     */
    @Override
    public CoordinatorLayout getRoot() { return rootView; }

    /**
     * Delegates with no parent and no attach. With a null parent, LayoutInflater does not apply
     * the root element's layout_* attributes, so the caller decides the root's layout params.
     */
    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater,
                                              ViewGroup parent,
                                              boolean attachToParent) {
        // The inflater is always told not to attach, even when attachToParent is true. With attach
        // on, LayoutInflater returns the parent instead of the inflated root, and bind needs the
        // root itself.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        // A true attachToParent with a null parent throws a NullPointerException here, because
        // addView is called on parent with no null check.
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    /**
     * Also works on a tree that is already inflated, such as the content view of an activity.
     * ViewBindings.findChildViewById searches the descendants of rootView for each id.
     */
    public static ActivityMainBinding bind(View rootView) {
        int id;

        // Every view is required; the first missing one is reported by its resource name
        missingId: {
            // Lookups run grouped by widget type and alphabetically by id name, and this order
            // decides which view gets reported. If btnConnect and tvStatus were both missing, the
            // message would name btnConnect, since it is checked first.
            id = R.id.btnClearDtc;
            MaterialButton btnClearDtc = ViewBindings.findChildViewById(rootView, id);
            if (btnClearDtc == null) break missingId;
            id = R.id.btnConnect;
            MaterialButton btnConnect = ViewBindings.findChildViewById(rootView, id);
            if (btnConnect == null) break missingId;
            id = R.id.btnOpenWebDash;
            MaterialButton btnOpenWebDash = ViewBindings.findChildViewById(rootView, id);
            if (btnOpenWebDash == null) break missingId;
            id = R.id.btnScanDtc;
            MaterialButton btnScanDtc = ViewBindings.findChildViewById(rootView, id);
            if (btnScanDtc == null) break missingId;
            id = R.id.btnSimulate;
            MaterialButton btnSimulate = ViewBindings.findChildViewById(rootView, id);
            if (btnSimulate == null) break missingId;

            // Containers and the status dot; dotStatus only has to exist under this id, whatever
            // its view type.
            id = R.id.cardDtc;
            LinearLayout cardDtc = ViewBindings.findChildViewById(rootView, id);
            if (cardDtc == null) break missingId;
            id = R.id.dotStatus;
            View dotStatus = ViewBindings.findChildViewById(rootView, id);
            if (dotStatus == null) break missingId;
            id = R.id.layoutStatusBanner;
            LinearLayout layoutStatusBanner = ViewBindings.findChildViewById(rootView, id);
            if (layoutStatusBanner == null) break missingId;

            // Progress bars come before the text views, so a layout missing both a bar and its
            // value label reports the bar.
            id = R.id.progressRpm;
            ProgressBar progressRpm = ViewBindings.findChildViewById(rootView, id);
            if (progressRpm == null) break missingId;
            id = R.id.progressSpeed;
            ProgressBar progressSpeed = ViewBindings.findChildViewById(rootView, id);
            if (progressSpeed == null) break missingId;
            id = R.id.progressTurboBoost;
            ProgressBar progressTurboBoost = ViewBindings.findChildViewById(rootView, id);
            if (progressTurboBoost == null) break missingId;

            // The fourteen TextViews, still in alphabetical order of id name, which differs from
            // the field order used by the constructor.
            id = R.id.tvBatteryValue;
            TextView tvBatteryValue = ViewBindings.findChildViewById(rootView, id);
            if (tvBatteryValue == null) break missingId;
            id = R.id.tvCloudSyncCount;
            TextView tvCloudSyncCount = ViewBindings.findChildViewById(rootView, id);
            if (tvCloudSyncCount == null) break missingId;
            id = R.id.tvCoolantValue;
            TextView tvCoolantValue = ViewBindings.findChildViewById(rootView, id);
            if (tvCoolantValue == null) break missingId;
            id = R.id.tvDtcHeader;
            TextView tvDtcHeader = ViewBindings.findChildViewById(rootView, id);
            if (tvDtcHeader == null) break missingId;
            id = R.id.tvDtcList;
            TextView tvDtcList = ViewBindings.findChildViewById(rootView, id);
            if (tvDtcList == null) break missingId;
            id = R.id.tvFuelValue;
            TextView tvFuelValue = ViewBindings.findChildViewById(rootView, id);
            if (tvFuelValue == null) break missingId;
            id = R.id.tvLoadValue;
            TextView tvLoadValue = ViewBindings.findChildViewById(rootView, id);
            if (tvLoadValue == null) break missingId;
            id = R.id.tvProtocol;
            TextView tvProtocol = ViewBindings.findChildViewById(rootView, id);
            if (tvProtocol == null) break missingId;
            id = R.id.tvRpmValue;
            TextView tvRpmValue = ViewBindings.findChildViewById(rootView, id);
            if (tvRpmValue == null) break missingId;
            id = R.id.tvSpeedValue;
            TextView tvSpeedValue = ViewBindings.findChildViewById(rootView, id);
            if (tvSpeedValue == null) break missingId;
            id = R.id.tvStatus;
            TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
            if (tvStatus == null) break missingId;
            id = R.id.tvThrottleValue;
            TextView tvThrottleValue = ViewBindings.findChildViewById(rootView, id);
            if (tvThrottleValue == null) break missingId;
            id = R.id.tvTripDistValue;
            TextView tvTripDistValue = ViewBindings.findChildViewById(rootView, id);
            if (tvTripDistValue == null) break missingId;
            id = R.id.tvTurboBoostValue;
            TextView tvTurboBoostValue = ViewBindings.findChildViewById(rootView, id);
            if (tvTurboBoostValue == null) break missingId;

            // Reached only when all 25 lookups succeed. The cast assumes the view passed in is the
            // CoordinatorLayout root of activity_main and not one of its children.
            return new ActivityMainBinding(
                    (CoordinatorLayout) rootView,
                    layoutStatusBanner, dotStatus, tvStatus, tvProtocol,
                    progressSpeed, tvSpeedValue, progressRpm, tvRpmValue,
                    tvCoolantValue, tvThrottleValue, tvLoadValue, tvFuelValue,
                    progressTurboBoost, tvTurboBoostValue, tvBatteryValue,
                    tvTripDistValue, tvCloudSyncCount,
                    cardDtc, tvDtcHeader, tvDtcList,
                    btnConnect, btnScanDtc, btnClearDtc, btnOpenWebDash, btnSimulate
            );
        }
        // getResourceName gives the fully qualified form package:type/entry, so a missing status
        // label reads like com.lanlato.obdscanner:id/tvStatus.
        String resourceName = rootView.getResources().getResourceName(id);
        // Throws rather than returning null, so a layout out of step with this class fails the
        // moment it is bound instead of later at first use.
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }
}
