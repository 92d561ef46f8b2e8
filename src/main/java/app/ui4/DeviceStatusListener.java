/*
 * Turns pairing-state reports from a sensor into updates on a FitnessDevicesFragment's device
 * rows. Each listener keeps the counter value it was created with and applies an update only while
 * the fragment is added and that value still equals the fragment's current counter:
 * searchGeneration for mode 0, selectionSession for any other mode. Both branches set the status
 * text, pick a colour from the state, and show or hide the remove button. The non-zero branch also
 * hands the colour and text to setSmartRingStatus, opens the picker only in mode 2, and posts a
 * follow-up task once the link is LIVE.
 */
package app.ui4;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import app.ble.HeartRateBleManager;
import app.ble.PairingState;
import app.ble.SensorUtil;
import app.ble.StatusListener2;
import app.i18n.LanguageText;
import app.plan.TaskRunnable;
import compat.ColorResolver;
import app.workout.CoachHelpers;

import com.example.relay_apk.R;
import com.example.relay_apk.ui.DeviceStatusText;

/**
 * Device status listener; mode 0 updates the heart-rate row, other modes update the
 * second sensor row.
 */
public final class DeviceStatusListener implements StatusListener2 {
        /**
         * Fragment whose fields are read and whose views are changed on every status report.
         */
        public final FitnessDevicesFragment owner;
        /** searchGeneration / selectionSession at subscribe time. */
        public final int index;
        /**
         * 0 selects the heart-rate branch and any other value the second branch; only 2 also lets
         * SELECT_DEVICE open the source picker.
         */
        public final int mode;

        /**
         * index should be the fragment's counter at subscribe time, so later reports can be
         * matched to that subscription.
         */
        public DeviceStatusListener(FitnessDevicesFragment outer, int index, int mode) {
            this.mode = mode;
            this.owner = outer;
            this.index = index;
        }

        @Override
        public void onStatusChanged(PairingState state, String detail) {
            switch (this.mode) {
                case 0: {
                    FitnessDevicesFragment outer = owner;
                    if (outer.isAdded()) {
                        // A report from an older subscription is dropped: a listener made with
                        // index 3 does nothing once searchGeneration has moved to 4.
                        final int i = outer.searchGeneration;
                        if (index == i && outer.heartRateSession != null
                                && outer.heartRateStatus != null) {
                            // The heart-rate row passes false and the fragment's fallbackFlag to
                            // describeDeviceState, while the second branch passes true and false.
                            String subtitle = DeviceStatusText.describeDeviceState(
                                    LanguageText.resolveLanguage(outer.requireContext()), state.name(), detail, false,
                                    outer.fallbackFlag);
                            // The subtitle is combined with the last heart-rate id before it is
                            // shown.
                            outer.heartRateStatus.setText(
                                    DeviceStatusText.appendDetail(outer.lastHeartRateId, subtitle));
                            TextView host = outer.heartRateStatus;
                            Context ctxColor = outer.requireContext();
                            int colorRes;
                            // LIVE maps to the success colour and ERROR to the error colour. Every
                            // other state, including SELECT_DEVICE and CONNECTING, gets the
                            // secondary colour.
                            if (state == PairingState.LIVE) {
                                colorRes = R.color.ui_status_success;
                            } else if (state == PairingState.ERROR) {
                                colorRes = R.color.ui_status_error;
                            } else {
                                colorRes = R.color.ui_secondary;
                            }
                            host.setTextColor(ColorResolver.resolveColor(ctxColor, colorRes));
                            // The fallback button is only ever made visible here and never hidden,
                            // so it stays shown after the state moves on.
                            if (outer.heartRateFallbackBtn != null
                                    && (state == PairingState.SELECT_DEVICE || state == PairingState.ERROR)) {
                                outer.heartRateFallbackBtn.setVisibility(View.VISIBLE);
                            }
                            if (outer.heartRateRemoveBtn != null) {
                                int visibility;
                                // The button stays visible while a connection is in progress or
                                // live, or when a saved HRS address exists. For example, ERROR
                                // with a saved address keeps it VISIBLE, and ERROR without one
                                // sets it GONE.
                                if (state == PairingState.CONNECTING || state == PairingState.PAIRING
                                        || state == PairingState.GATT_CONNECTED || state == PairingState.SUBSCRIBED
                                        || state == PairingState.LIVE
                                        || SensorUtil.INSTANCE.getHrsAddress(outer.requireContext()) != null) {
                                    visibility = View.VISIBLE;
                                } else {
                                    visibility = View.GONE;
                                }
                                outer.heartRateRemoveBtn.setVisibility(visibility);
                            }
                            // SELECT_DEVICE opens the picker for the heart-rate session, with
                            // false as the second argument.
                            if (state == PairingState.SELECT_DEVICE) {
                                outer.showSourcePicker(outer.heartRateSession, false);
                            }
                        }
                    }
                    break;
                }
                default: {
                    FitnessDevicesFragment outer = owner;
                    if (outer.isAdded()) {
                        // The second branch gates on selectionSession rather than
                        // searchGeneration, and it does not check whether a session object exists.
                        final int smartRingSession = outer.selectionSession;
                        if (index == smartRingSession && outer.heartRateStatus != null) {
                            String subtitle = DeviceStatusText.appendDetail(
                                    outer.lastPowerId,
                                    DeviceStatusText.describeDeviceState(
                                            LanguageText.resolveLanguage(outer.requireContext()), state.name(), detail, true, false)
                            );
                            outer.heartRateStatus.setText(subtitle);
                            TextView host = outer.heartRateStatus;
                            Context ctxColor = outer.requireContext();
                            int colorRes;
                            if (state == PairingState.LIVE) {
                                colorRes = R.color.ui_status_success;
                            } else if (state == PairingState.ERROR) {
                                colorRes = R.color.ui_status_error;
                            } else {
                                colorRes = R.color.ui_secondary;
                            }
                            host.setTextColor(ColorResolver.resolveColor(ctxColor, colorRes));
                            // setSmartRingStatus receives the colour resource id, not the resolved
                            // colour, together with the finished subtitle.
                            outer.setSmartRingStatus(colorRes, subtitle);
                            if (outer.heartRateRemoveBtn != null) {
                                int visibility;
                                if (state == PairingState.CONNECTING || state == PairingState.PAIRING
                                        || state == PairingState.GATT_CONNECTED || state == PairingState.SUBSCRIBED
                                        || state == PairingState.LIVE
                                        || SensorUtil.INSTANCE.getHrsAddress(outer.requireContext()) != null) {
                                    visibility = View.VISIBLE;
                                } else {
                                    visibility = View.GONE;
                                }
                                outer.heartRateRemoveBtn.setVisibility(visibility);
                            }
                            // In modes other than 0 and 2, SELECT_DEVICE changes only the text,
                            // colour and button and opens no picker.
                            if (state == PairingState.SELECT_DEVICE && mode == 2) {
                                outer.showSourcePicker(outer.smartRingSession, true);
                            }
                            // The follow-up runs only when the state is LIVE and CoachHelpers
                            // reports its service running.
                            if (state == PairingState.LIVE) {
                                if (CoachHelpers.isServiceRunning()) {
                                    HeartRateBleManager hrsAddress = outer.smartRingSession;
                                    // The task goes through mainHandler, so it runs after this
                                    // callback returns. It carries the listener's index, the value
                                    // 10, the fragment and smartRingSession.
                                    outer.mainHandler.post(new TaskRunnable(index, 10, outer, hrsAddress));
                                }
                            }
                        }
                    }
                    break;
                }
            }
        }
    }
