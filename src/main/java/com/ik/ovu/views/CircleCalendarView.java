/*
 * Draws a list of calendar days as small filled circles spaced evenly around a large ring, with a
 * stroked marker circle on the selected day and labels in the middle. A horizontal drag slides the
 * marker along the ring, and once it passes the next or previous slot (or the finger lifts) the
 * selection moves one step and the swipe listener is told. The fields selectedDayItemIndex,
 * selectedDayItem, the degree fields and isCurrentPositionFixed are shared between drawing,
 * gesture handling and the public setters. With withAnimation on, a JazzyViewPager laid over the
 * ring shows the day number and its touch events are fed to the same gesture detector. The shared
 * layout math in getCircleCoordinatesByPosition keeps drawn items, the dragged marker and the
 * snapped marker on one ring.
 */
package com.ik.ovu.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ik.ovu.PeriodTracker;
import com.ik.ovu.R;
import com.ik.ovu.dialogs.ProgressDialog;
import com.ik.ovu.objects.Days;
import com.ik.ovu.objects.Days.DayType;
import com.ik.ovu.settings.SettingsDataHelper;
import com.ik.ovu.utils.L;
import com.ik.ovu.utils.LocaleController;
import com.ik.ovu.views.JazzyViewPager.TransitionEffect;

import java.util.ArrayList;
import java.util.List;

public class CircleCalendarView extends FrameLayout {
	
	final private float XHDPI_HEIGHT = (float)1280;
	final private float XHDPI_WIDTH = (float)384;
	
	final private float XHDPI_ITEM_RADIUS = (float)10;
	final private float XHDPI_MARKER_PADDING = (float)9;
	
	final private float CIRCLE_ITEM_RADIUS_DEFAULT = (float) 10;
	final private float CIRCLE_SELECTED_RADIUS_DEFAULT = (float) 20;
	final private float CIRCLE_DOT_RADIUS_DEFAULT = (float) 4;
	final private float CIRCLE_ITEM_BORDER_WIDTH_DEFAULT = (float) 4;
	final private int CIRCLE_ITEM_COLOR_DEFAULT = Color.WHITE;
	/**
	 * Set after each completed step and on new data, cleared by onDown; while set, onScroll does
	 * nothing, so one drag moves the selection at most one item.
	 */
	boolean isCurrentPositionFixed;
	
	Paint mainSelectedDayPaint = new Paint();
	private float circleItemRadius = CIRCLE_ITEM_RADIUS_DEFAULT;
	private float circleDotRadius = CIRCLE_DOT_RADIUS_DEFAULT;
	private float circleItemBorderWidth = CIRCLE_ITEM_BORDER_WIDTH_DEFAULT;
	private float circleSelectedRadius = CIRCLE_SELECTED_RADIUS_DEFAULT;
	private int circleItemColor = CIRCLE_ITEM_COLOR_DEFAULT;

	private List<CalendarItem> calendarItems = new ArrayList<CalendarItem>();
	
	private JazzyViewPager jazzyViewPager;
	
	private int selectedDayItemIndex = 0;
	/**
	 * Pixel centre of the selection marker; during a drag it follows the finger along the ring
	 * rather than sitting on an item slot.
	 */
	private Point selectedDayItem;
	private boolean withAnimation = false;
	/**
	 * Angles in radians of the marker during a drag, with 0 meaning no drag in progress; the
	 * prev/next fields hold the neighbouring slot's angle where the step commits.
	 */
	private double prevDegreeToLeft, currentDegreeToLeft, nextDegreeToRight, currentDegreeToRight;
	private GestureDetector gestureDetector;
	private GestureListener gestureListener;
	
	private ProgressDialog progressDialog;
	
	public List<CalendarItem> getCalendarData() {
		return calendarItems;
	}
	
