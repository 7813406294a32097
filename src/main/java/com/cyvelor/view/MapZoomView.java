package com.cyvelor.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

import com.cyvelor.R;
import com.cyvelor.app.GlobalParam;
import com.cyvelor.app.MapQuickActionAudioPlayActivity;
import com.cyvelor.app.MapQuickActionIntroductionActivity;
import com.cyvelor.tour.TourDataManager;
import com.cyvelor.tour.TourUtils;
import com.cyvelor.tour.type.TourDataMap;
import com.cyvelor.tour.type.TourDataMap.POI;
import com.cyvelor.tour.type.TourDataMap.RawMapFileInfo;
import com.cyvelor.utils.Lists;
import com.cyvelor.utils.Maps;
import com.cyvelor.utils.NotificationUtils;
import com.cyvelor.widget.QuickActionItem;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * show tour map.
 * can move by drag.
 * can zoom by two fingers.
 *
 */
public class MapZoomView extends View implements Observer {
	private static final String TAG = "MapZoomView";
	
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    
    // base POI icon width in pixel.
    private static int BASE_POI_ICON_WIDTH = 37;
    // base POI icon height in pixel.
    private static int BASE_POI_ICON_HEIGHT = 70;
    
    // POI icon width in pixel, used for drawing and tap detection.
    private static int POI_ICON_WIDTH = 37;
    // POI icon height in pixel, used for drawing and tap detection.
    private static int POI_ICON_HEIGHT = 70;
    
    // menu action
    private static int ACTION_AUDIO = 101;
    private static int ACTION_INTRODUCTION = 102;
    private static int ACTION_WEB = 103;
    
    // bitmap cache size
    private static int mBitmapCacheSize = 5;

    private SharedPreferences mSharedPreferences;
    
    // quick action, audio icon
    private QuickActionItem mAudioUrlAction;
    // quick action, description icon
    private QuickActionItem mDescrUrlAction;
    // quick action, web icon
    private QuickActionItem mWebUrlAction;
    
    private DynamicZoomControl mDragControl;
    
    private ZoomState mState;

    private Handler mMapActivityHandler;
    
    private Map<String, Bitmap> mPathBitmapMap;
    
    // current bitmaps that shown
    private List<String> mCurrentShowPathList;
    // temp bitmap file list
    private List<String> mTempList;
    // whether show specified type POI, true is show, else not show
    private List<Boolean> mPoiTypeStatus;
    
    // set when the zoom state changed, the map position is re-read from it on next draw
    private boolean mUpdateAfterDrag = false;
    
    // max fling velocity
    private final int mScaledMaximumFlingVelocity;
	// velocity tracker, for fling
	private VelocityTracker mVelocityTracker;
    
    // tour map data
    private TourDataMap      mMapData;
    
    private int mCurrentZoomLevel;
    private int mMapMaxWidth;
    private int mMapMaxHeight;
    
	// left up corner current x on map
	private int mLeftXOnMap;
	// left up corner current y on map
	private int mTopYOnMap;

	// mouse previous x position of touch down
	private int mTouchDownX;
	// mouse previous y position of touch down
	private int mTouchDownY;
	
	// mouse previous x position
	private int mMoveX;
	// mouse previous y position
	private int mMoveY;
	
	// indicate if the map is drawn for the first time
	private Boolean mFirstLoad;
	
	/** current zoom mode */
	private int mMode = NONE;
	
	/** x,y on map of the mid point when zoom starts */
	private int mMidMapX, mMidMapY;
	
	/** mid point x,y when zoom */
	private PointF mMidPoint = new PointF();
	/** initial distance when user use double fingers to zoom */
	private float mStartDist = 1f; 
	/** zoom times, 1.0 is original size */
	private float mScale = 1f;
	
	// control if setMatrix
	private boolean mSetMatrix = false;
	
	// the real scale that used to draw bitmap
	private float mScaleFactor = 1;
	
	// canvas matrix saved when zoom starts
	Matrix mSavedMatrix = new Matrix();
	// scaled matrix, applied to canvas while zooming
	Matrix mScaledMatrix = new Matrix();
	
	private int mTotalMoveXInOneTouch;
	private int mTotalMoveYInOneTouch;
	
	private AspectQuotient mAspectQuotient = new AspectQuotient();
	
