/*
 * Builds the app's Material dialogs for recording, changing volume, saving a cut, renaming a
 * recording and showing the cutting wizard. Each static method inflates or creates a content view,
 * wraps it in a MaterialDialog with the shared corner radius and shows it. On OK, each hands the
 * entered values back to the calling activity through saveTags, applyVolume, saveCutFile or
 * renameAudio. The save dialog also reads its starting choices from AudioPrefs and writes every
 * change to format, quality, encoder and fade settings back to AudioPrefs as soon as the user
 * makes it. Those settings therefore stay stored even when that dialog is cancelled.
 */
package com.fennero.audiocutter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.customview.DialogCustomViewExtKt;
import com.afollestad.materialdialogs.MaterialDialog;
import com.fennero.audiocutter.audio.SoundFile;
import com.cyvelor.common.seekbar.BubbleSeekBar;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

/**
 * Holds only static helpers and keeps no state between calls; each dialog's views are captured by
 * its own lambdas and listeners.
 */
public class AudioDialogs {
    /** 录音对话框 */
    public static void showRecordDialog(RecordActivity context) {
        // The panel builds its own view, and its tags are written only from the OK callback; this
        // dialog has no cancel button, so closing it any other way leaves them unsaved.
        AudioFormatPanel formatPanel = new AudioFormatPanel(context);
        MaterialDialog dialog = new MaterialDialog(context, MaterialDialog.getDEFAULT_BEHAVIOR());
        dialog.positiveButton(R.string.common_dialog_ok, null, (d) -> { // 点击“确定”
            formatPanel.saveTags();
            return Unit.INSTANCE;
        });
        // 设置对话框圆角
        dialog.cornerRadius(null, R.dimen.material_dlg_raius);
        // A null layout resource makes customView use the given view instance, and the call
        // returns the dialog so show() can be chained.
        DialogCustomViewExtKt.customView(dialog, null, formatPanel.getView(), true, false, false, false).show();
    }