	/**
	 * Only a different list reference is taken up; passing the same list again after changing it
	 * in place neither redraws nor updates the pager.
	 */
	public void setCalendarData(List<CalendarItem> pCalendarItems) {
		L.log("calendarItems != pCalendarItems", calendarItems != pCalendarItems);
		if (calendarItems != pCalendarItems) {
			// Blocks scrolling until the next finger-down, and paging is disabled so the pager
			// does not move by itself.
			isCurrentPositionFixed = true;
			if (jazzyViewPager != null) {
				jazzyViewPager.setPagingEnabled(false);
			}
			calendarItems = pCalendarItems;
			// A shorter list keeps the selection within it, on its last item.
			if (selectedDayItemIndex >= calendarItems.size())
				selectedDayItemIndex = Math.max(calendarItems.size() - 1, 0);
			// The marker moves to its item's slot in the new list's spacing.
			if (!calendarItems.isEmpty())
				selectedDayItem = getCircleCoordinatesByPosition(calendarItems.get(selectedDayItemIndex));
			
			// The pager is built once, on the first data set while animation is on; later sets
			// only refresh its adapter.
			if (withAnimation) {
				if (jazzyViewPager == null) {
			    	jazzyViewPager = new JazzyViewPager(getContext());
					
					FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewPager.LayoutParams.MATCH_PARENT, ViewPager.LayoutParams.MATCH_PARENT);
					jazzyViewPager.setPadding(100, 0, 100, 0);
					jazzyViewPager.setLayoutParams(layoutParams);
					addView(jazzyViewPager);

					jazzyViewPager.setOnTouchListener(new View.OnTouchListener() {
						
						@Override
						public boolean onTouch(View pView, MotionEvent pEvent) {
							// The step is committed on release before the detector sees the event,
							// matching what onTouchEvent does without animation.
							if (pEvent.getAction() == MotionEvent.ACTION_UP) {
								gestureListener.onUp(pEvent);
							}
							// An IndexOutOfBoundsException from the gesture handling is printed
							// and the event reported as not consumed.
							try {
								return gestureDetector.onTouchEvent(pEvent);
							} catch (IndexOutOfBoundsException e) {
								e.printStackTrace();
								return false;
							}
						}
					});
					
					jazzyViewPager.setTransitionEffect(TransitionEffect.ZoomIn);
					jazzyViewPager.setAdapter(new CalendarPagerAdapter());
					jazzyViewPager.setCurrentItem(selectedDayItemIndex);
					jazzyViewPager.setFadeEnabled(true);
				} else {
					jazzyViewPager.getAdapter().notifyDataSetChanged();
					invalidate();
				}
			} else {
			    invalidate();
			}
		}
	}

	private OnSwipeListener onSwipeListener;

	public void setOnSwipeListener(OnSwipeListener onSwipeListener) {
		this.onSwipeListener = onSwipeListener;
	}
	
	/**
	 * One ring slot: its fill colour, whether a centre dot is drawn, and the day it stands for;
	 * getDayNow returns that day's dateNow.
	 */
	public static class CalendarItem {
		int fillColor;
		boolean withDot;
		Days day;
		
		public CalendarItem(int pFillColor, boolean pWithDot, Days pDay) {
			super();
			this.fillColor = pFillColor;
			this.withDot = pWithDot;
			this.day = pDay;
		}
		
		public long getDayNow() {
			return day.dateNow;
		}
	}
	
	/**
	 * onCalendarItemSelected fires after each completed step with the new item and index;
	 * onSlideOverItems fires when a drag tries to go past the last item (true) or before the first
	 * (false).
	 */
	public interface OnSwipeListener { 
		void onCalendarItemSelected(CalendarItem pCalendarItem, int pNumPage);
		void onSlideOverItems(boolean isSlideRight, int currentPos);
	}

	private Paint mainCirclePaint = new Paint();
	private Paint calendarCirclePaint = new Paint();
	private Paint dayPaint = new Paint();
	private Paint periodPaint = new Paint();;
	private Paint midText = new Paint();

	/**
	 * Out-of-range positions are ignored; for a valid one the marker is snapped to its slot even
	 * when the index is unchanged, which also cancels a marker left between slots.
	 */
	public void setSelectedDayItem(int position) {
		
		if (calendarItems == null || position < 0 || position >= calendarItems.size())
			return;
		
		if (selectedDayItemIndex != position) {
			selectedDayItemIndex = position;
			selectedDayItem = getCircleCoordinatesByPosition(calendarItems.get(selectedDayItemIndex));
			invalidate();
			
			if (withAnimation && jazzyViewPager != null) {
				jazzyViewPager.setCurrentItem(selectedDayItemIndex);
			}
		} else {
			selectedDayItem = getCircleCoordinatesByPosition(calendarItems.get(selectedDayItemIndex));
			if (withAnimation && jazzyViewPager != null) {
				jazzyViewPager.setCurrentItem(selectedDayItemIndex);
			}
			invalidate();
		}
	}
	
	/**
	 * One page per calendar item, so the pager's page index equals the item index used by
	 * swipeLeft and swipeRight.
	 */
	class CalendarPagerAdapter extends PagerAdapter {

		@Override
        public Object instantiateItem(ViewGroup container, int position) {
            ProTextView textView = new ProTextView(getContext());
            textView.setGravity(Gravity.CENTER);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelOffset(R.dimen.day_num_text_size));
            textView.setTextColor(Color.WHITE);
            textView.setTypeface(4);
			// Pages show one-based day numbers: position 0 reads "1".
			textView.setText("" + (position + 1));
            ((ViewPager) container).addView(textView, 0);
            jazzyViewPager.setObjectForPosition(textView, position);
            return textView;
        }

		@Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((TextView) object);
        }

		@Override
        public boolean isViewFromObject(View view, Object object) {
            // A page may be wrapped in an OutlineContainer, in which case its first child is the
            // object returned by instantiateItem.
            if(view instanceof OutlineContainer){
                return ((OutlineContainer) view).getChildAt(0) == object? true:false;
            }else {
                return view == object? true:false;
            }
        }

		@Override
	    public int getCount() {
	        return calendarItems.size();
	    }
	}
	
	/**
	 * Uses the styled attributes for dot radius, border width and colour, but derives the item and
	 * marker radii from screen height.
	 */
	public CircleCalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
        
		mainSelectedDayPaint = new Paint();
		
		circleItemRadius = 10;
		circleDotRadius = 4;
		circleItemBorderWidth = 4;
		circleSelectedRadius = 20;
		circleItemColor = Color.WHITE;
		
		withAnimation = false;
		
		mainCirclePaint = new Paint();
		calendarCirclePaint = new Paint();
		dayPaint = new Paint();
		periodPaint = new Paint();;
		midText = new Paint();
		
		dayPaint.setAntiAlias(true);
		dayPaint.setColor(Color.WHITE);
		dayPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.day_text_size));
		midText.setAntiAlias(true);
		midText.setColor(Color.WHITE);
		midText.setTextSize(getResources().getDimensionPixelSize(R.dimen.day_num_text_size));
		midText.setTypeface(Typeface.createFromAsset(PeriodTracker.getInstance().getAssets(), "fonts/OpenSans-Light.ttf"));
		periodPaint.setAntiAlias(true);
		periodPaint.setColor(Color.WHITE);
		periodPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.period_text_size));

		// The dialog window is set to no dimming with blur-behind added.
		progressDialog = new ProgressDialog(getContext());
		WindowManager.LayoutParams wmlp = progressDialog.getWindow().getAttributes();
		wmlp.dimAmount = 0.0f;
		progressDialog.getWindow().setAttributes(wmlp);
		progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		init(context);
		
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CircleCalendarView, 0, 0);
		 try {
			withAnimation = a.getBoolean(R.styleable.CircleCalendarView_withAnimation, false);
			
			circleDotRadius = a.getDimension(R.styleable.CircleCalendarView_circleDotRadius, CIRCLE_DOT_RADIUS_DEFAULT);
			circleItemBorderWidth = a.getDimension(R.styleable.CircleCalendarView_circleItemBorderWidth, CIRCLE_ITEM_BORDER_WIDTH_DEFAULT);
			float realHeight = PeriodTracker.getInstance().getDisplaySize().y - PeriodTracker.getInstance().getAdHeight();
			int dTitleHeight = getResources().getDimensionPixelOffset(R.dimen.main_datetitle_height);
			// The ring's reference size is half the usable screen height minus one and a third
			// title heights; dTitleHeight/3 uses integer division.
			float diam = (realHeight / 2 - dTitleHeight - dTitleHeight/3) ;
			circleItemColor = a.getColor(R.styleable.CircleCalendarView_circleItemColor, CIRCLE_ITEM_COLOR_DEFAULT);
			// Scale the item radius and marker padding relative to the xhdpi reference width
			float xhdpiSCalWidth = diam / XHDPI_WIDTH;
			// Example: realHeight 1180 and dTitleHeight 60 give diam 510 and scale 1.328, so item
			// radius round(13.28)=13 and marker radius round(13+11.95)=25.
			circleItemRadius = Math.round(XHDPI_ITEM_RADIUS * xhdpiSCalWidth);
			circleSelectedRadius = Math.round(circleItemRadius + XHDPI_MARKER_PADDING * xhdpiSCalWidth);
			// The density test always decides withAnimation, whatever the attribute held. Animation
			// is on only above DENSITY_HIGH (240 dpi).
			if (getResources().getDisplayMetrics().densityDpi > DisplayMetrics.DENSITY_HIGH) {
				withAnimation = true;
			}else{
				withAnimation = false;
			}
		} finally {
			a.recycle();
		}
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Slot coordinates depend on width and height, so the marker is re-placed whenever the
		// size changes.
		if (!calendarItems.isEmpty())
			selectedDayItem = getCircleCoordinatesByPosition(calendarItems.get(selectedDayItemIndex));
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// At zero size every slot would collapse onto the same point, so nothing of the calendar
		// is drawn until layout gives a size.
		if (getWidth() != 0 && getHeight() != 0) {
			drawCircles(canvas);
			drawCenterText(canvas);
			super.onDraw(canvas);
		} else {
			super.onDraw(canvas);
		}
	}
	
	/**
	 * Code-built instances keep the fixed default radii and never use the pager, because
	 * withAnimation stays false.
	 */
	public CircleCalendarView(Context context) {
		super(context);
		
		mainSelectedDayPaint = new Paint();
		
		circleItemRadius = CIRCLE_ITEM_RADIUS_DEFAULT;
		circleDotRadius = CIRCLE_DOT_RADIUS_DEFAULT;
		circleItemBorderWidth = CIRCLE_ITEM_BORDER_WIDTH_DEFAULT;
		circleSelectedRadius = CIRCLE_SELECTED_RADIUS_DEFAULT;
		circleItemColor = CIRCLE_ITEM_COLOR_DEFAULT;
		
		withAnimation = false;
		
		mainCirclePaint = new Paint();
		calendarCirclePaint = new Paint();
		dayPaint = new Paint();
		periodPaint = new Paint();;
		midText = new Paint();
		dayPaint.setAntiAlias(true);
		dayPaint.setColor(Color.WHITE);
		dayPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.day_text_size));
		midText.setAntiAlias(true);
		midText.setColor(Color.WHITE);
		midText.setTextSize(getResources().getDimensionPixelSize(R.dimen.day_num_text_size));
		midText.setTypeface(Typeface.createFromAsset(PeriodTracker.getInstance().getAssets(), "fonts/OpenSans-Light.ttf"));
		periodPaint.setAntiAlias(true);
		periodPaint.setColor(Color.WHITE);
		periodPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.period_text_size));

		progressDialog = new ProgressDialog(getContext());
		WindowManager.LayoutParams wmlp = progressDialog.getWindow().getAttributes();
		wmlp.dimAmount = 0.0f;
		progressDialog.getWindow().setAttributes(wmlp);
		progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		
		init(context);
	}

	private void drawCircles(Canvas canvas) {
		if (calendarItems.size() == 0)
			return;
		for (int i = 0; i < calendarItems.size(); i++) {
			CalendarItem calendarItem = calendarItems.get(i);
			Point point = getCircleCoordinatesByPosition(calendarItem);
			drawCircleItem(canvas, point.x, point.y, circleItemRadius, calendarItem);
		}
		// The marker is drawn last so it lies over the item circles.
		selectedDayItem  = drawSelectedDay(canvas,calendarItems.get(selectedDayItemIndex));
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// With animation the pager's touch listener drives the gesture detector, so this view only
		// handles touches itself when there is no pager.
		if (!withAnimation) {
			if (ev.getAction() == MotionEvent.ACTION_UP) {
				gestureListener.onUp(ev);
			}
			return gestureDetector.onTouchEvent(ev);
		}
		return super.onTouchEvent(ev);
	}
		
	private void init(Context context) {
		gestureListener = new GestureListener();
		gestureDetector = new GestureDetector(context, gestureListener);
	}
	
	/**
	 * diffX and diffY keep the finger's last offset from the down point, so onUp can tell which
	 * way the drag was going.
	 */
	private final class GestureListener extends SimpleOnGestureListener {
		float diffX;
		float diffY;
		
		@Override
		public boolean onDown(MotionEvent motionEvent) {
			isCurrentPositionFixed = false;
			if (withAnimation) {
				// Paging is switched back on here after swipeLeft, swipeRight or new data disabled
				// it.
				jazzyViewPager.setPagingEnabled(true);
			}
			// Returning true from the down event is what lets the detector go on to report
			// scrolls.
			return true;
		}
		
		 @Override
         public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                         float distanceY) {
			 
			 if (isCurrentPositionFixed)
				 return false;
			 
			diffX = e2.getX() - e1.getX();
			diffY = e2.getY() - e1.getY();
			
			int width = CircleCalendarView.this.getWidth();
			int height = CircleCalendarView.this.getHeight() / 2;
			// Same ring radius as getCircleCoordinatesByPosition, so the dragged marker stays on
			// the ring of items.
			int radius = (int) (height - circleItemRadius * 2.5f);
			
			// Only mostly horizontal drags move the marker; a vertical drag leaves it in place.
			if (Math.abs(diffX) > Math.abs(diffY)) {
                // A leftward finger movement (negative diffX) advances to the next item, clockwise
                // on screen.
                if (diffX < 0) {
                	
            		// Zero marks the start of a drag; real angles are never zero here because they
            		// start at 1.5π.
            		if (currentDegreeToRight == 0) {
            			
            			if (selectedDayItemIndex == calendarItems.size() - 1) {
            				if (onSwipeListener != null) {
            					onSwipeListener.onSlideOverItems(true, selectedDayItemIndex);
            				}
            				return false;
            			}
            			
            			// Example with 28 items at index 3: start angle 1.5π + 2π·3/28 ≈ 5.386 and
            			// next slot ≈ 5.610. indexOf finds the first identical instance, so this
            			// is the index itself unless one item object is listed twice.
            			currentDegreeToRight  = (Math.PI * 1.5f + (Math.PI * 2 * calendarItems.indexOf(calendarItems.get(selectedDayItemIndex)) / calendarItems.size()));
            			nextDegreeToRight  = (Math.PI * 1.5f + (Math.PI * 2 * calendarItems.indexOf(calendarItems.get(selectedDayItemIndex + 1)) / calendarItems.size()));
            		}
            		// diffX is the total offset since the down event, so each scroll event adds
            		// more; a 224-pixel drag adds 0.112 rad per event and crosses the 0.224 rad
            		// gap on the second.
            		currentDegreeToRight+= Math.abs(diffX) / 2000;
            		long y = Math.round(radius * Math.sin(currentDegreeToRight));
                	long x = Math.round(radius * Math.cos(currentDegreeToRight));

                	x = width / 2 + x;
                	y = height + y;
                	
                	// Passing the next slot commits the step and snaps the marker; otherwise the
                	// marker is moved to the dragged angle.
                	if (currentDegreeToRight > nextDegreeToRight) {
                		currentDegreeToRight = 0;
                		swipeRight(diffX);
                		isCurrentPositionFixed = true;
                	} else {
                		selectedDayItem.x = (int)x;
                		selectedDayItem.y = (int)y;
                		invalidate();
                	}
                } else {
                	
            		// Mirror of the branch above: a rightward drag lowers the angle towards the
            		// previous slot.
            		if (currentDegreeToLeft == 0) {
            			
            			if (selectedDayItemIndex == 0) {
            				if (onSwipeListener != null) {
            					onSwipeListener.onSlideOverItems(false, selectedDayItemIndex);
            				}
            				return false;
            			}
                		
                		currentDegreeToLeft  = (Math.PI * 1.5f + (Math.PI * 2 * calendarItems.indexOf(calendarItems.get(selectedDayItemIndex)) / calendarItems.size()));
                		prevDegreeToLeft  = (Math.PI * 1.5f + (Math.PI * 2 * calendarItems.indexOf(calendarItems.get(selectedDayItemIndex - 1)) / calendarItems.size()));
            		}
            		
            		// The angle decreases, so the step commits once it drops below the previous
            		// slot's angle.
            		currentDegreeToLeft-= Math.abs(diffX) / 2000;
            		long y = Math.round(radius * Math.sin(currentDegreeToLeft));
                	long x = Math.round(radius * Math.cos(currentDegreeToLeft));

                	x = width / 2 + x;
                	y = height + y;
                	
                	if (currentDegreeToLeft < prevDegreeToLeft) {
                   		currentDegreeToLeft = 0;
                   		swipeLeft(diffX);
                   		isCurrentPositionFixed = true;
                   	} else {
                   		selectedDayItem.x = (int)x;
                   		selectedDayItem.y = (int)y;
                   		invalidate();
                   	}
                }
			}
			// The default listener returns false, so scrolls are not reported as consumed.
			return super.onScroll(e1, e2, distanceX, distanceY);
         }
		 
		 /**
		  * Commits a step that was started but not finished: if a drag moved the marker off its
		  * slot, lifting the finger advances one item in the direction of the last horizontal drag
		  * instead of returning.
		  */
		 public void onUp(MotionEvent pEvent) {
			if (!isCurrentPositionFixed && (currentDegreeToRight != 0 || currentDegreeToLeft != 0)) {
				if (Math.abs(diffX) > Math.abs(diffY)) {
	                if (diffX < 0) {
	                	currentDegreeToRight = 0;
	            		swipeRight(diffX);
	            		isCurrentPositionFixed = true;
	                } else {
	                	currentDegreeToLeft = 0;
                   		swipeLeft(diffX);
                   		isCurrentPositionFixed = true;
	                }
				}
			}
		}
	};
	
	/**
	 * Slot positions run clockwise from the top of a ring centred at (width/2, height/2). Example:
	 * with 4 items, index 1 is at angle 2π·1/4 + 1.5π = 2π, which is the rightmost point.
	 */
	private Point getCircleCoordinatesByPosition(CalendarItem calendarItem) {
		int width = getWidth();
		int height = getHeight() / 2;
		int radius = (int) (height - circleItemRadius * 2.5f);
		// Items are placed evenly around the circle, starting from the top
		double angle = (2 * Math.PI * calendarItems.indexOf(calendarItem) / calendarItems.size()) + (Math.PI * 1.5f);
    	// Screen y grows downward, so the start angle 1.5π gives sin = -1 and puts index 0 at the
    	// top.
    	long y = Math.round(radius * Math.sin(angle));
    	long x = Math.round(radius * Math.cos(angle));

    	x = width / 2 + x;
    	y = height + y;
    	return new Point((int)x, (int)y);
	}
	
	/**
	 * Each item is an outer circle in the border colour, a fill circle inside it, and optionally a
	 * small dot in the day's dot colour; mainCirclePaint is reused and recoloured on each call.
	 */
	private void drawCircleItem(Canvas canvas, float pX, float pY, float pRadius, CalendarItem pCalendarItem) {
	
		mainCirclePaint.setAntiAlias(true);
		mainCirclePaint.setColor(circleItemColor);
		canvas.drawCircle(pX, pY, circleItemBorderWidth + pRadius, mainCirclePaint);
		
		calendarCirclePaint.setColor(pCalendarItem.fillColor);
		calendarCirclePaint.setAntiAlias(true);
		canvas.drawCircle(pX, pY, pRadius, calendarCirclePaint);
		
		if (pCalendarItem.withDot) {
			mainCirclePaint.setColor(pCalendarItem.day.getDotColor(getContext()));
			canvas.drawCircle(pX, pY, circleDotRadius, mainCirclePaint);
		}
	}
	
	private Point drawSelectedDay(Canvas canvas, CalendarItem pCalendarItem) {
		// A marker with an x or y of exactly zero is treated as not yet placed and snapped to the
		// item's slot.
		if (selectedDayItem == null || selectedDayItem.x == 0 || selectedDayItem.y == 0) {
			selectedDayItem = getCircleCoordinatesByPosition(pCalendarItem);
		}
		mainSelectedDayPaint.setAntiAlias(true);

		// Stroke style leaves the marker hollow so the selected item shows through it.
		mainSelectedDayPaint.setStyle(Style.STROKE);
		mainSelectedDayPaint.setStrokeWidth(circleItemBorderWidth);
		mainSelectedDayPaint.setColor(circleItemColor);
		
		canvas.drawCircle(selectedDayItem.x, selectedDayItem.y, circleSelectedRadius, mainSelectedDayPaint);
		return selectedDayItem;
	}
	
	/**
	 * Draws the day label near the top, a type or period/future label near the bottom, and the day
	 * number in the centre.
	 */
	private void drawCenterText(Canvas pCanvas) {
	 
		String day = getContext().getString(R.string.day);
		String type = "";
		
		// The type label is shown for every day when forecasts are on, and otherwise only for
		// PERIOD days; with an empty list it stays empty.
		if (calendarItems.size() > 0 && SettingsDataHelper.isForecastEnabled()) {
			type = calendarItems.get(selectedDayItemIndex).day.getType();
		} else if (calendarItems.size() > 0 && calendarItems.get(selectedDayItemIndex).day.dayType == DayType.PERIOD) {
			type = calendarItems.get(selectedDayItemIndex).day.getType();
		}
		
		String num = "" + (selectedDayItemIndex + 1);
		
		int x = getWidth();
        int y = getHeight();
		
        // Text sizes are set again on every draw because the locale-12 branch below changes
        // periodPaint's size.
        midText.setTextSize(getResources().getDimensionPixelSize(R.dimen.day_num_text_size));
        
		int[] dayInfo = calculateTextSize(day, dayPaint);
        int[] typeInfo = calculateTextSize(type, periodPaint);
        int[] numInfo = calculateTextSize(num, midText);
        
        // Subtracting the bounds' centre x from x/2 centres the text horizontally.
        pCanvas.drawText(day, (float) x / 2 - dayInfo[2], (float) y / 3.5f + dayInfo[3], dayPaint);
        
        periodPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.period_text_size));
         
        
		// The size check comes first so the day lookups in the branches below only run on a
		// non-empty list.
		boolean isForecastLanguage = (calendarItems.size()> 0?true:false) & (LocaleController.getLocalization() == 1 ||
				LocaleController.getLocalization() == 3 || LocaleController.getLocalization() == 4 ||
				LocaleController.getLocalization() == 5 || LocaleController.getLocalization() == 6
				|| LocaleController.getLocalization() == 10
				|| LocaleController.getLocalization() == 11
				|| LocaleController.getLocalization() == 13
				|| LocaleController.getLocalization() == 14
				|| LocaleController.getLocalization() == 15
				|| LocaleController.getLocalization() == 16
				|| LocaleController.getLocalization() == 17
				|| LocaleController.getLocalization() == 18
				|| LocaleController.getLocalization() == 21
				|| LocaleController.getLocalization() == 25);
		
        // For BASE_PERIOD days in the listed localizations, with forecasts on, the type is
        // replaced by two lines: the period text and, above it, the future text.
        if (isForecastLanguage && calendarItems.get(selectedDayItemIndex).day.dayType==DayType.BASE_PERIOD && SettingsDataHelper.isForecastEnabled()) {
        	String future = getResources().getString(R.string.future);
        	int[] futureInfo = calculateTextSize(future, periodPaint);
        	
        	typeInfo = calculateTextSize(getContext().getString(R.string.period), periodPaint);
            pCanvas.drawText(getContext().getString(R.string.period), (float) x / 2 - typeInfo[2], (float) y - ((float) y / 7.5f) + typeInfo[3], periodPaint);
            pCanvas.drawText(future, (float) x / 2 - futureInfo[2], (float) y - ((float) y / 4) + futureInfo[3], periodPaint);
            
        }else
        	if ((calendarItems.size()> 0?true:false) & (LocaleController.getLocalization() == 12) && calendarItems.get(selectedDayItemIndex).day.dayType==DayType.BASE_PERIOD) {
        	periodPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.day_text_size));
        	
        	String future = getResources().getString(R.string.future);
        	int[] futureInfo = calculateTextSize(future, periodPaint);
        	
        	typeInfo = calculateTextSize(getContext().getString(R.string.period), periodPaint);
            pCanvas.drawText(getContext().getString(R.string.period), (float) x / 2 - typeInfo[2], (float) y - ((float) y / 4.8f) + typeInfo[3], periodPaint);
            pCanvas.drawText(future, (float) x / 2 - futureInfo[2], (float) y - ((float) y / 3.6f) + futureInfo[3], periodPaint);
            
		}
        else if ((calendarItems.size()> 0?true:false) & (LocaleController.getLocalization() == 12) && (calendarItems.get(selectedDayItemIndex).day.dayType==DayType.PERIOD)) {
        	pCanvas.drawText(type, (float) x / 2 - typeInfo[2], (float) y - ((float) y / 4) + typeInfo[3], periodPaint);
		}
        else pCanvas.drawText(type, (float) x / 2 - typeInfo[2], (float) y - ((float) y / 5) + typeInfo[3], periodPaint);
   
        // With animation the pager already shows the number, so it is only drawn on the canvas
        // without one.
        if (!withAnimation)
        	pCanvas.drawText(num, (float) x / 2 - numInfo[2], (float) y / 2f - numInfo[3], midText);
        
	}
	
	/**
	 * Returns four values: advance width, bounds height, bounds centre x and bounds centre y.
	 */
	private int[] calculateTextSize(String pText, Paint pPainter) {
		int[] textSize = new int[4];
		Rect bounds = new Rect();
		pPainter.getTextBounds(pText, 0, pText.length(), bounds);

		textSize[0] = (int) pPainter.measureText(pText);
		textSize[1] = bounds.height();
		textSize[2] = bounds.centerX();
		textSize[3] = bounds.centerY();
		return textSize;
	}

	/**
	 * Moves the selection one item back, snaps the marker to that slot and tells the listener; at
	 * index 0 it does nothing.
	 */
	private void swipeLeft(float velocityX) {
		if(selectedDayItemIndex == 0){ 
			return;
		} else {
			selectedDayItemIndex = selectedDayItemIndex == 0 ? -1 : --selectedDayItemIndex;
		}

        Point point = getCircleCoordinatesByPosition(calendarItems.get(selectedDayItemIndex));
		selectedDayItem.x = point.x;
		selectedDayItem.y = point.y;
		invalidate();
		if (withAnimation) {
			// The page change is posted so it runs after the current touch event, and paging stays
			// off until the next onDown re-enables it.
			jazzyViewPager.post(new Runnable() {
				
				@Override
				public void run() {
					jazzyViewPager.setCurrentItem(selectedDayItemIndex);
				}
			});
			jazzyViewPager.setPagingEnabled(false);
		}
		if (onSwipeListener != null) {
			onSwipeListener.onCalendarItemSelected(calendarItems.get(selectedDayItemIndex), selectedDayItemIndex);
		}
	}
	
	/**
	 * Moves the selection one item forward, snaps the marker and tells the listener; on the last
	 * item it does nothing.
	 */
	private void swipeRight(float velocityX) {
		
		if(selectedDayItemIndex == calendarItems.size() -1){ 
			return;
		} else {
			selectedDayItemIndex = selectedDayItemIndex == calendarItems.size() ? selectedDayItemIndex : ++selectedDayItemIndex;
		}
        Point point = getCircleCoordinatesByPosition(calendarItems.get(selectedDayItemIndex));
		selectedDayItem.x = point.x;
		selectedDayItem.y = point.y;
		invalidate();
		if (withAnimation) {
			// Posted like in swipeLeft, so the pager follows the new index after the touch event,
			// with paging off until the next finger-down.
			jazzyViewPager.post(new Runnable() {
				
				@Override
				public void run() {
					jazzyViewPager.setCurrentItem(selectedDayItemIndex);
				}
			});
			jazzyViewPager.setPagingEnabled(false);
		}
		if (onSwipeListener != null) {
			onSwipeListener.onCalendarItemSelected(calendarItems.get(selectedDayItemIndex), selectedDayItemIndex);
		}
	}
}
