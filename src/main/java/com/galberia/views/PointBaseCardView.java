package com.galberia.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.galberia.R;
import com.galberia.application.GalberiaApplication;
import com.galberia.models.CheckinDetails;
import com.galberia.models.RedeemableItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/* =====================================================================
 * POINTS CARD DETAILED VIEW CLASS
 * =====================================================================
 * This class implements the point card where the relevant checkins (in pages of 200 points)
 * are retrieved and displayed in a stamp/battery card inspired look
 * Extends the View class and implements the OnTouchListener to detect finger swipes.
 */


public class PointBaseCardView extends View implements View.OnTouchListener {

	/**
	 * Taken from the default display rather than the measured width; padding, card size and the
	 * punch stamp's start position all derive from it.
	 */
	protected int screenWidth;
	/**
	 * Largest distance limits for a swipe
	 */
	public static final float SWIPE_MIN_DISTANCE = 100;
	public static final float SWIPE_MAX_OFF_PATH = 0;
	public static final float SWIPE_THRESHOLD_VELOCITY = 100;
	
	protected float downX;
	protected float upX;
	protected float downY;
	protected float upY;
	
	/**
	 * Notified from onDraw when a punch or redeem animation ends, and also when setting up a
	 * redeem fails.
	 */
	public static interface OnCardAnimationListener
	{
		public abstract void hasAnimationCompleted();
	}

	// Context the view was created with
	protected Context context = null;
	// Bitmap for the background
	protected Bitmap background = null;
	protected int barHeight = 30;
	protected int unitSize = 0;
	protected int gapWidth = 5;
	protected float pointScale = 1.0F;
	protected int padding = 0;
	protected int cornerRadius = 0;
	protected boolean punchAnimating = false;
	protected boolean redeemAnimating = false;
	protected int textLeft = 0;
	protected int textRight = 0;
	protected int badgeBottom = 0;
	protected int badgeTop = 0;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	protected int animationFrame = 0;
	protected float starSpacingRatio = 0.2f;
	protected int loadedCount = 0;
	int totalPoints = 0;
	int segmentTotal;
	int pageIndex;
	float scale;
	int imageWidth;
	int imageHeight;
	Drawable badgeDrawable;

	protected ArrayList<CheckinDetails> checkins;

	protected ShapeDrawable trackDrawable;
	/**
	 * Keyed by a reward's max points parsed as an integer. onDraw looks up pageStart + i*50, so an
	 * image shows only above a label with exactly that value. A weak reference can be cleared,
	 * after which get() returns null.
	 */
	HashMap<Integer, WeakReference<Bitmap>> bitmapCache;
	/**
	 * Points of each green segment on the current page; segments holds two drawables per entry,
	 * the segment followed by its gap.
	 */
	ArrayList<Integer> segmentPoints;
	ArrayList<Integer> labelPoints;
	protected ShapeDrawable[] segments;
	protected ShapeDrawable punchBar;

	// Redeem variables and bar
	// Reference to the current redeem item
	RedeemableItem currentItem;
	// This is the array that stores all the redeem item info
	ArrayList<RedeemableItem> redeemables;
	protected int punchBarTarget;
	protected int punchBarLeft;
	protected int punchBarX;
	protected int punchBarStep;
	protected int animationSteps;
	protected float punchStepX;
	protected float punchStepY;
	protected Bitmap stampBitmap;
	protected ShapeDrawable redeemBar;
	protected int redeemOriginX;
	protected int redeemStartX;
	protected int redeemEndX;
	protected int redeemStep;
	protected Bitmap starBitmap;

	// Variables for the card layout (sized dynamically on creation)
	protected int cardWidth;
	protected int cardHeight;
	protected int barY;
	protected int barLeft;
	protected int barWidth;
	protected int stampSize;
	protected OnCardAnimationListener listener;

	/**
	 * Constructor which is called from the XML layout. Sets up the target
	 * dimensions and paints to be used.
	 */
	public PointBaseCardView(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.context = context;
		
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		screenWidth = display.getWidth();
		
		GestureDetector gestureDetector = new GestureDetector(this.context, new MyGestureDetector());
		setOnTouchListener(this);
		
		background = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.card_bg_image);
		
		segmentPoints = new ArrayList<Integer>();
		labelPoints = new ArrayList<Integer>();
		badgeDrawable = context.getResources().getDrawable(R.drawable.point_rectangle);