	private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Rect mRectSrc = new Rect();
	private final Rect mRectDst = new Rect();

    public MapZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        
        mAudioUrlAction = new QuickActionItem(ACTION_AUDIO);
		mAudioUrlAction.setTitle(getResources().getString(R.string.audio));
		mAudioUrlAction.setIcon(getResources().getDrawable(R.drawable.yellow_star));
		mDescrUrlAction = new QuickActionItem(ACTION_INTRODUCTION);
		mDescrUrlAction.setTitle(getResources().getString(R.string.introduction));
		mDescrUrlAction.setIcon(getResources().getDrawable(R.drawable.icon_introduction));
		mWebUrlAction = new QuickActionItem(ACTION_WEB);
		mWebUrlAction.setTitle(getResources().getString(R.string.web));
		mWebUrlAction.setIcon(getResources().getDrawable(R.drawable.yellow_star));
		
		mPathBitmapMap = Maps.newHashMap();
		mCurrentShowPathList = Lists.newArrayList();
		mTempList = Lists.newArrayList();
		mPoiTypeStatus = Lists.newArrayList();
		loadPOITypeStatus();
        mScaledMaximumFlingVelocity = ViewConfiguration.get(context).getScaledMaximumFlingVelocity();
        mScaledMatrix.setTranslate(1f, 1f);
        mDragControl = new DynamicZoomControl();
        mDragControl.setAspectQuotient(mAspectQuotient);
        mState = mDragControl.getZoomState();
        mState.addObserver(this);
        
