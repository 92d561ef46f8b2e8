package app.ble2;

import app.ble.PowerCalculator;

import android.bluetooth.BluetoothGatt;
import android.view.View;
import android.widget.TextView;

import com.example.relay_apk.db.RunEntity;
import com.example.relay_apk.ui.GrowthState;
import com.example.relay_apk.ui.SaveRunActivity;

import app.binary.ByteReader;
import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.ui4.PageFragment;
import app.ui4.RunnableClickListener;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.UUID;

/**
 * Posted task whose {@code kind} selects a capability read result, a saved-run refresh or a load failure notice.
 */
public final class ReadCallbackTask implements Runnable {
    public final int kind;
    public final Object owner;
    public final Object payload;
    public final long stamp;
    public final Object callback;
    public final int flag;
    public final Object extra;

    public ReadCallbackTask(GattCallback owner, BluetoothGatt gatt, long generation, UUID uuid, int status, byte[] value) {
        this.kind = 0;
        this.owner = owner;
        this.payload = gatt;
        this.stamp = generation;
        this.callback = uuid;
        this.flag = status;
        this.extra = value;
    }

    public ReadCallbackTask(SaveRunActivity games, int generation, RunEntity validRun, long callback, Long sequence, GrowthState run) {
        this.kind = 1;
        this.owner = games;
        this.flag = generation;
        this.payload = validRun;
        this.stamp = callback;
        this.callback = sequence;
        this.extra = run;
    }

    public ReadCallbackTask(PageFragment owner, int generation, long validRun, TextView callback, Runnable sequence, TextView run) {
        this.kind = 2;
        this.owner = owner;
        this.flag = generation;
        this.stamp = validRun;
        this.payload = callback;
        this.callback = sequence;
        this.extra = run;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                {
                    TrainerGattClient client = ((GattCallback) owner).connection;
                    BluetoothGatt gatt = (BluetoothGatt) payload;
                    long generation = this.stamp;
                    UUID uuid = (UUID) this.callback;
                    if (!TrainerGattClient.isCurrent(client, gatt, generation)) {
                        return;
                    }
                    GattOperation operation = client.currentOp;
                    if (operation == null || operation.type != 0 || !operation.characteristic.getUuid().equals(uuid)) {
                        return;
                    }
                    GattOperation finishedOp = client.currentOp;
                    int status = this.flag;
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        client.lastError = "capability_read_failed_" + uuid + "_" + status;
                    } else {
                        try {
                            byte[] value = (byte[]) this.extra;
                            if (uuid.equals(FitnessMachineParser.serviceUuidB)) {
                                ByteReader reader = new ByteReader(value);
                                if (value.length != 8) throw new IllegalArgumentException("feature length");
                                reader.readShort(); reader.readShort();
                                long lastEventTime = reader.readShort() | (long) reader.readShort() << 16;
                                PowerCalculator calc = new PowerCalculator(0);
                                calc.lastEventTime = lastEventTime;
                                client.machineInfo = calc;
                            } else if (uuid.equals(FitnessMachineParser.serviceUuidE)) {
                                if (value == null || value.length != 6) throw new IllegalArgumentException("resistance range must be standard six-octet format");
                                ByteReader reader = new ByteReader(value);
                                short min = (short) reader.readShort();
                                short max = (short) reader.readShort();
                                int step = reader.readShort();
                                client.pendingStepA = new ResistanceRange(min, max, step, 0.1);
                            } else if (uuid.equals(FitnessMachineParser.serviceUuidF)) {
                                if (value == null || value.length != 6) throw new IllegalArgumentException("power range length");
                                ByteReader reader = new ByteReader(value);
                                short min = (short) reader.readShort();
                                short max = (short) reader.readShort();
                                int step = reader.readShort();
                                client.pendingStepB = new ResistanceRange(min, max, step, 1.0);
                            } else if (uuid.equals(FitnessMachineParser.serviceUuidK)) {
                                String s = value == null ? "" : new String(value, StandardCharsets.UTF_8).replace("\u0000", "").trim();
                                client.lastStatus = s;
                            }
                        } catch (IllegalArgumentException e) {
                            client.lastError = "invalid_capability_" + uuid;
                        }
                    }
                    client.finishOperation(finishedOp);
                }
                break;
            case 1:
                {
                    SaveRunActivity games = (SaveRunActivity) owner;
                    games.rewardPending = false;
                    if (!games.isCoachRequestCurrent(flag)) {
                        games.updateCoachCard();
                        break;
                    }
                    RunEntity validRun = (RunEntity) payload;
                    if (games.isRunValidFor(validRun, stamp)) {
                        Long entityServerId = validRun.getServerId();
                        if (Objects.equals((Long) callback, entityServerId)) {
                            games.run = validRun;
                            games.viewModel.checkIn((GrowthState) extra);
                            break;
                        }
                    }
                    games.resetCoachState(games.getString(2131824261));
                }
                break;
            default:
                {
                    PageFragment fragment = (PageFragment) owner;
                    int token = flag;
                    long generation = stamp;
                    TextView emptyBody = (TextView) payload;
                    Runnable runnable = (Runnable) callback;
                    TextView statusText = (TextView) extra;
                    if (token != fragment.generation) {
                        break;
                    }
                    if (generation == 0L) {
                        emptyBody.setText(LanguageStrings.localize(LanguageText.app, "消息暂时无法加载 · 点击重试"));
                        emptyBody.setVisibility(View.VISIBLE);
                        emptyBody.setOnClickListener(new RunnableClickListener(1, runnable));
                    } else {
                        statusText.setText(LanguageStrings.localize(LanguageText.app, "加载失败 · 点击重试"));
                        statusText.setEnabled(true);
                        statusText.setVisibility(View.VISIBLE);
                    }
                }
                break;
        }
    }
}