		int backgroundCardWidth = background.getWidth();
		int backgroundCardHeight = background.getHeight();

		// Integer arithmetic throughout. With a 1080 px screen and a 600x300 background: padding
		// 54, cardWidth 972, cardHeight 486, barHeight 60, cornerRadius 20, barY 340, barLeft 48,
		// barWidth 874.
		padding = screenWidth / 20;
		cardWidth = screenWidth - (2 * padding);
		cardHeight = (backgroundCardHeight * cardWidth) / backgroundCardWidth;
		barHeight = cardHeight / 8; // NOTE: this also sets the height of
									// the stamp placed on the card
		cornerRadius = barHeight / 3;
		barY = cardHeight * 7 / 10;
		barLeft = cardWidth / 20;
		barWidth = cardWidth * 9 / 10;

		// barHeight is already in pixels, so unitSize equals barHeight: 60 gives stampSize 48.
		unitSize = barHeight;

		// Stamp size for punch event
		stampSize = 4 * unitSize / 5;

		// Set up the track
		trackDrawable = new ShapeDrawable();
		float[] outerR = new float[] { cornerRadius, cornerRadius,
				cornerRadius, cornerRadius, cornerRadius, cornerRadius,
				cornerRadius, cornerRadius };
		trackDrawable.setShape(new RoundRectShape(outerR, null, null));
		trackDrawable.getPaint().setColor(Color.WHITE);
		