        // The size of this one icon sets the draw and tap box for every POI, whatever drawable
        // each POI uses.
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.poi_attract);
        if (bmp != null) {
        	BASE_POI_ICON_WIDTH = bmp.getWidth();
            BASE_POI_ICON_HEIGHT = bmp.getHeight();
            POI_ICON_WIDTH = bmp.getWidth();
            POI_ICON_HEIGHT = bmp.getHeight();
            bmp.recycle();
        }

		mFirstLoad = true;
    }
    
    public void setTourMapNode(TourDataMap mapNode) {
    	mMapData = mapNode;
		mCurrentZoomLevel = 0;
		zoom();
    }
    
    public void setHandler(Handler handler) {
    	mMapActivityHandler = handler;
    }
    
	public int getMaxZoomLevel() {
		return mMapData.mMaxZoomLevel;
	}
    
	public int getZoomLevel() {
		return mCurrentZoomLevel;
	}
    
	public void zoomUp() {
		if (mCurrentZoomLevel != mMapData.mMaxZoomLevel) {
			// Ratio of the next level's size to this one. The screen center is scaled into
			// next-level coordinates, e.g. left 100, screen 800 wide, ratio 2 gives cX = (100 +
			// 400) * 2 = 1000.
			float xz = (float) mMapData.mMapSize.get(mCurrentZoomLevel + 1).mWidth / mMapData.mMapSize.get(mCurrentZoomLevel).mWidth;
			float yz = (float) mMapData.mMapSize.get(mCurrentZoomLevel + 1).mHeight / mMapData.mMapSize.get(mCurrentZoomLevel).mHeight;
			// compute the center point will be zoom up
			int cX = (int)((mLeftXOnMap + GlobalParam.SCREEN_WIDTH / 2) * xz);
			int cY = (int)((mTopYOnMap + GlobalParam.SCREEN_HEIGHT / 2) * yz);
			zoomUp(cX, cY);
		}
	}
    
	/**
	 * zoom up.
	 * @param centerX center X of zoom in level + 1
	 * @param centerY center Y of zoom in level + 1
	 */
	private void zoomUp(int centerX, int centerY) {
		if (mCurrentZoomLevel != mMapData.mMaxZoomLevel) {
			++mCurrentZoomLevel;
			// change X/Y to centerX/centerY
			mLeftXOnMap = centerX - getWidth() / 2;
			mTopYOnMap = centerY - getHeight() / 2;
			zoom();
		}
	}
	
	
	public void zoomDown() {
		if (mCurrentZoomLevel != 0) {
			float xz = (float) mMapData.mMapSize.get(mCurrentZoomLevel).mWidth / mMapData.mMapSize.get(mCurrentZoomLevel - 1).mWidth;
			float yz = (float) mMapData.mMapSize.get(mCurrentZoomLevel).mHeight / mMapData.mMapSize.get(mCurrentZoomLevel - 1).mHeight;
			// compute the center point will be zoom down
			int cX = (int)((mLeftXOnMap + GlobalParam.SCREEN_WIDTH / 2) / xz);
			int cY = (int)((mTopYOnMap + GlobalParam.SCREEN_HEIGHT / 2) / yz);
			zoomDown(cX, cY);
		}
	}
    
	private void zoomDown(int centerX, int centerY) {
		if (mCurrentZoomLevel != 0) {
			--mCurrentZoomLevel;
			// change X/Y to centerX/centerY
			mLeftXOnMap = centerX - getWidth() / 2;
			mTopYOnMap = centerY - getHeight() / 2;
			zoom();
		}
	}
    
	private void zoom() {
		// A running fling would move the pan on old-level numbers, so it is stopped before the
		// level changes.
		mDragControl.stopFling();
		mMapMaxWidth = mMapData.mMapSize.get(mCurrentZoomLevel).mWidth;
		mMapMaxHeight = mMapData.mMapSize.get(mCurrentZoomLevel).mHeight;
		// check if out of bound
		if (mLeftXOnMap<0) {
			mLeftXOnMap = 0;
		} else if (mLeftXOnMap+getWidth() > mMapMaxWidth) {
			mLeftXOnMap = mMapMaxWidth-getWidth();
    	}
		if (mTopYOnMap<0) {
			mTopYOnMap = 0;
		} else if (mTopYOnMap+getHeight() > mMapMaxHeight) {
			mTopYOnMap = mMapMaxHeight-getHeight();
    	}
		
		// re-calculate the scale
		float xScale = (float)GlobalParam.SCREEN_WIDTH / (float)mMapMaxWidth;
		float yScale = (float)GlobalParam.SCREEN_HEIGHT / (float)mMapMaxHeight;
		/*
		 * At zoom level 0, if the map is smaller than the screen in any
		 * direction, scale it by the bigger of x-scale and y-scale so that it
		 * covers the screen; otherwise scale is 1.
		 */
		if (mCurrentZoomLevel == 0) {
			// The larger ratio is used so the map covers the screen on both axes. When both ratios
			// are below 1, the map already covers it and is drawn at its own size.
			if (yScale > 1 && xScale > 1) {
				mScaleFactor = yScale > xScale ? yScale : xScale;
			} else if (yScale < 1 && xScale < 1) {
				mScaleFactor = 1;
			} else {
				mScaleFactor = yScale > xScale ? yScale : xScale;
			}
		} else {
			mScaleFactor = 1;
		}
		
		// set drag control related parameter
		mState.setPanX((mLeftXOnMap + GlobalParam.SCREEN_WIDTH / 2f) / (mMapMaxWidth * mScaleFactor));
		mState.setPanY((mTopYOnMap + GlobalParam.SCREEN_HEIGHT / 2f) / (mMapMaxHeight * mScaleFactor));
		mState.setZoom(1.0f);
		mState.setSize((int)(mMapMaxWidth * mScaleFactor), (int)(mMapMaxHeight * mScaleFactor), 
				GlobalParam.SCREEN_WIDTH, GlobalParam.SCREEN_HEIGHT);
		
		mAspectQuotient.updateAspectQuotient(getWidth(), getHeight(),
				mMapMaxWidth, mMapMaxHeight);
		mAspectQuotient.notifyObservers();
    	invalidate();
	}
	
	@Override
    protected void onDraw(Canvas canvas) {
		if (mMapData!=null) {
			// first Load, set image center at the view
			if (mFirstLoad) {
				// mMapMaxWidth and mMapMaxHeight were set by zoom() from setTourMapNode, so the
				// first frame shows the map centered.
				mLeftXOnMap = (mMapMaxWidth - getWidth()) / 2;
				mTopYOnMap = (mMapMaxHeight - getHeight()) / 2;
				mFirstLoad = false;
			}
			
			if (mUpdateAfterDrag) {
				mUpdateAfterDrag = false;
				// Converts the pan fraction of the scaled map from ZoomState back to a left-top
				// corner, e.g. 0.5 * 2000 * 1 - 800 / 2 = 600.
				mLeftXOnMap = (int)(mState.getPanX() * mMapMaxWidth * mScaleFactor - getWidth() / 2);
				mTopYOnMap = (int)(mState.getPanY() * mMapMaxHeight * mScaleFactor - getHeight() / 2);
			}
			
			float zoomScale = 1;
			if (mMode == ZOOM) {
				if (mSetMatrix) {
					// ACTION_POINTER_2_DOWN will go here, using saved matrix
					mSavedMatrix.set(canvas.getMatrix());
					mSetMatrix = false;
				} else {
					// ACTION_MOVE will go here
					canvas.setMatrix(mScaledMatrix);
				}

				if (mScale < 1) {
					zoomScale = mScale;
				}
			}
			
			List<RawMapFileInfo> currentRawMapFileList;
			Map<Integer, List<RawMapFileInfo>> mapMatrix = mMapData.mRawMapFileMatrix.get(mCurrentZoomLevel);
			int rowCount = mapMatrix.size();
			int columnCount;
			// When shrinking, the view covers more map pixels, e.g. width 800 at scale 0.5 covers
			// 1600.
			float viewWidth = getWidth() / zoomScale;
			float viewHeight = getHeight() / zoomScale;
			
			// actual Left
			float virtualLeft = 0;
			// actual Top
			float virtualTop = 0;
			
			if (zoomScale < 1) {
				// shrink, virtual move left-top point to -viewWidth, -viewHeight
				virtualLeft -= viewWidth;
				virtualTop -= viewHeight;
			}

			int currentHeight = 0 - mTopYOnMap;
			int offsetH;
			int currentWidth;
			int offsetW;
			mCurrentShowPathList.clear();
			mTempList.clear();
			for (int rowIndex=0; rowIndex<rowCount; ++rowIndex) {
				// Rows start above the view, and drawing stops once a row starts below the visible
				// height.
				if (currentHeight > viewHeight) {
					// exceed window visible area
					break;
				}
				
				currentRawMapFileList = mapMatrix.get(rowIndex);
				
				// The first tile sets the height of the whole row.
				offsetH = currentRawMapFileList.get(0).mHeight;
				if (currentHeight < virtualTop) {
					// virtual move left-top point to currentWidth
					currentHeight += currentRawMapFileList.get(0).mHeight;
					if (currentHeight < virtualTop) {
						// not fit to first raw map file
						continue;
					} else {
						// Only the part of the tile below virtualTop is drawn, so the row is moved
						// up to start there.
						offsetH = currentHeight - (int)virtualTop;
						currentHeight = (int)virtualTop;
					}
				}
				
				columnCount = currentRawMapFileList.size();
				currentWidth = 0 - mLeftXOnMap;
				for (int i=0; i<columnCount; ++i) {
					if (currentWidth > viewWidth) {
						// exceed window visible area
						break;
					}
					
					RawMapFileInfo fileInfo = currentRawMapFileList.get(i);
					int rawMapFileWidth = fileInfo.mWidth;
					int rawMapFileHeight = fileInfo.mHeight;
					
					offsetW = rawMapFileWidth;
					if (currentWidth < virtualLeft) {
						// virtual move left-top point to currentWidth
						currentWidth += rawMapFileWidth;
						if (currentWidth < virtualLeft) {
							// not fit to first raw map file
							continue;
						} else {
							// Same as rows: keep only the part right of virtualLeft.
							offsetW = currentWidth - (int)virtualLeft;
							currentWidth = (int)virtualLeft;
						}
					}
					
					// get bitmap from cache
					Bitmap bm = mPathBitmapMap.get(fileInfo.mFileName);
					if (bm == null) {
						// Tiles are decoded on first use and kept by file name until evicted
						// below.
						InputStream inputStream = TourDataManager.getInstance().getInputStream(fileInfo.mFileName);
						bm = BitmapFactory.decodeStream(inputStream);
						TourUtils.close(inputStream);
						mPathBitmapMap.put(fileInfo.mFileName, bm);
					}
					
					// draw
					// source
					mRectSrc.left = rawMapFileWidth - offsetW;
					mRectSrc.right = rawMapFileWidth;
					mRectSrc.top = rawMapFileHeight - offsetH;
					mRectSrc.bottom = rawMapFileHeight;
					if (mRectSrc.left < 0) {
						mRectSrc.left = 0;
					}
					if (mRectSrc.top < 0) {
						mRectSrc.top = 0;
					}

					// destination
					mRectDst.left = (int)(currentWidth * mScaleFactor);
					mRectDst.right = (int)((currentWidth + offsetW) * mScaleFactor);
					mRectDst.top = (int)(currentHeight * mScaleFactor);
					mRectDst.bottom = (int)((currentHeight + offsetH) * mScaleFactor);
					
					canvas.drawBitmap(bm, mRectSrc, mRectDst, mPaint);
					currentWidth += offsetW;
					mCurrentShowPathList.add(fileInfo.mFileName);
				}
				
				currentHeight += offsetH;
			}

			//clear bitmap cache
			if (mPathBitmapMap.size() > mBitmapCacheSize) {
				for (Map.Entry<String, Bitmap> mapPiece : mPathBitmapMap.entrySet()) {
					if (!mCurrentShowPathList.contains(mapPiece.getKey())) {
						mTempList.add(mapPiece.getKey());
					}
				}
				
				// Keys are collected first, because removing while iterating entrySet would throw.
				for (String path : mTempList) {
					mPathBitmapMap.get(path).recycle();
					mPathBitmapMap.remove(path);
				}
			}
			
			drawPOI(canvas);
		}		
    }

    private void drawPOI(Canvas canvas) {
		// draw POI
		List<POI> tempList = mMapData.mPOIMap.get(mCurrentZoomLevel);
		if (tempList != null) {
			float tmpX;
			float tmpY;
			int i;
			float scale = 1.0f;
			for (POI poi : tempList) {
				if (poi.mType < 0 || mPoiTypeStatus.get(poi.mType).booleanValue()) {
					i = mCurrentZoomLevel;
					tmpX = poi.mX * mScaleFactor;
					tmpY = poi.mY * mScaleFactor;
					// POI coordinates are in max-level pixels and are divided down by each level
					// ratio, e.g. two levels of ratio 2 divide by 4.
					while (i < mMapData.mMaxZoomLevel) {
						tmpX /= ((float)mMapData.mMapSize.get(i + 1).mWidth / (float)mMapData.mMapSize.get(i).mWidth);
						tmpY /= ((float)mMapData.mMapSize.get(i + 1).mHeight / (float)mMapData.mMapSize.get(i).mHeight);
						++i;
					}
					
					//scale
					POI_ICON_WIDTH = (int)(BASE_POI_ICON_WIDTH * scale);
					POI_ICON_HEIGHT = (int)(BASE_POI_ICON_HEIGHT * scale);
					
					// poi within visible zone
					if (tmpX > mLeftXOnMap - POI_ICON_WIDTH
							&& tmpX < mLeftXOnMap + getWidth() + POI_ICON_WIDTH
							&& tmpY > mTopYOnMap - POI_ICON_HEIGHT
							&& tmpY < mTopYOnMap + getHeight() + POI_ICON_HEIGHT) {
						// draw poi
						Bitmap bmp = BitmapFactory.decodeResource(getResources(), poi.mDrawable);
						// The icon's bottom center sits on the POI point.
						mRectDst.left = (int)(tmpX - mLeftXOnMap - POI_ICON_WIDTH / 2);
						mRectDst.right = (int)(mRectDst.left + bmp.getWidth() * scale);
						mRectDst.top = (int)(tmpY - mTopYOnMap - POI_ICON_HEIGHT);
						mRectDst.bottom = (int)(mRectDst.top + bmp.getHeight() * scale);
						canvas.drawBitmap(bmp, null, mRectDst, mPaint);
						
						// set display position
						poi.mDisplayX = (int)(tmpX - mLeftXOnMap);
						poi.mDisplayY = (int)(tmpY - mTopYOnMap);
					}
				}
			}
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		
		// mMapData must be set before layout.
		mMapMaxWidth = mMapData.mMapSize.get(mCurrentZoomLevel).mWidth;
		mMapMaxHeight = mMapData.mMapSize.get(mCurrentZoomLevel).mHeight;
		
		mAspectQuotient.updateAspectQuotient(getWidth(), getHeight(),
				mMapMaxWidth, mMapMaxHeight);
		mAspectQuotient.notifyObservers();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = true;
		
		int action = event.getAction();
		int x = (int)event.getX();
		int y = (int)event.getY();

		if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);
		
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// stop flinging
			mDragControl.stopFling();
			mTouchDownX = x;
			mTouchDownY = y;
			mMoveX = x;
			mMoveY = y;
			mMode = DRAG;
			mTotalMoveXInOneTouch = 0;
			mTotalMoveYInOneTouch = 0;
			
			break;
		case MotionEvent.ACTION_UP: {
			boolean foundPoi = false;
			// a tap, not a drag: check if a POI is tapped
			if (mTotalMoveXInOneTouch < 20 && mTotalMoveYInOneTouch < 20
					&& x - mTouchDownX < 20 && x - mTouchDownX > -20
					&& y - mTouchDownY < 20 && y - mTouchDownY > -20) {
				final POI poi = findTappedPOI(mTouchDownX, mTouchDownY);
				if (poi != null) {
					foundPoi = true;
					// the point's quick actions, offered as a list of their titles
					final List<QuickActionItem> actions = Lists.newArrayList();
					if (poi.mDescrUrl != null) actions.add(mDescrUrlAction);
					if (poi.mAudioUrl != null) actions.add(mAudioUrlAction);
					if (poi.mWebUrl != null) actions.add(mWebUrlAction);
					if (!actions.isEmpty()) {
						String[] titles = new String[actions.size()];
						for (int i = 0; i < titles.length; ++i) titles[i] = actions.get(i).getTitle();
						new AlertDialog.Builder(getContext()).setTitle(poi.mName).setItems(titles, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								onQuickAction(poi, actions.get(which).getActionId());
							}
						}).show();
					} else {
						Context context = getContext();
						NotificationUtils.toastShortMsg(context,
								context.getString(R.string.poi_is)
								+ (poi.mType < 0 ? "" : context.getResources().getStringArray(R.array.poi_type_list)[poi.mType])
								+ ":" + poi.mName);
					}
				}
			}
			// start flinging
			if (mMode == DRAG && !foundPoi && mCurrentZoomLevel >= 0) {
				// Velocity is in pixels per 200 ms. It is divided by the view size to give a pan
				// fraction, and its sign is flipped because dragging moves the map the opposite
				// way.
				mVelocityTracker.computeCurrentVelocity(200, mScaledMaximumFlingVelocity);
				mDragControl.startFling(-mVelocityTracker.getXVelocity() / getWidth(),
						-mVelocityTracker.getYVelocity() / getHeight());
			}
			// clear velocity
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			
			mMode = NONE;
			break;
		}
		case MotionEvent.ACTION_POINTER_1_DOWN:
		case MotionEvent.ACTION_POINTER_2_DOWN:
			// start zoom
			// get initial distance 
			mStartDist = spacing(event);
			midPoint(mMidPoint, event);
			// The pinch midpoint is stored in current-level map coordinates for the level change
			// on release.
			mMidMapX = (int) (mLeftXOnMap + mMidPoint.x);
			mMidMapY = (int) (mTopYOnMap + mMidPoint.y);
			
			mSetMatrix=true;
			mMode = ZOOM;
			invalidate();
			break;
		case MotionEvent.ACTION_MOVE:
			
			if (mMode == DRAG) {
				// mMoveX changes only when the map moves, so small moves add up until they pass
				// the bound check.
				mTotalMoveXInOneTouch += (x - mMoveX);
				mTotalMoveYInOneTouch += (y - mMoveY);
				boolean needInvalidate = false;
				
				int afterX = mLeftXOnMap - (x - mMoveX);
				// A move that would leave the map is dropped for that axis only.
				if (afterX < 0 ||
						(getWidth() + afterX) > mMapMaxWidth) {
					afterX = mLeftXOnMap;
				}
				int afterY = mTopYOnMap - (y - mMoveY);
				if (afterY < 0 ||
						(getHeight() + afterY) > mMapMaxHeight) {
					afterY = mTopYOnMap;
				}
				if (afterX != mLeftXOnMap || afterY != mTopYOnMap) {
					mLeftXOnMap = afterX;
					mTopYOnMap = afterY;
					needInvalidate = true;
					mMoveX = x;
					mMoveY = y;
				}
				
				mState.setPanX((mLeftXOnMap + getWidth() / 2f) / (mMapMaxWidth * mScaleFactor));
				mState.setPanY((mTopYOnMap + getHeight() / 2f) / (mMapMaxHeight * mScaleFactor));
				mState.setSize((int)(mMapMaxWidth * mScaleFactor), (int)(mMapMaxHeight * mScaleFactor),
						getWidth(), getHeight());
				
				if (needInvalidate) {
					invalidate();
				}
			} else if (mMode == ZOOM) {
				float newDist = spacing(event);
				mScaledMatrix.set(mSavedMatrix);
				// prevent the scale be too large.
				mScale = newDist / mStartDist;
				if (mScale < 1 && mCurrentZoomLevel > 0) {
					float tmp = (float)mMapData.mMapSize.get(mCurrentZoomLevel - 1).mWidth /
							mMapData.mMapSize.get(mCurrentZoomLevel).mWidth;
					if (mScale < tmp) {
						mScale = tmp;
					}
				}
				if (mScale > 1 && mCurrentZoomLevel < mMapData.mMaxZoomLevel) {
					float tmp = (float)mMapData.mMapSize.get(mCurrentZoomLevel + 1).mWidth /
							mMapData.mMapSize.get(mCurrentZoomLevel).mWidth;
					if (mScale > tmp) {
						mScale = tmp;
					}
				}
				// prevent scale too small 
				if ((mCurrentZoomLevel == 0 && mScale < 1)
						|| (mCurrentZoomLevel == mMapData.mMaxZoomLevel && mScale > 1.3)) {
					// do nothing
				} else {
					mScaledMatrix.postScale(mScale,  mScale, mMidPoint.x, mMidPoint.y);
					invalidate();
				}
			}
			
			break;
		case MotionEvent.ACTION_POINTER_1_UP:
		case MotionEvent.ACTION_POINTER_2_UP:
		case MotionEvent.ACTION_POINTER_3_UP:
			if (mMode == ZOOM) {
				// get current distance
				float newDist = spacing(event);
				// multi scale
				mScale = newDist / mStartDist;
				// limit the minimum scale to 0.6
				if(mScale < 0.6) mScale = 0.6f;
				if ((mCurrentZoomLevel == 0 && mScale < 1)
						|| (mCurrentZoomLevel == mMapData.mMaxZoomLevel && mScale > 1)) {
					// do nothing
				} else {
					int centerX, centerY;
					if (mScale > 1) {
						// zoom up
						for (int i=(int) (mScale-0.5); i>0; --i) {
							// zoom up
							if (mCurrentZoomLevel < mMapData.mMaxZoomLevel) {
								// The stored midpoint is scaled by the ratio to the next level and
								// kept for the level after it, and zoomUp centers the view on it.
								centerX = mMidMapX = (int) (mMidMapX * ((float)mMapData.mMapSize.get(mCurrentZoomLevel + 1).mWidth /
										mMapData.mMapSize.get(mCurrentZoomLevel).mWidth));
								centerY = mMidMapY = (int) (mMidMapY * ((float)mMapData.mMapSize.get(mCurrentZoomLevel + 1).mHeight /
										mMapData.mMapSize.get(mCurrentZoomLevel).mHeight));
								zoomUp(centerX, centerY);
							}
						}
					} else if (mScale < 1) {
						// zoom down
						for (int i=(int) (1 / (mScale+0.2f)); i>0; --i) {
							// zoom down
							if (mCurrentZoomLevel > 0) {
								centerX = (int) (mMidMapX * ((float)mMapData.mMapSize.get(mCurrentZoomLevel - 1).mWidth /
										mMapData.mMapSize.get(mCurrentZoomLevel).mWidth));
								centerY = (int) (mMidMapY * ((float)mMapData.mMapSize.get(mCurrentZoomLevel - 1).mHeight /
										mMapData.mMapSize.get(mCurrentZoomLevel).mHeight));
								zoomDown(centerX, centerY);
							}
						}
					}
					if (mMapActivityHandler != null) {
						// Tells the handler a pinch ended outside the no-op cases.
						mMapActivityHandler.sendEmptyMessage(0);
					}
				}
				
				invalidate();
			}
			// clear velocity
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			
			mMode = NONE;
			break;
		default:
			// clear velocity
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			
			mMode = NONE;
			break;
		}
		return result;
	}
	
	private void onQuickAction(POI poi, int actionId) {
		Intent intent;
		if (actionId == ACTION_INTRODUCTION) {
			intent = new Intent(getContext(), MapQuickActionIntroductionActivity.class);
			intent.putExtra(MapQuickActionIntroductionActivity.EXTRA_DESCR_URL, poi.mDescrUrl);
			intent.putExtra(MapQuickActionIntroductionActivity.EXTRA_TITLE_NAME, poi.mName);
		} else if (actionId == ACTION_AUDIO) {
			intent = new Intent(getContext(), MapQuickActionAudioPlayActivity.class);
			intent.putExtra("TOUR_GUIDE_NODE_ID", mMapData.mId);
			intent.putExtra(MapQuickActionAudioPlayActivity.EXTRA_AUDIO_URL, poi.mAudioUrl);
		} else {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(poi.mWebUrl));
		}
		getContext().startActivity(intent);
	}
	
	private POI findTappedPOI(int x, int y) {
		// find the POI be tapped
		List<POI> tempList = mMapData.mPOIMap.get(mCurrentZoomLevel);
		if (tempList != null) {
			float tmpX;
			float tmpY;
			int i;
			// POI size unchange with zoom, so the empty space for POI click is same.
			for (POI poi : tempList) {
				if (poi.mType < 0 || mPoiTypeStatus.get(poi.mType).booleanValue()) {
					i = mCurrentZoomLevel;
					tmpX = poi.mX * mScaleFactor;
					tmpY = poi.mY * mScaleFactor;
					while (i < mMapData.mMaxZoomLevel) {
						tmpX /= ((float)mMapData.mMapSize.get(i + 1).mWidth / (float)mMapData.mMapSize.get(i).mWidth);
						tmpY /= ((float)mMapData.mMapSize.get(i + 1).mHeight / (float)mMapData.mMapSize.get(i).mHeight);
						++i;
					}

					// poi within visible zone
					if (tmpX > mLeftXOnMap
							&& tmpX < mLeftXOnMap + getWidth()
							&& tmpY > mTopYOnMap
							&& tmpY < mTopYOnMap + getHeight()) {
						// poi picture range, origin at left-top of the screen
						tmpX -= mLeftXOnMap;
						tmpY -= mTopYOnMap;
						// tapped POI
						if ((x > tmpX - POI_ICON_WIDTH / 2) && x < (POI_ICON_WIDTH / 2 + tmpX) && (y > tmpY - POI_ICON_HEIGHT) && y < tmpY) {
							return poi;
						}
					}
				}
			}
		}

		return null;
	}
	
	/** Determine the space between the first two fingers */
	private float spacing(MotionEvent event) {
	   float x = event.getX(0) - event.getX(1);
	   float y = event.getY(0) - event.getY(1);
	   return (float) Math.sqrt(x * x + y * y);
	}
   
	/** Calculate the mid point of the first two fingers */
	private void midPoint(PointF point, MotionEvent event) {
	   float x = event.getX(0) + event.getX(1);
	   float y = event.getY(0) + event.getY(1);
	   point.set(x / 2, y / 2);
	}
	
	/**
	 * load POI type status into current, by user setting.
	 */
	private void loadPOITypeStatus() {
		mPoiTypeStatus.clear();
		String[] poiCheckList = getResources().getStringArray(R.array.poi_type_list);
		for (int i=0; i<poiCheckList.length; ++i) {
			// One flag per entry of poi_type_list, in the same order, so poi.mType is the index. A
			// type with no saved preference is shown.
			mPoiTypeStatus.add(mSharedPreferences.getBoolean(poiCheckList[i], true));
		}
	}
	
	/**
	 * call after poi type status changed, poi will re-drawn.
	 */
	public void refreshPOI() {
		loadPOITypeStatus();
		invalidate();
	}

	@Override
	public void update(Observable observable, Object data) {
		// ZoomState changed (drag control or fling). The next onDraw reads the new pan.
		mUpdateAfterDrag = true;
		invalidate();
	}

}
