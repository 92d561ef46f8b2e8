/*
 * Dialog click listener that serves three jobs chosen by kind, so each Object field holds a
 * different type per job. Kind 0 stores the tapped sound index in a shared one-element array and
 * plays a preview from a raw resource. Kind 1 reads that index, shows the sound's localized label,
 * saves its key in preferences and sends it to RunRecordingService. Any other kind validates a
 * shoe form, appends a new shoe to the stored list and re-renders the fragment.
 */
package com.example.relay_apk.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import com.example.relay_apk.run.RunRecordingService;
import com.example.relay_apk.shoes.ShoeStore$Shoe;
import app.i18n.LanguageText;
import app.relay.Utils;
import app.workout.SoundSpec;

import java.util.List;

/** RunActivity 节拍声音选择弹窗（点选试听、确认保存）与鞋款表单确认按钮共用的 OnClickListener；按 kind 分发 */
public final class RunDialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object owner;
    public final Object selectedIndex;
    public final Object target;
    public final Object items;
    public final Object extra;

    /**
     * This shorthand constructor fixes kind 1 and takes its arguments in a different order from
     * the general constructor, so opts lands in items and prefs in extra.
     */
    public RunDialogClickListener(RunActivity owner, List opts, int[] selectedIdx, TextView tvSelected, SharedPreferences prefs) {
        this.kind = 1; this.owner = owner; this.items = opts; this.selectedIndex = selectedIdx; this.target = tvSelected; this.extra = prefs;
    }

    /** kind 0 = 试听所选声音，1 = 确认声音，其他 = 保存鞋款。 */
    public RunDialogClickListener(Object owner, Object selectedIndex, Object target, Object items, Object extra, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.selectedIndex = selectedIndex;
        this.target = target;
        this.items = items;
        this.extra = extra;
    }

    @Override public void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 1: {
                RunActivity a = (RunActivity) owner;
                List<SoundSpec> o = (List<SoundSpec>) items;
                int[] selected = (int[]) selectedIndex;
                TextView tv = (TextView) target;
                SharedPreferences p = (SharedPreferences) extra;
                // The index comes from the one-element array, which the kind 0 branch writes on
                // each tap; an index outside opts makes get throw.
                int idx = selected[0];
                SoundSpec s = o.get(idx);
                tv.setText(app.i18n.LanguageStrings.localize(a, s.label));
                // The key is saved under "sound" before the service is told about it, so the
                // choice persists even if the service call fails.
                p.edit().putString("sound", s.key).apply();
                android.content.Intent i = new android.content.Intent(a, RunRecordingService.class);
                i.setAction("fpsr.run.METRONOME_SOUND");
                i.putExtra("sound_key", s.key);
                a.startService(i);
                break;
            }
            case 0: {
                RunActivity a = (RunActivity) owner;
                List<SoundSpec> o = (List<SoundSpec>) items;
                int[] selected = (int[]) selectedIndex;
                Runnable voice = (Runnable) target;
                android.media.MediaPlayer[] player = (android.media.MediaPlayer[]) extra;
                // The index is stored and the voice runnable is run before a new player is created
                // in slot 0.
                selected[0] = which;
                voice.run();
                // getIdentifier returns 0 when no raw resource has that name, in which case no
                // preview plays.
                int resId = a.getResources().getIdentifier(o.get(which).resName, "raw", a.getPackageName());
                if (resId != 0) try {
                    player[0] = android.media.MediaPlayer.create(a, resId);
                    // The completion listener receives the whole array rather than the player, and
                    // any exception during create or start is swallowed.
                    if (player[0] != null) { player[0].setOnCompletionListener(new ReleasePlayerListener(player)); player[0].start(); }
                } catch (Exception e) { /* 试听失败不崩 */ }
                break;
            }
            default: {
                app.ui4.ShoeListFragment f = (app.ui4.ShoeListFragment) owner;
                EditText etName = (EditText) selectedIndex, etRetire = (EditText) target, etBrand = (EditText) items, etModel = (EditText) extra;
                String name = etName.getText().toString().trim();
                // An empty or whitespace-only name shows a toast and returns, so nothing is saved.
                if (name.isEmpty()) { util.Toasts.show(LanguageText.app, "名称不能空", f.O(), 0); return; }
                // If parsing fails, for example on an empty field, 800 remains the retirement
                // distance.
                double retire = 800;
                try { retire = Double.parseDouble(etRetire.getText().toString().trim()); } catch (Exception ignore) {}
                Context ctx = f.O();
                String brand = Utils.readText(etBrand);
                String model = Utils.readText(etModel);
                java.util.ArrayList<ShoeStore$Shoe> list = app.achievements.AppSupport.loadShoes(ctx);
                ShoeStore$Shoe s = new ShoeStore$Shoe();
                // The current time in milliseconds is used both as the shoe's id and as its added
                // timestamp.
                s.id = System.currentTimeMillis();
                s.name = name;
                s.brand = brand;
                s.model = model;
                s.retireKm = retire;
                s.currentKm = 0;
                s.addedTs = s.id;
                list.add(s);
                app.achievements.AppSupport.saveShoes(ctx, list);
                long id = s.id;
                // When the stored active id is 0, the new shoe becomes the active one.
                if (app.achievements.AppSupport.loadActiveShoeId(f.O()) == 0L) app.achievements.AppSupport.saveActiveShoeId(f.O(), id);
                f.renderShoes();
                break;
            }
        }
    }
}