    /** 更改音量 */
    public static void showChangeVolumeDialog(AudioCutterEditActivity context) {
        ViewGroup layout = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.change_vol_layout, null);
        BubbleSeekBar volumeSeekBar = layout.findViewById(R.id.vol_slider);
        // The slider always starts at 0 rather than at a stored value, so OK on an untouched
        // slider passes 0f to applyVolume; Cancel closes without calling it.
        volumeSeekBar.setProgress(0f);
        MaterialDialog dialog = new MaterialDialog(context, MaterialDialog.getDEFAULT_BEHAVIOR());
        dialog.positiveButton(R.string.common_dialog_ok, null, (d) -> {    // 点击“确定”
            context.applyVolume(volumeSeekBar.getProgressFloat());
            return Unit.INSTANCE;
        }).negativeButton(R.string.common_dialog_cancel, null, null);
        dialog.cornerRadius(null, R.dimen.material_dlg_raius);
        DialogCustomViewExtKt.customView(dialog, null, layout, true, false, false, false).show();
    }

    /** 重命名调整当前音频剪切文件，保存到磁盘 */
    public static void showSaveAudioDialog(AudioCutterEditActivity context, String filename) {
        ViewGroup layout = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.save_audio_dlg_layout, null);
        EditText saveAudioRenameEdit = layout.findViewById(R.id.rename_edit);
        // A null filename leaves the field empty; otherwise the extension is stripped so the user
        // edits only the base name, and that edited text is what saveCutFile later receives.
        if (filename != null) {
            filename = MediaUtils.getFileNameWithoutExtension(filename);
            saveAudioRenameEdit.setText(filename);
        }
        // This one list decides both which formats are offered and whether the encoder spinner is
        // shown; null and empty are handled alike.
        List<String> encoders = SoundFile.getAacEncoders();
        final List<String> formats = new ArrayList<>();
        formats.add("MP3");
        // With at least one encoder the list is MP3, ACC, M4A, WAV (positions 0–3); without one it
        // is MP3, M4A, WAV (0–2).
        if ( (encoders != null) && (encoders.size() >= 1)) { // 提供 aac list 说明有 aac 编码器
            formats.add("ACC");
        }
        formats.add("M4A");
        formats.add("WAV");
        // Five entries, so a valid stored quality index runs from 0 to 4, matching the clamp
        // further down.
        final List<String> qualities = new ArrayList<>();
        qualities.add("64kbps");
        qualities.add("128kbps");
        qualities.add("192kbps");
        qualities.add("256kbps");
        qualities.add("320kbps");
        if ( (encoders != null) && (encoders.size() > 1)) { // 有多个 aac 编码器
            // 仅在存在多个编码器时才显示选择列表
            layout.findViewById(R.id.encoder_selection_parent).setVisibility(View.VISIBLE);
            Spinner encoderSpinner = layout.findViewById(R.id.encoder_spinner);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.custom_spinner_item, encoders);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            encoderSpinner.setAdapter(adapter);
            encoderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Stores the position, not the encoder name, so the saved choice points at
                    // whatever encoder sits at that position next time.
                    AudioPrefs.setEncoderIndex(context, position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // Clamps a stale stored index to the current list; for example, a stored 3 with two
            // encoders (valid 0–1) becomes 0.
            int encoder_index = AudioPrefs.getEncoderIndex(context);
            if ((encoder_index < 0) || (encoder_index > encoders.size() - 1))
                encoder_index = 0;
            encoderSpinner.setSelection(encoder_index);
        } else { // 编码器不多于一个时隐藏选择列表
            layout.findViewById(R.id.encoder_selection_parent).setVisibility(View.GONE);
        }
        // The adapter variable is reused for the quality list below, but each spinner gets its own
        // adapter instance.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.custom_spinner_item, formats);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        final Spinner audioFormatSpinner = layout.findViewById(R.id.audio_format);
        audioFormatSpinner.setAdapter(adapter);
        // 上次使用过的文件格式
        audioFormatSpinner.setSelection(AudioPrefs.getFormatIndex(context));

        adapter = new ArrayAdapter<>(context, R.layout.custom_spinner_item, qualities);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        final Spinner audioQualitySpinner = layout.findViewById(R.id.audio_quality);
        audioQualitySpinner.setAdapter(adapter);
        audioFormatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                AudioPrefs.setFormatIndex(context, position);
                // WAV is the last entry, at 3 when ACC is present and at 2 otherwise, and it hides
                // the quality spinner with INVISIBLE so the row keeps its space. For example, with
                // an encoder present, picking 2 (M4A) keeps quality visible; without one, 2 is WAV
                // and hides it.
                if (position == ((encoders != null) && (encoders.size() >= 1) ? 3 : 2))
                    audioQualitySpinner.setVisibility(View.INVISIBLE);
                else
                    audioQualitySpinner.setVisibility(View.VISIBLE);
                // Encoder choice matters only at position 1, the ACC entry, and only when there is
                // more than one encoder; with one or none the parent was already set to GONE
                // above.
                if ((encoders != null) && (encoders.size() > 1)) {
                    if (position == 1)
                        layout.findViewById(R.id.encoder_selection_parent).setVisibility(View.VISIBLE);
                    else
                        layout.findViewById(R.id.encoder_selection_parent).setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // 上次使用过的音频质量
        int quality_index = AudioPrefs.getQualityIndex(context);
        // Values outside the five qualities fall back to 0, the 64kbps entry.
        if ((quality_index < 0) || (quality_index > 4))
            quality_index = 0;
        audioQualitySpinner.setSelection(quality_index);
        audioQualitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                AudioPrefs.setQualityIndex(context, position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // 淡入效果
        CheckBox fadeInCheckBox = layout.findViewById(R.id.fade_in_checkbox);
        // 淡出效果
        CheckBox fadeOutCheckBox = layout.findViewById(R.id.fade_out_checkbox);
        TextView tvFadeInDuration = layout.findViewById(R.id.tv_fade_in_duration);
        TextView tvFadeOutDuration = layout.findViewById(R.id.tv_fade_out_duration);
        BubbleSeekBar bsbFadeIn = layout.findViewById(R.id.bsb_fade_in);
        BubbleSeekBar bsbFadeOut = layout.findViewById(R.id.bsb_fade_out);
        // Both sliders start from the stored durations, which read as 3 when never set.
        bsbFadeIn.setProgress(AudioPrefs.getFadeInDuration(context));
        bsbFadeOut.setProgress(AudioPrefs.getFadeOutDuration(context));
        // Each duration is turned into a string by concatenating the float, so 3f becomes "3.0"
        // before it fills the format.
        final String durationFmt = context.getResources().getString(R.string.duration_fmt);
        tvFadeInDuration.setText(String.format(durationFmt, "" + AudioPrefs.getFadeInDuration(context)));
        tvFadeOutDuration.setText(String.format(durationFmt, "" + AudioPrefs.getFadeOutDuration(context)));
        // 根据保存的淡入淡出设置显示或隐藏其关联的 SeekBar
        if (AudioPrefs.isFadeIn(context)) {
            tvFadeInDuration.setVisibility(View.VISIBLE);
            bsbFadeIn.setVisibility(View.VISIBLE);
        } else {
            tvFadeInDuration.setVisibility(View.INVISIBLE);
            bsbFadeIn.setVisibility(View.INVISIBLE);
        }
        if (AudioPrefs.isFadeOut(context)) {
            tvFadeOutDuration.setVisibility(View.VISIBLE);
            bsbFadeOut.setVisibility(View.VISIBLE);
        } else {
            tvFadeOutDuration.setVisibility(View.INVISIBLE);
            bsbFadeOut.setVisibility(View.INVISIBLE);
        }
        // The checked states are restored before the listeners are attached, so restoring them
        // does not write back to AudioPrefs.
        fadeInCheckBox.setChecked(AudioPrefs.isFadeIn(context));
        fadeOutCheckBox.setChecked(AudioPrefs.isFadeOut(context));
        fadeInCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Writes the preference first and then reads it back to choose visibility, so the
                // controls follow the stored value; INVISIBLE keeps their space in the layout.
                AudioPrefs.setFadeIn(context, isChecked);
                if (AudioPrefs.isFadeIn(context)) {
                    tvFadeInDuration.setVisibility(View.VISIBLE);
                    bsbFadeIn.setVisibility(View.VISIBLE);
                } else {
                    tvFadeInDuration.setVisibility(View.INVISIBLE);
                    bsbFadeIn.setVisibility(View.INVISIBLE);
                }
            }
        });
        fadeOutCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Same write-then-read order as the fade-in box, applied to the fade-out controls.
                AudioPrefs.setFadeOut(context, isChecked);
                if (AudioPrefs.isFadeOut(context)) {
                    tvFadeOutDuration.setVisibility(View.VISIBLE);
                    bsbFadeOut.setVisibility(View.VISIBLE);
                } else {
                    tvFadeOutDuration.setVisibility(View.INVISIBLE);
                    bsbFadeOut.setVisibility(View.INVISIBLE);
                }
            }
        });
        bsbFadeIn.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListener() {
            @Override
            public void getProgressOnFinally(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {

            }

            @Override
            public void getProgressOnActionUp(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {

            }

            @Override
            public void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {
                // Each reported progress change writes the duration straight to AudioPrefs, and
                // the label is refreshed from the stored value rather than from progressFloat.
                AudioPrefs.setFadeInDuration(context, progressFloat);
                tvFadeInDuration.setText(String.format(durationFmt, "" + AudioPrefs.getFadeInDuration(context)));
            }
        });
        bsbFadeOut.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListener() {
            @Override
            public void getProgressOnFinally(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {

            }

            @Override
            public void getProgressOnActionUp(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {

            }

            @Override
            public void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {
                // Same as the fade-in slider: store the value, then show the stored value.
                AudioPrefs.setFadeOutDuration(context, progressFloat);
                tvFadeOutDuration.setText(String.format(durationFmt, "" + AudioPrefs.getFadeOutDuration(context)));
            }
        });
        MaterialDialog dialog = new MaterialDialog(context, MaterialDialog.getDEFAULT_BEHAVIOR());
        dialog.positiveButton(R.string.common_dialog_ok, null, (d) -> { // 点击“确定”
            String newName = saveAudioRenameEdit.getText().toString();
            // An empty name skips saveCutFile, so nothing is saved; the option changes were
            // already stored by the listeners above.
            if (!TextUtils.isEmpty(newName)) {
                context.saveCutFile(newName);
            }
            return Unit.INSTANCE;
        }).negativeButton(R.string.common_dialog_cancel, null, null);
        dialog.cornerRadius(null, R.dimen.material_dlg_raius);
        DialogCustomViewExtKt.customView(dialog, null, layout, true, false, false, false).show();
    }

    /** 重命名录音对话框 */
    public static void showRenameDialog(RecordDetailActivity context, String name) {
        ViewGroup layout = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.rename_layout, null);
        EditText renameEdit = layout.findViewById(R.id.rename_edit);
        if (name != null) {
            // The field shows the base name produced by getBaseName, and a null name leaves it
            // empty.
            name = RecordDetailActivity.getBaseName(name);
            renameEdit.setText(name);
        }
        MaterialDialog dialog = new MaterialDialog(context, MaterialDialog.getDEFAULT_BEHAVIOR());
        // renameAudio also updates the shown name. An empty name does nothing, and there is no
        // cancel button.
        dialog.positiveButton(R.string.common_dialog_ok, null, (d) -> { // 点击“确定”
            String filename = renameEdit.getText().toString();
            if (!TextUtils.isEmpty(filename)) {
                context.renameAudio(filename);
            }
            return Unit.INSTANCE;
        });
        dialog.cornerRadius(null, R.dimen.material_dlg_raius);
        DialogCustomViewExtKt.customView(dialog, null, layout, true, false, false, false).show();
    }

    /** 音频裁剪向导 */
    public static void showWizardDialog(AudioCutterEditActivity context) {
        ViewGroup layout = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.wizard_layout, null);
        MaterialDialog dialog = new MaterialDialog(context, MaterialDialog.getDEFAULT_BEHAVIOR());
        // OK has no callback; this dialog only displays the wizard layout.
        dialog.positiveButton(R.string.common_dialog_ok, null, null);
        dialog.cornerRadius(null, R.dimen.material_dlg_raius);
        DialogCustomViewExtKt.customView(dialog, null, layout, true, false, false, false).show();
    }
}
