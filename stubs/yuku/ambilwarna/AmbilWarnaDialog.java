// Stand-in for the colour picker dialog library (a modified variant, not served by Maven Central).
// A small working picker: red, green and blue SeekBars with a preview swatch, and Insert, Copy and
// Cancel buttons. Insert and Copy hand back the chosen colour as an opaque ARGB int.
package yuku.ambilwarna;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * Builds a dialog whose three SeekBars (0 to 255) start at the red, green and blue of the given
 * colour and recolour the preview as they move; Insert and Copy pass Color.rgb of the bars,
 * dropping any input alpha, and both Cancel and cancelling call onCancelClick.
 */
public class AmbilWarnaDialog {

	public interface OnAmbilWarnaListener {
		void onCancelClick(AmbilWarnaDialog dialog);
		void onInsertClick(AmbilWarnaDialog dialog, int color);
		void onCopyClick(AmbilWarnaDialog dialog, int color);
	}

	private final AlertDialog mDialog;
	private final View mPreview;
	private final SeekBar[] mBars = new SeekBar[3];

	public AmbilWarnaDialog(Context context, int color, final OnAmbilWarnaListener listener){
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
		layout.setPadding(padding, padding, padding, padding);

		mPreview = new View(context);
		layout.addView(mPreview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 4 * padding));

		int[] channels = { Color.red(color), Color.green(color), Color.blue(color) };
		for(int i = 0; i < 3; i++){
			mBars[i] = new SeekBar(context);
			mBars[i].setMax(255);
			mBars[i].setProgress(channels[i]);
			mBars[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
				public void onProgressChanged(SeekBar bar, int progress, boolean fromUser){
					mPreview.setBackgroundColor(getColor());
				}
				public void onStartTrackingTouch(SeekBar bar){}
				public void onStopTrackingTouch(SeekBar bar){}
			});
			layout.addView(mBars[i]);
		}
		mPreview.setBackgroundColor(getColor());

		final AmbilWarnaDialog self = this;
		mDialog = new AlertDialog.Builder(context)
				.setView(layout)
				.setPositiveButton("Insert", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface d, int which){
						listener.onInsertClick(self, getColor());
					}
				})
				.setNeutralButton("Copy", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface d, int which){
						listener.onCopyClick(self, getColor());
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface d, int which){
						listener.onCancelClick(self);
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener(){
					public void onCancel(DialogInterface d){
						listener.onCancelClick(self);
					}
				})
				.create();
	}

	private int getColor(){
		return Color.rgb(mBars[0].getProgress(), mBars[1].getProgress(), mBars[2].getProgress());
	}

	public void show(){
		mDialog.show();
	}
}
