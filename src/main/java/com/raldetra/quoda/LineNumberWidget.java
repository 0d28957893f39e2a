package com.raldetra.quoda;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.raldetra.quoda.document.Document;
import com.raldetra.quoda.document.DocumentsManager;
import com.raldetra.quoda.document.LineObject;
import com.raldetra.quoda.document.LinesCollection;

/**
 * This is a custom view which handles the drawing and detection
 * of line numbers and marked lines
 */
public class LineNumberWidget extends View {
    private CodeView mCodeView = null;

    private int topLayoutLine;
    private int bottomLayoutLine;

    private Paint mMarkedLinePaint;
    private Paint mMarkedTextPaint;
    private Paint mTextPaint;
    private Paint mLinePaint;

    private DocumentsManager mDocumentsManager;

    /**
     * Constructor for layout's xml
    */
    public LineNumberWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        // isInEditMode() is true in the layout editor preview, where initialization is skipped.
        if (!isInEditMode()) initLineNumbers();
    }
    
    /**
     * Initialize all the variables required
     */
    public void initLineNumbers() {    	
    	mTextPaint = new Paint();
    	mTextPaint.setAntiAlias(true);
    	// 11 dp scaled by screen density, e.g. 11 × 2.0 = 22 px.
    	mTextPaint.setTextSize(11*getResources().getDisplayMetrics().density);
    	mTextPaint.setColor(Color.rgb(113, 124, 120));
    	mMarkedLinePaint = new Paint();
    	mMarkedLinePaint.setColor(0xFF4FC202);
    	mMarkedTextPaint = new Paint();
    	mMarkedTextPaint.setAntiAlias(true);
    	mMarkedTextPaint.setTextSize(11*getResources().getDisplayMetrics().density);
    	mMarkedTextPaint.setColor(0xFFFFFFFF);
    	mLinePaint = new Paint();
    	mLinePaint.setColor(Color.rgb(113, 124, 120));
    	mLinePaint.setStyle(Paint.Style.STROKE);

    	mDocumentsManager = (DocumentsManager) DataController.getInstance().getDataManager(DocumentsManager.class);

    }
    
    /**
     * Link the current CodeView to this LineNumber object and
     * add an ScrollChangeListener to it 
     * @param cv the CodeView to link to this widget
     */
    public void linkCodeView(CodeView cv) {
    	// A null view is ignored and keeps any earlier link.
    	if (cv != null) {
    		mCodeView = cv;
    		// Every scroll of the code view redraws the numbers so they stay aligned with the text
    		// rows. Each call adds another listener.
    		mCodeView.addOnScrollChangedListener(new OnScrollChangedListener(){
    			@Override
    			public void onScrollChanged(int l, int t, int oldl, int oldt) {
    				invalidate();		
    			}
    		});
    		invalidate();
    	}
    }
    
    /**
     * Unmark the line at the specified location
     * @param line the specified line number
     */
    public void unmarkLine(int line) {
    	Document doc = mDocumentsManager.getDisplayedDocument();
    	LinesCollection ll = doc.getLinesCollection();
    	ll.getLine(line).setIsBookmarked(false);
    }
    
    /**
     * Toggle whether a line is marked
     * @param line the specified line number
     */
    public void toggleMarked(int line) {
    	Document doc = mDocumentsManager.getDisplayedDocument();
    	LinesCollection ll = doc.getLinesCollection();
    	LineObject l = ll.getLine(line);
    	if (l != null) {
    		l.setIsBookmarked(!l.getIsBookmarked());
    	}
    }
    
    /**
     * Mark a specific line
     * @param line the specified line number
     */
    public void markLine(int line) {
    	Document doc = mDocumentsManager.getDisplayedDocument();
    	LinesCollection ll = doc.getLinesCollection();
    	ll.getLine(line).setIsBookmarked(true);
    }
    
    /**
     * Check whether a specific is marked
     * @param line the specified line number
     * @return true if this line is marked, false otherwise
     */
    public boolean isLineMarked(int line) {

    	Document doc = mDocumentsManager.getDisplayedDocument();
    	LinesCollection ll = doc.getLinesCollection();
    	LineObject l = ll.getLine(line);
    	if (l != null)
    		return ll.getLine(line).getIsBookmarked();
    	
    	return false;
    }
    
    /**
     * Detect a touch on the line marker panel and, if it is a single
     * touch, toggle whether the touched line is marked
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	if (mCodeView != null) {
    		 // Only ACTION_DOWN toggles, so one tap flips the mark once rather than again on move
    		 // and up events.
    		 if (event.getAction() == MotionEvent.ACTION_DOWN) {
        		toggleMarked(getLineNumberAtPoint((int) event.getY()));
    		 }
    	}
    	
    	return super.onTouchEvent(event);
    }
    
    /**
     * Return the real line number at the touched event pointer
     * @param y the vertical pixel value of the touch event
     * @return the real line number
     */
    private int getLineNumberAtPoint(int y) {
    	// Only scans the visible layout rows that the last onDraw computed with
    	// getTopAndBottomLayoutLines.
    	for (int i = topLayoutLine; i <= bottomLayoutLine; i++) {
    		// getLineBounds gives the row's baseline in content coordinates. Subtracting scrollY
    		// converts to view coordinates, and +4 matches the highlight drawn in onDraw. E.g.
    		// baseline 120, scrollY 50, line height 20: the row accepts y from 55 to 73.
    		int linebound = mCodeView.getLineBounds(i, null)-mCodeView.getScrollY()+4;
    		int lineheight = mCodeView.getLineHeight();
    		if (y < linebound && y > linebound-lineheight) {
    			Log.d("LINE", ""+i);
    			// Layout rows are wrapped visual lines. The row's start offset maps back to the
    			// document's real line number.
    			int lineStart = mCodeView.getLayout().getLineStart(i);
    			int result = mDocumentsManager.getDisplayedDocument().getLinesCollection().getLineForIndex(lineStart);
    			Log.d("RESULT", ""+result);
    			return result;
    		}
    	}
    	// -1 when y hits no visible row, including a y exactly on a row boundary, because both
    	// comparisons are strict.
    	return -1;
    }
    
    /**
     * Compute the top and bottom layout lines for sequential 
     * line number display
     * 
     */
    public void getTopAndBottomLayoutLines() {
    	if (mCodeView != null) {
    		// E.g. scrollY 100, top padding 0, line height 20 gives top row 5. A view height of
    		// 400 gives bottom row (100 + 400) / 20 = 25 before clamping.
    		topLayoutLine = Math.abs((int) (mCodeView.getScrollY() - mCodeView.getLayout().getTopPadding()) / ((int) (mCodeView.getLineHeight())));
    		bottomLayoutLine =  (int) (mCodeView.getScrollY() + (mCodeView.getHeight())) / ((int) (mCodeView.getLineHeight()));
    		
    		if (topLayoutLine < 0)
    			topLayoutLine = 0;
    		
    		// Clamp so getLineStart is never asked for a row past the layout's last line.
    		if (bottomLayoutLine > mCodeView.getLineCount()-1) {
    			bottomLayoutLine = mCodeView.getLineCount()-1;
    		}
    		
    	}
    }
    
    /**
     * Draw the relevant real line numbers at each visible layout location.
     */
    @Override
    protected void onDraw(Canvas canvas) {
    	super.onDraw(canvas);
    	// Separator line along the right edge.
    	canvas.drawLine(getWidth()-2, 0, getWidth()-1, getHeight(), mLinePaint);
    	if (mCodeView == null) {
    		super.onDraw(canvas);
    	} else {
    		getTopAndBottomLayoutLines();
    		// Marked lines get a highlighted background behind their number
        	Document document = mDocumentsManager.getDisplayedDocument();
        	if (document != null) {
        		LinesCollection list = document.getLinesCollection();
        		if (list != null) {
        			int startingLine = (topLayoutLine > 0) ? topLayoutLine-1 : 0;
        			for (int i = startingLine; i <= bottomLayoutLine; i++) {
        				int layoutLineOffset = mCodeView.getLayout().getLineStart(i);
        				int realLineNumber = list.getLineForIndex(layoutLineOffset);
        				// A marked line gets a filled rectangle with the same +4 offset as the
        				// touch hit test, then its number in the marked text colour.
        				if (isLineMarked(realLineNumber)) {
        					int prevRealLineNumber = -1;
        					if (i != 0) {
        						int prevLineOffset = mCodeView.getLayout().getLineStart(i-1);
        						prevRealLineNumber = list.getLineForIndex(prevLineOffset);
        					}
        					int lineBottom=mCodeView.getLineBounds(i, null)-mCodeView.getScrollY();
        					// Only the first layout row of a real line draws. Row 0 always draws
        					// because its previous line stays -1.
        					boolean drawNumber = (prevRealLineNumber != realLineNumber);
        					if (drawNumber) {
            					canvas.drawRect(0,lineBottom-mCodeView.getLineHeight()+4, 
            							(getWidth()-(dpToPixels(1))), lineBottom+4, mMarkedLinePaint);
            					// Lines are zero-based internally and shown one-based.
            					String displayText = Integer.toString(realLineNumber+1);
            					canvas.drawText(displayText, 5, lineBottom, mMarkedTextPaint);
        					}
        				} else {
        					int prevRealLineNumber = -1;
        					if (i != 0) {
        						int prevLineOffset = mCodeView.getLayout().getLineStart(i-1);
        						prevRealLineNumber = list.getLineForIndex(prevLineOffset);
        					}
        					int lineBottom=mCodeView.getLineBounds(i, null)-mCodeView.getScrollY();
        					// Wrapped continuations of the same real line get no number
        					boolean drawNumber = (prevRealLineNumber != realLineNumber);
        					if (drawNumber) {
                				String displayText = Integer.toString(realLineNumber+1);
                				canvas.drawText(displayText, 5, lineBottom, mTextPaint);
        					}
        				}
        			}       		
        		}
        	}
    	}

    }
    
    /**
     * Converts dp to whole pixels, truncating: 1 dp at density 1.5 gives 1 px.
     */
    private int dpToPixels(int i){
    	return (int) Math.abs(i *  getContext().getResources().getDisplayMetrics().density);
    }
    
    /**
     * The number text and the separator line share one colour.
     */
    public void setTextColor(int color) {
    	mTextPaint.setColor(color);
    	mLinePaint.setColor(color);
    }
    
    public void setSelectedTextColor(int color) {
    	mMarkedTextPaint.setColor(color);
    }
    
    public void setSelectedLineColor(int color) {
    	mMarkedLinePaint.setColor(color);
    }
    
}