		bitmapCache = new HashMap<Integer, WeakReference<Bitmap>>();
		findFactor();
	}

	/**
	 * Runs once per completed reward image. Once loadedCount reaches redeemables.size() - 1, the
	 * page is rebuilt and it is rebuilt again on every later load. With 4 rewards, that happens on
	 * the 3rd and 4th.
	 */
	public void checkforImageCounter()
	{
		
		loadedCount++;
		if(loadedCount>=redeemables.size()-1)
		{
			populatePointView(pageIndex);
		}
	}
	public void findFactor()
	{
		// Averages the screen's height ratio to 480 px and width ratio to 800 px. A 1920x1080
		// screen gives (4.0 + 1.35) / 2 = 2.675, which then scales the reward images.
		float widthF = (float)((double)context.getResources().getDisplayMetrics().heightPixels/480);
		widthF += (float)context.getResources().getDisplayMetrics().widthPixels/800;
		widthF = widthF/2;
		scale = widthF;
	}
	
	/**
	 * Performs the drawing of the point card.
	 */
	@Override
	public void onDraw(Canvas canvas) {

		// The badge spans from three paddings left of the card's right edge to 13 px past it. With
		// padding 54 and cardWidth 972, that is 810 to 985.
		textLeft = cardWidth - (padding * 3);
		textRight = cardWidth + 13;
		// Unit u is 15 dp rounded to pixels (45 at density 3). The badge top is 1.5u above 21% of
		// the card height and the badge is 2.25u tall. A 486 px card gives top 35 and bottom 136.
		badgeTop = (int) (cardHeight * .21f) - ((int) (15  * 
				getResources().getDisplayMetrics().density + 0.5f) *3)/2;
		badgeBottom = badgeTop + ((int) (15 * 
				getResources().getDisplayMetrics().density + 0.5f) *9)/4;		

		Paint p = new Paint();
		p.setAntiAlias(true);
		

		// Draw the background (scaled to card sizes)
		
		p.setAntiAlias(true);
		p.setFilterBitmap(true);
		canvas.drawBitmap (background, null, new Rect (padding, 0, cardWidth + padding, cardHeight), p);

		// Draw the track
		int left, top;
		
		left = barLeft + padding;
		
		trackDrawable.setBounds(left, barY, barLeft + padding + barWidth, barY + barHeight);
		trackDrawable.draw(canvas);
		
		Paint textPaint = new Paint();
		textPaint.setAntiAlias(true);
		
		textPaint.setTextSize((int) (15 * 
				getResources().getDisplayMetrics().density + 0.5f));
		textPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setColor(getResources().getColor(R.color.purple_text));
		
		badgeDrawable.setBounds(textLeft, badgeTop, textRight, badgeBottom);
		badgeDrawable.draw(canvas);
		
		int textWidth = (int)textPaint.measureText(Integer.toString(totalPoints));
		// This reduces to the badge's horizontal centre, up to rounding. With Align.CENTER, the
		// total is therefore centred in the badge.
		int textX = (textLeft + (textRight-textLeft-textWidth)/2) + textWidth/2;
		canvas.drawText(Integer.toString(totalPoints), textX, cardHeight * .21f, textPaint);
		
		// Integer quarter of the bar, so the five labels sit at 0, 1/4, 1/2, 3/4 and the full bar
		// width.
		float labelX = barWidth/4;
		
		// Draw the labels
		top = barY - (5 * barHeight / 2);// Positioning the rewards
		textPaint.setTextSize((int) (15 * 
				getResources().getDisplayMetrics().density + 0.5f));
		textPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setColor(Color.WHITE);
		int textY = barY - 10;
		// Pages hold 200 points each, so page 2 is labelled 400, 450, 500, 550 and 600.
		int pageStart = pageIndex * 200;
		
		for (int i = 0; i < labelPoints.size(); i++) {
			int xValue = (int) (left + (i * labelX));
			canvas.drawText(Integer.toString(labelPoints.get(i)), xValue,
					textY, textPaint);
			if(bitmapCache.containsKey(pageStart+i*50))
			{

				WeakReference<Bitmap> imageRef = bitmapCache.get(pageStart + i*50);
				// A failure drawing one reward image is caught so that the segments and animations
				// still draw. The trace is printed only outside release builds.
				try {
					canvas.drawBitmap (imageRef.get(), null, new Rect ((xValue - unitSize/2), top, (xValue - unitSize/2)+imageWidth, 
							top+imageHeight), p);
				}
				catch (Exception ex){
					if(!GalberiaApplication.getAppliation().isRelease())
						ex.printStackTrace();
				}
			}
		}

		// Draw the segments and punch animation bar
		left = barLeft + padding;
		if(segments != null && segments.length >=0) {
			for (int i = 0; i < segments.length; i++) {
				float width;
				// On a full page, the last green segment is stretched to the track's right end
				// instead of being sized from its points, so rounding cannot leave a sliver before
				// the rounded end.
				if ((i == segments.length - 2) && (segmentTotal >= 200)) {
					segments[i].setBounds(left, barY, barLeft + padding
							+ barWidth, barY + barHeight);
					segments[i].draw(canvas);
					// A full page ends with the closing segment; the last gap is not drawn
					break;
				} else {
					// Even indices are point segments whose width is points times pointScale; odd
					// indices are fixed gapWidth gaps.
					if (i % 2 == 0) {
						width = segmentPoints.get(i / 2) * pointScale;
					} else {
						width = gapWidth;
					}
					segments[i].setBounds(left, barY, left + (int) width, barY
							+ barHeight);
					segments[i].draw(canvas);
					left += width;
				}
			}
		
			if (punchAnimating) {
				punchBar.setBounds(punchBarLeft, barY, punchBarX, barY + barHeight);

				// First phase: the bar grows by punchBarStep each frame, and each invalidate
				// schedules the next frame until the target is reached.
				if (punchBarX < punchBarTarget) {
					invalidate();
					punchBarX += punchBarStep;
				} else {
					// Computed once at frame 0 with integer division. With screenWidth 1080,
					// punchBarX 500, barY 340 and 20 steps, the stamp moves 29 px left and 17 px
					// down per frame from the top right.
					if (animationFrame == 0) {
						punchStepX = (screenWidth - punchBarX)
								/ animationSteps;
						punchStepY = barY / animationSteps;

					}

					if (animationFrame <= animationSteps) {
						// This is for stamp image
						int stampLeft = (int) (screenWidth - punchStepX
								* animationFrame);
						int stampTop = (int) (punchStepY * animationFrame);
						canvas.drawBitmap(stampBitmap, null, new Rect(stampLeft,
								stampTop, stampLeft + stampSize, stampSize
										+ stampTop), p);

						animationFrame++;
						invalidate();
					} else {
						int stampLeft = punchBarX - punchBarStep;
						int stampTop = barY - 4;
						canvas.drawBitmap(stampBitmap, null, new Rect(stampLeft,
								stampTop, stampLeft + stampSize, stampSize
										+ stampTop), p);

						// Cleared before notifying, so the listener fires once per punch, on the
						// drawing thread.
						punchAnimating = false;
						if (this.listener != null)
							listener.hasAnimationCompleted();
					}
				}

				punchBar.draw(canvas);
			}
		}

		// Render the redeem animation
		
		if (redeemAnimating) {
			int right = redeemOriginX;
			left = redeemStartX;
			redeemBar.setBounds(left, barY, ((left) + (right - left)),
					barY + barHeight);
			// First phase: the white bar's left edge moves left by redeemStep per frame, covering
			// green back to redeemEndX. Second phase: the star grows for 11 frames, ending at 3
			// times stampSize. It is centred vertically on the bar through adjmentSize.
			if (redeemStartX > redeemEndX) {
				invalidate();

				redeemStartX -= redeemStep;
				redeemBar.draw(canvas);
			} else {
				redeemBar.draw(canvas);
				if (animationFrame <= (10)) {
					int scaledSize = (int) (stampSize + stampSize * starSpacingRatio
							* animationFrame);
					int adjmentSize = (scaledSize - barHeight) / 2;

					canvas.drawBitmap(starBitmap, null, new Rect(redeemStartX,
							barY - adjmentSize, redeemStartX + scaledSize, barY
									- adjmentSize + scaledSize), p);
					animationFrame++;
					invalidate();
				} else {
					// Animation ends here!
					redeemAnimating = false;
					animationFrame = 0;
					if (this.listener != null)
						listener.hasAnimationCompleted();
				}
			}
		}
	}

	/**
	 * Takes the width offered by the parent and makes sure that our View
	 * has a fixed height.
	 */
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int parentWidth = MeasureSpec.getSize(widthMeasureSpec);

		// Card height plus a small margin
		this.setMeasuredDimension(parentWidth, cardHeight + 10);
	}

	/**
	 * Detects a swipe action on the canvas. If points of the card are earned
	 * then there can be sub pages of viewing the card. This method can detect a
	 * finger touch and lift. It also checks which direction the user
	 * swiped and takes action accordingly.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		// Returning true on down is needed to receive the matching up event.
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			return true;
		case MotionEvent.ACTION_CANCEL:
		// A cancel is treated like an up, so a gesture taken over by a parent can still turn the
		// page. Only horizontal distance counts.
		case MotionEvent.ACTION_UP:
			upX = event.getX();
			upY = event.getY();

			float deltaX = upX - downX;

			// horizontal swipe?
			if (Math.abs(deltaX) > SWIPE_MIN_DISTANCE) {
				// left or right
				if (deltaX > 0) {
					if (pageIndex == 0)
						return false;
					pageIndex--;
					populatePointView(pageIndex);
					return true;
				}
				int pageDenominator = totalPoints / 200;
				if (pageIndex == pageDenominator)
					return false;
				pageIndex++;
				populatePointView(pageIndex);
				return true;
			}

			break;
		}
		return false;
	}

	/**
	 * Grabs the correct points for the bar labels and also populates the bar
	 * segments and gaps.
	 */

	public void populatePointView(int page) {
		Boolean hasStarted = false, hasfinished = false;

		int point = 0, numLabels = 0;
		// A page covers the running point totals above page*200, up to and including (page+1)*200.
		int pageStartIndex = page * 200;
		int pageEndIndex = (page + 1) * 200;

		// Reset the variables
		hasStarted = false;
		hasfinished = false;
		segmentPoints.clear();
		segmentTotal = 0;

		// Running totals decide the segments. The checkin crossing the page start contributes only
		// the part above it, and one crossing the end is trimmed to it, which ends the loop. For
		// page 1 with checkins 150, 100 and 180, the segments are 50 and 150.
		for (CheckinDetails ch : checkins) {
			point = ch.getPointsAvailable();
			numLabels += point;
			if (numLabels > (pageStartIndex)) {
				// Get how much points for this segment
				if (!hasStarted) {
					point = numLabels - pageStartIndex;
					hasStarted = true;
				}
				if (numLabels > pageEndIndex) {
					point = pageEndIndex - (numLabels - point);
					hasfinished = true;
				}

				// Add a segment and its points to our ArrayList
				if (point > 0) {
					segmentTotal += point;
					segmentPoints.add(point);
				}
			}

			// We have enough points to fill this page
			if (hasfinished)
				break;

		}
		// Figure out how many points this view will contain and set up the bars
		pointScale = (float) (barWidth - (gapWidth * segmentPoints.size()))
				/ (float) 200;

		// pointScale above spreads the bar, minus one gap per segment, over 200 points: (874 -
		// 2*5) / 200 gives 4.32 px per point. Radii pairs run top-left, top-right, bottom-right,
		// bottom-left.
		float[] outerLeft = new float[] { cornerRadius, cornerRadius, 0, 0, 0,
				0, cornerRadius, cornerRadius };
		float[] outerRight = new float[] { 0, 0, cornerRadius, cornerRadius,
				cornerRadius, cornerRadius, 0, 0 };

		// No segments gives an empty array, so onDraw draws only the track and labels.
		segments = new ShapeDrawable[segmentPoints.size() * 2];

		for (int i = 0; i < segments.length; i++) {
			if (i % 2 == 0) {
				if (i == 0) {
					segments[i] = new ShapeDrawable(new RoundRectShape(
							outerLeft, null, null));
					segments[i].getPaint().setColor(Color.GREEN);
				} else if ((i == segments.length - 2) && segmentTotal >= 200) {
					segments[i] = new ShapeDrawable(new RoundRectShape(
							outerRight, null, null));
					segments[i].getPaint().setColor(Color.GREEN);
				} else {
					segments[i] = new ShapeDrawable(new RectShape());
					segments[i].getPaint().setColor(Color.GREEN);

				}
			} else {
				// The gaps between segments
				segments[i] = new ShapeDrawable(new RectShape());
				segments[i].getPaint().setColor(Color.BLACK);
			}
		}

		// Create the label points for the rewards
		labelPoints.clear();
		// Add five labels, one every 50 points
		for (int i = 0; i < 5; i++) {
			// Labels are absolute point values, so page 1 shows 200 to 400.
			labelPoints.add((pageStartIndex + (i * 50)));
		}
		
		// Redraw the card
		invalidate();		
	}

	/**
	 * Receives a list of all the customer's checkins and sets it in this view
	 * 
	 * @param checkins
	 *            Check-ins of the current card CheckinDetails set
	 */

	public void setCheckinsArray(ArrayList<CheckinDetails> checkins) {

		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisc(true).build();

		this.checkins = checkins;

		// Reset the points to 0 and calculate points based on checkins
		totalPoints = 0;
		loadedCount = 0;

		// Get the point total

		for (CheckinDetails ch : checkins) {
			// The opening page is totalPoints / 200, so exactly 400 points opens page 2, which
			// starts at 400 and has no filled segments.
			totalPoints += ch.getPointsAvailable();
		}
		
		// Initialize the initial page index to show to user
		pageIndex = totalPoints / 200;

		// Now load the current items into memory
		if (this.redeemables == null)
			redeemables = GalberiaApplication.getAppliation().getCurrentCard()
					.getRedeemables();

		// Load the reward images into the cache
		if (redeemables != null && redeemables.size() > 0) {
			// redeemables is read from the current card only while null, so later calls reuse the
			// first list. Each image loads asynchronously.
			for (int i = 0; i < redeemables.size(); i++) {
				currentItem = redeemables.get(i);
				// The final copy ties each callback to its own reward; currentItem is overwritten
				// by later iterations before the loads finish.
				final RedeemableItem item = currentItem;
				Log.e("currentItem", currentItem.getImage());

				Log.e("currentItem Amount :-", currentItem.getDiscountAmount());
				Log.e("Max Ponits Amount :-", currentItem.getMaxPoints());
				imageLoader.loadImage(currentItem.getImage(), options,
						new ImageLoadingListener() {
							@Override
							public void onLoadingStarted(String imageUri,
									View view) {
							}

							@Override
							public void onLoadingFailed(String imageUri,
									View view, FailReason failReason) {

							}

							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {
								// These are shared fields, so the last image to finish sets the
								// drawn size for every reward image.
								imageWidth = (int)((float)loadedImage.getWidth()*scale);
								imageHeight = (int)((float)loadedImage.getHeight()*scale);
								if (loadedImage != null) {
									// getMaxPoints must be an integer string, otherwise the parse
									// throws inside the callback.
									bitmapCache.put(Integer.parseInt(item.getMaxPoints()), new WeakReference<Bitmap>(loadedImage));
								}
								// Failed or cancelled loads never count toward loadedCount.
								checkforImageCounter();

							}

							@Override
							public void onLoadingCancelled(String imageUri,
									View view) {

							}
						});

			}
		}

	}

	public void setPointCardAnimationListener(OnCardAnimationListener listener) {
		this.listener = listener;
	}

	/**
	 * Sets the value of points that should be added to the current card
	 * representation after a successful punch (check-in) operation
	 * 
	 * @param points
	 *            Point value to animate
	 */
	public void setGalberiaAnimation(int points) {
		// Clamped so the bar cannot pass 200: 50 points on a 180-point page animates 20.
		punchAnimating = true;

		// Safe-guard value from causing the bar to go beyond 200 points
		if ((points + segmentTotal) > 200)
			points = 200 - segmentTotal;
		if (points <= 0) {
			punchAnimating = false;
			if (listener != null)
				listener.hasAnimationCompleted();
			return;
		}

		punchBar = new ShapeDrawable(new RectShape());
		punchBar.getPaint().setColor(Color.GREEN);

		if (segments == null || segments.length <= 0) {
			// No segments yet: start at the beginning of the bar
			punchBarLeft = barLeft + padding;
		} else {
			// Starts at the right edge of the last gap, which is where a new segment would begin.
			punchBarLeft = segments[segmentPoints.size() * 2 - 1].getBounds().left
					+ segments[segmentPoints.size() * 2 - 1].getBounds()
							.width();
		}
		punchBarTarget = punchBarLeft + (int) (points * pointScale);

		// Determine step size for the animation
		int steps = points < 20 ? points : 20;

		// Steps is points capped at 20, and the per-frame step uses integer division: 45 points
		// give 20 steps of 2. Points must stay positive, because zero steps divides by zero.
		punchBarStep = points / steps;
		punchBarX = punchBarLeft;
		animationSteps = steps;
		animationFrame = 0;

		stampBitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.card_stamp);

		// Force an animation
		invalidate();
	}

	/**
	 * Sets the value of points that should be subtracted to the current card
	 * representation after a successful redeem operation
	 * 
	 * @param points
	 *            is the Point value to animate
	 */
	public void setRedeemAnimation(int points) {
		// An empty or null segments array or zero points throws here. The catch still notifies the
		// listener so a caller waiting for completion is released.
		try {
			redeemAnimating = true;

			// Never removes more than the page shows.
			if ((segmentTotal - points) < 0)
				points = segmentTotal;

			// Set up the other redeem bar
			redeemBar = new ShapeDrawable(new RectShape());
			redeemBar.getPaint().setColor(Color.WHITE);

			// Find where the bar should start and stop
			redeemOriginX = segments[segmentPoints.size() * 2 - 1].getBounds().left
					+ segments[segmentPoints.size() * 2 - 1].getBounds()
							.width();
			if (segmentTotal >= 200)
				redeemOriginX = segments[segmentPoints.size() * 2 - 2].getBounds().right;
			redeemEndX = redeemOriginX - (int) (points * pointScale);

			// Determine step size for the animation
			int steps = points < 20 ? points : 20;
			redeemStep = points / steps;
			redeemStartX = redeemOriginX;
			starBitmap = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.star_image);
			this.animationSteps = steps;
			animationFrame = 0;

			invalidate();
		} catch (Exception e) {
			if (!GalberiaApplication.getAppliation().isRelease())
				e.printStackTrace();
			redeemAnimating = false;
			if (listener != null)
				listener.hasAnimationCompleted();

		}
	}
	
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) 
		{
			getParent().requestDisallowInterceptTouchEvent(true);
			return true;
		}	
        
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        	try {
                // Mostly vertical flings are ignored so that vertical scrolling still reaches the
                // parent.
                if (Math.abs(e1.getY() - e2.getY()) > Math.abs(e1.getX() - e2.getX())) {
                	return false;
                }       
                if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE)
                {
                	// Uses the same page limits as onTouch: 0 up to totalPoints / 200.
                	int pageDenominator = totalPoints / 200;
					if(pageIndex==pageDenominator) return false;
					pageIndex++;
					populatePointView(pageIndex);
					return true;
                }
                else if ((e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE))
                {
                	if(pageIndex==0) return false;
					pageIndex--;
					populatePointView(pageIndex);
					return true;
                }
            } catch (Exception e) {
            	if(!GalberiaApplication.getAppliation().isRelease())
        			e.printStackTrace();
            }
            return false;
        }
        
        @Override
        public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) 
        {
        	if(distanceX>distanceY)
        	{
	        	getParent().requestDisallowInterceptTouchEvent(true);
	        	return true;
        	}
        	return false;
        }
	}
}
