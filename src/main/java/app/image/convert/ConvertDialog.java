/*
 * Dialog that collects conversion settings for the images in files and starts an ImageConvertTask.
 * onCreate restores the last folder, format, size, HD flag, quality and mode from shared
 * preferences. It then wires the spinners, seek bars and advanced toggle, whose listeners write
 * back into the fields. On OK, simple mode fixes quality at 95 and takes the size from simpleSize,
 * while advanced mode uses the seek-bar values. The task then starts, the settings are saved and
 * the dialog closes. files must be filled before show, since onCreate uses its size for the title.
 */
package app.image.convert;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.filetask.ImageUtils;

import app.util.AppUtils;

import com.ZaltaZa.slingShotPortfolio.R;

import java.util.ArrayList;

public class ConvertDialog
extends Dialog
implements View.OnClickListener, AdapterView.OnItemSelectedListener, SeekBar.OnSeekBarChangeListener {
   public Context context;
   /**
    * Target long side in pixels; the seek bar limits it to 640 through 4000.
    */
   public int longSide = 1024;
   /**
    * When true, full resolution is kept and longSide is not used.
    */
   public boolean hd = false;
   /**
    * JPEG quality percent; the seek bar limits it to 35 through 100.
    */
   public int quality = 90;
   public boolean advanced;
   public TextView folderPathView;
   public TextView qualityIndicator;
   public TextView longSideIndicator;
   /**
    * Position chosen in the quick-size spinner, used only when advanced is false.
    */
   public int simpleSize;
   public ImageFormat format;
   public View jpegOptionsView;
   /**
    * Image paths to convert, passed as one list to the task.
    */
   public ArrayList<String> files;

   public ConvertDialog(Context context) {
      super(context);
      this.advanced = false;
      this.simpleSize = 0;
      this.format = ImageFormat.JPEG;
      this.files = new ArrayList<>();
      this.context = context;
   }

   @Override
   public void onClick(View view) {
      // The destination folder is read before the switch because both buttons need it.
      String destinationDir = this.folderPathView.getText().toString();
      switch (view.getId()) {
         default: {
            break;
         }
         case R.id.convertFolderButton: {
            // The folder dialog gets the current text and the path view that OK reads the
            // destination from.
            ExportFolderDialog dialog = new ExportFolderDialog(this.context);
            dialog.currentPath = destinationDir;
            dialog.pathView = this.folderPathView;
            dialog.show();
            break;
         }
         case R.id.convertOKButton: {
            int q = this.quality;
            int dim = this.longSide;
            boolean useHD = this.hd;
            if (!this.advanced) {
               // Quick size presets: 1 = 2048px, 2 = 1024px, anything else keeps full resolution
               q = 95;
               switch (this.simpleSize) {
                  default: {
                     useHD = true;
                     break;
                  }
                  case 2: {
                     useHD = false;
                     dim = 1024;
                     break;
                  }
                  case 1: {
                     useHD = false;
                     dim = 2048;
                     break;
                  }
               }
            }
            // Ordinal 1 is PNG, which uses the constructor overload with an extra true argument;
            // JPEG uses the shorter one.
            ImageConvertTask task = this.format.ordinal() == 1 ? new ImageConvertTask(destinationDir, useHD, dim, q, true, (Activity)this.context) : new ImageConvertTask(destinationDir, useHD, dim, q, (Activity)this.context);
            // The whole files list goes to the task as its single argument.
            task.execute(new ArrayList[]{this.files});
            try {
               SharedPreferences.Editor ed = this.context.getSharedPreferences("com.ZaltaZa.slingShotPortfolio", Context.MODE_PRIVATE).edit();
               String cwd = this.folderPathView.getText().toString();
               // A trailing "/" is ensured, so "/sdcard/Out" is saved as "/sdcard/Out/".
               ed.putString("convertDialogCurrentFolder", cwd.endsWith("/") ? cwd : cwd + "/");
               ed.putInt("convertFileFormat", this.format.getIndex());
               // The slider values are saved, not the simple-mode overrides, so the sliders come
               // back as the user left them.
               ed.putInt("convertDialogSize", this.longSide);
               ed.putBoolean("convertDialogHD", this.hd);
               ed.putInt("convertDialogQuality", this.quality);
               ed.putBoolean("convertDialogAdvanced", this.advanced);
               ed.putInt("convertDialogSimpleSize", this.simpleSize);
               // commit writes synchronously; any exception is ignored so that dismiss still runs.
               ed.commit();
            }
            catch (Exception ignored) {}
            this.dismiss();
         }
      }
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.requestWindowFeature(Window.FEATURE_NO_TITLE);
      this.setContentView(R.layout.convert_dialog);
      this.jpegOptionsView = this.findViewById(R.id.convertJpegOptions);
      String singular = "file";
      // Any count other than above one reads as singular: 3 gives "Convert 3 files to ", 0 gives
      // "Convert 0 file to ".
      if (this.files.size() > 1) singular = "files";
      String title = String.format("Convert %d %s to ", this.files.size(), singular);
      ((TextView)this.findViewById(R.id.convertDialogTitle)).setText(title);
      ((Button)this.findViewById(R.id.convertOKButton)).setOnClickListener(this);
      this.findViewById(R.id.convertFolderButton).setOnClickListener(this);
      this.folderPathView = (TextView)this.findViewById(R.id.convertFolderPath);
      try {
         SharedPreferences prefs = this.context.getSharedPreferences("com.ZaltaZa.slingShotPortfolio", Context.MODE_PRIVATE);
         // With nothing saved, the folder defaults to the SD card path.
         this.folderPathView.setText(prefs.getString("convertDialogCurrentFolder", ImageUtils.getSdCardPath()));
         // A stored 1 means PNG; any other value means JPEG.
         this.format = prefs.getInt("convertFileFormat", 0) == 1 ? ImageFormat.PNG : ImageFormat.JPEG;
         this.longSide = prefs.getInt("convertDialogSize", 1024);
         this.hd = prefs.getBoolean("convertDialogHD", false);
         this.quality = prefs.getInt("convertDialogQuality", 95);
         this.advanced = prefs.getBoolean("convertDialogAdvanced", false);
         this.simpleSize = prefs.getInt("convertDialogSimpleSize", 0);
      }
      catch (Exception e) {
         // Setup goes on below even after dismiss is called.
         this.dismiss();
      }
      Spinner fileFormatSpinner = (Spinner)this.findViewById(R.id.fileFormatSpinner);
      // getNames uses the same order as getIndex, so a format's index is also its spinner
      // position.
      fileFormatSpinner.setAdapter(new ArrayAdapter(this.context, android.R.layout.simple_spinner_dropdown_item, ImageFormat.getNames()));
      fileFormatSpinner.setSelection(this.format.getIndex());
      fileFormatSpinner.setOnItemSelectedListener(this);
      final Spinner quickSizeSpinner = (Spinner)this.findViewById(R.id.convertQuickSize);
      quickSizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

         @Override
         public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            ConvertDialog.this.simpleSize = position;
         }

         @Override
         public void onNothingSelected(AdapterView<?> parent) {
         }
      });
      // Restores the saved quick size; the listener above keeps simpleSize in step with later
      // choices.
      quickSizeSpinner.setSelection(this.simpleSize);
      final View longSideContainer = this.findViewById(R.id.convertLongSideContainer);
      final View qualityContainer = this.findViewById(R.id.convertQualityContainer);
      // Both containers stay hidden until the advanced toggle is checked.
      longSideContainer.setVisibility(View.GONE);
      qualityContainer.setVisibility(View.GONE);
      this.qualityIndicator = (TextView)this.findViewById(R.id.convertQualityIndicator);
      this.longSideIndicator = (TextView)this.findViewById(R.id.convertLongSideIndicator);
      SeekBar longSideSeek = (SeekBar)this.findViewById(R.id.convertLongSide);
      longSideSeek.setOnSeekBarChangeListener(this);
      // Positions above 3360 stand for full resolution (HD)
      longSideSeek.setMax((int)((double)3360 * 0.05 + 3360));
      if (this.hd) {
         longSideSeek.setProgress(longSideSeek.getMax());
      } else {
         // For example, longSide 1024 gives progress 384.
         longSideSeek.setProgress(this.longSide - 640);
      }
      SeekBar qualitySeek = (SeekBar)this.findViewById(R.id.convertQuality);
      qualitySeek.setOnSeekBarChangeListener(this);
      qualitySeek.setMax(65);
      // The slider spans 0..65 for quality 35..100, so quality 95 gives progress 60.
      qualitySeek.setProgress(this.quality - 35);
      ToggleButton advOptionsButton = (ToggleButton)this.findViewById(R.id.convertAdvancedOptions);
      advOptionsButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

         @Override
         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            quickSizeSpinner.setVisibility(isChecked ? View.INVISIBLE : View.VISIBLE);
            longSideContainer.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            qualityContainer.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            ConvertDialog.this.advanced = isChecked;
         }
      });
      // setChecked fires the listener only on a change, but the unchecked layout already matches
      // the visibilities set above.
      advOptionsButton.setChecked(this.advanced);
   }

   @Override
   public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
      // Position 1 is PNG, matching getNames order.
      this.format = position == 1 ? ImageFormat.PNG : ImageFormat.JPEG;
   }

   @Override
   public void onNothingSelected(AdapterView<?> parent) {
   }

   @Override
   public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      switch (seekBar.getId()) {
         case R.id.convertQuality: {
            // Programmatic setProgress calls (fromUser false) only refresh the label, so restored
            // values are not recomputed.
            if (fromUser) {
               this.quality = progress + 35;
            }
            String qStr = String.format("Quality %d%%:", this.quality);
            this.qualityIndicator.setText(qStr);
            break;
         }
         case R.id.convertLongSide: {
            String lsStr;
            // hd is set from the position whether or not the user moved the bar, so restoring
            // progress to the maximum sets it true again, and dragging to 3360 or below clears it.
            if (progress > 3360) {
               lsStr = "Long side: HD";
               this.hd = true;
            } else {
               lsStr = "Long side: ";
               if (fromUser) {
                  this.longSide = progress + 640;
               }
               // The label reads, for example, "Long side: 1024px".
               lsStr = AppUtils.concat(AppUtils.newBuilder(lsStr), this.longSide, "px");
               this.hd = false;
            }
            this.longSideIndicator.setText(lsStr);
         }
      }
   }

   @Override
   public void onStartTrackingTouch(SeekBar seekBar) {
   }

   @Override
   public void onStopTrackingTouch(SeekBar seekBar) {
   }

}
