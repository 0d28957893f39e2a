/*
 * Turns one on-screen key into a five-symbol picker: a tap enters the centre symbol, while a drag
 * toward a diagonal enters one of four corner symbols. setup chooses the key's background drawable
 * and its symbols, and setListener registers who receives the result. On touch-down the start
 * point is recorded and the pressed background shown, each move re-picks the symbol from the drag
 * direction, and on release the chosen symbol goes to the listener before the state is reset.
 */
package com.raldetra.quoda.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;

import com.raldetra.quoda.R;
import com.raldetra.quoda.Utils;

public class FiveWayKeyboardButton extends View {

	private static final String TAG = "FiveWayKeyboard";

	/**
	 * Slot 0 is the centre symbol; slots 1 to 4 are up-left, up-right, down-left and down-right.
	 * These defaults stay in use until setup replaces them.
	 */
	private String[] keys = { "@", "(", ")", "[", "]" };

	private FiveWayKeyboardListener listener;

	/**
	 * Picks one of the add_key_0 to add_key_9 backgrounds; any value outside 0 to 9 leaves the
	 * current background unchanged.
	 */
	private int index = 0;

	/**
	 * Holds -1 between gestures and 0 to 4 while a finger is down.
	 */
	private int selectedKey = -1;

	/**
	 * The touch-down point in view coordinates, reset to -1 when the gesture ends.
	 */
	private float touchDownX = -1;
	private float touchDownY = -1;

	public FiveWayKeyboardButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setup(int pIndex, String[] pKeys) {
		index = pIndex;

		// A wrong length is only logged and the array is still stored, so getSymbol and onKeyPress
		// index into whatever was supplied.
		if (pKeys.length != 5)
			Log.e(TAG, "The index of keys supplied to be displayed/their values was not 5");

		switch (index) {
		case 0:
			setBackgroundResource(R.drawable.add_key_0);
			break;
		case 1:
			setBackgroundResource(R.drawable.add_key_1);
			break;
		case 2:
			setBackgroundResource(R.drawable.add_key_2);
			break;
		case 3:
			setBackgroundResource(R.drawable.add_key_3);
			break;
		case 4:
			setBackgroundResource(R.drawable.add_key_4);
			break;
		case 5:
			setBackgroundResource(R.drawable.add_key_5);
			break;
		case 6:
			setBackgroundResource(R.drawable.add_key_6);
			break;
		case 7:
			setBackgroundResource(R.drawable.add_key_7);
			break;
		case 8:
			setBackgroundResource(R.drawable.add_key_8);
			break;
		case 9:
			setBackgroundResource(R.drawable.add_key_9);
			break;
		}

		keys = pKeys;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:

			switch (index) {
			case 0:
				setBackgroundResource(R.drawable.add_key_0_selected);
				break;
			case 1:
				setBackgroundResource(R.drawable.add_key_1_selected);
				break;
			case 2:
				setBackgroundResource(R.drawable.add_key_2_selected);
				break;
			case 3:
				setBackgroundResource(R.drawable.add_key_3_selected);
				break;
			case 4:
				setBackgroundResource(R.drawable.add_key_4_selected);
				break;
			case 5:
				setBackgroundResource(R.drawable.add_key_5_selected);
				break;
			case 6:
				setBackgroundResource(R.drawable.add_key_6_selected);
				break;
			case 7:
				setBackgroundResource(R.drawable.add_key_7_selected);
				break;
			case 8:
				setBackgroundResource(R.drawable.add_key_8_selected);
				break;
			case 9:
				setBackgroundResource(R.drawable.add_key_9_selected);
				break;
			}

			touchDownX = event.getX();
			touchDownY = event.getY();
			// The centre symbol is selected until a move carries the finger far enough away.
			selectedKey = 0;

			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			playSoundEffect(SoundEffectConstants.CLICK);

			switch (index) {
			case 0:
				setBackgroundResource(R.drawable.add_key_0);
				break;
			case 1:
				setBackgroundResource(R.drawable.add_key_1);
				break;
			case 2:
				setBackgroundResource(R.drawable.add_key_2);
				break;
			case 3:
				setBackgroundResource(R.drawable.add_key_3);
				break;
			case 4:
				setBackgroundResource(R.drawable.add_key_4);
				break;
			case 5:
				setBackgroundResource(R.drawable.add_key_5);
				break;
			case 6:
				setBackgroundResource(R.drawable.add_key_6);
				break;
			case 7:
				setBackgroundResource(R.drawable.add_key_7);
				break;
			case 8:
				setBackgroundResource(R.drawable.add_key_8);
				break;
			case 9:
				setBackgroundResource(R.drawable.add_key_9);
				break;
			}

			// The symbol is delivered before selectedKey is reset below.
			if (listener != null)
				listener.onKeyPress(keys[selectedKey]);

			touchDownX = -1;
			touchDownY = -1;
			selectedKey = -1;

			invalidate();
			break;
		case MotionEvent.ACTION_MOVE:

			// Both offsets are truncated to whole pixels before the distance is taken.
			int fingerX = (int) (touchDownX - event.getX());
			int fingerY = (int) (touchDownY - event.getY());

			double dist = Math.sqrt((fingerX * fingerX) + (fingerY * fingerY));

			// Small movements keep the centre key; otherwise pick the key of the diagonal quadrant
			if (dist < Utils.dpAsPixels(4))
				selectedKey = 0;
			else {
				// For example, going down at (100,100) and moving to (90,95) gives a distance of
				// about 11.2 px; past the threshold, both coordinates are smaller, so slot 1
				// (up-left) is chosen. An equal x counts as the right side.
				if (event.getX() < touchDownX) {
					if (event.getY() < touchDownY)
						selectedKey = 1;
					else
						selectedKey = 3;
				} else {
					if (event.getY() < touchDownY)
						selectedKey = 2;
					else
						selectedKey = 4;
				}
			}

			invalidate();
			break;
		}

		// Returning true claims the gesture at ACTION_DOWN, which is what makes the later move and
		// up events arrive here.
		return true;
	}

	public void setListener(FiveWayKeyboardListener pListener) {
		listener = pListener;
	}

	public interface FiveWayKeyboardListener {
		void onKeyPress(String pressed);
	}

	/**
	 * pIndex uses the same slot numbering as keys.
	 */
	public String getSymbol(int pIndex) {
		return keys[pIndex];
	}

}
