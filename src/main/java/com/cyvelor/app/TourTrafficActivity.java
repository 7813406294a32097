/*
 * Shows the transport descriptions of a traffic section. onCreate reads the section id from the
 * "TOUR_GUIDE_NODE_ID" extra and requires a section with an item list, of type ST_TRAFFIC, whose
 * first item list has items; otherwise it finishes. All five transport panels start hidden. Each
 * item whose category matches a panel fills that panel with HTML text and reveals it, or makes it
 * invisible when the item has no text. A metro map button opens ZoomImageWebViewActivity on the
 * section's "metro_map.jpg" and is removed when that file cannot be opened. Back is forwarded to
 * the parent activity, and each resume fades the content in.
 */
package com.cyvelor.app;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvelor.R;
import com.cyvelor.app.base.GDActivity;
import com.cyvelor.tour.TourDataManager;
import com.cyvelor.tour.TourUtils;
import com.cyvelor.tour.type.BaseTourData;
import com.cyvelor.tour.type.TourDataItem;
import com.cyvelor.tour.type.TourDataItemList;
import com.cyvelor.tour.type.TourDataSection;

import java.io.InputStream;

public class TourTrafficActivity extends GDActivity {

	private static String TAG = TourTrafficActivity.class.getSimpleName();

	private TourDataSection mTourDataSection;

	private RelativeLayout mAirPanel;
	private RelativeLayout mRailwayPanel;
	private RelativeLayout mBusPanel;
	private RelativeLayout mMetroPanel;
	private RelativeLayout mTaxiPanel;

	private TextView mAirDescription;
	private TextView mRailwayDescription;
	private TextView mBusDescription;
	private TextView mMetroDescription;
	private TextView mTaxiDescription;
	
	private Button mBtnMetroMap;
	
	private Html.ImageGetter mImageGetter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setActionBarContentView(R.layout.tour_traffic_activity);

		//Get guide node id
		Bundle bundle = getIntent().getExtras();
		if(bundle == null){
			Log.e(TAG, "No guide node id passed in");
			finish();
		}else{
			// The extra carries a section id despite the key's name; when it is absent, getInt
			// gives 0.
			int sectionId = getIntent().getExtras().getInt("TOUR_GUIDE_NODE_ID");

			// The cast throws if the id resolves to a node that is not a section.
			mTourDataSection = (TourDataSection)TourDataManager.getInstance().getTourDataNode(sectionId);

			if(mTourDataSection == null || !mTourDataSection.hasItemList()){
				Log.e(TAG, "No SECTION or no ITEM_LIST under SECTION traffic");
				finish();
			}else{
				// A section of any other type is rejected, even when it has items.
				if(mTourDataSection.mSectionType != BaseTourData.ST_TRAFFIC){
					Log.e(TAG, "Section type is not traffic");
					finish();
				}else{
					// Only the first item list is read.
					TourDataItemList itemList = mTourDataSection.mItemListList.get(0);

					if(itemList == null || !itemList.hasItem()){
						Log.e(TAG, "No ITEM_LIST or no ITEM under ITEM_LIST");
						finish();
					}else{
						mAirPanel = (RelativeLayout) this.findViewById(R.id.airplane_panel);
						mRailwayPanel = (RelativeLayout) this.findViewById(R.id.railway_panel);
						mBusPanel = (RelativeLayout) this.findViewById(R.id.bus_panel);
						mMetroPanel = (RelativeLayout) this.findViewById(R.id.metro_panel);
						mTaxiPanel = (RelativeLayout) this.findViewById(R.id.taxi_panel);

						mAirDescription = (TextView)this.findViewById(R.id.description_airplane);
						mRailwayDescription = (TextView)this.findViewById(R.id.description_railway);
						mBusDescription = (TextView)this.findViewById(R.id.description_bus);
						mMetroDescription = (TextView)this.findViewById(R.id.description_metro);
						mTaxiDescription = (TextView)this.findViewById(R.id.description_taxi);
				
						mBtnMetroMap = (Button)this.findViewById(R.id.btn_metro_map);

						// Panels start GONE, so a category with no item takes no space. A category
						// whose item has no text becomes INVISIBLE instead and still reserves its
						// space.
						mAirPanel.setVisibility(View.GONE);
						mRailwayPanel.setVisibility(View.GONE);
						mBusPanel.setVisibility(View.GONE);
						mMetroPanel.setVisibility(View.GONE);
						mTaxiPanel.setVisibility(View.GONE);

						// Image paths inside every description resolve against the section's path.
						mImageGetter = TourUtils.createImageGetter(mTourDataSection.mFullPath, this);
						
						// Categories outside the five cases are ignored. If two items share a
						// category, the later one overwrites the earlier text and visibility.
						for(TourDataItem node:itemList.mItemList){
							switch(node.mCategory){
							case BaseTourData.CAT_AIRPORT:								
								String text = node.getText();
								if(text!=null){
									mAirDescription.setText(Html.fromHtml(text, mImageGetter, null));
									mAirPanel.setVisibility(View.VISIBLE);
								}else{
									mAirPanel.setVisibility(View.INVISIBLE);
								}
								break;
							case BaseTourData.CAT_RAILWAY:								
								text = node.getText();
								if(text!=null){
									mRailwayDescription.setText(Html.fromHtml(text, mImageGetter, null));
									mRailwayPanel.setVisibility(View.VISIBLE);
								}else{
									mRailwayPanel.setVisibility(View.INVISIBLE);
								}
								break;
							case BaseTourData.CAT_BUS:								
								text = node.getText();
								if(text!=null){
									mBusDescription.setText(Html.fromHtml(text, mImageGetter, null));
									mBusPanel.setVisibility(View.VISIBLE);
								}else{
									mBusPanel.setVisibility(View.INVISIBLE);
								}
								break;
							case BaseTourData.CAT_METRO:								
								text = node.getText();
								if(text!=null){
									mMetroDescription.setText(Html.fromHtml(text, mImageGetter, null));
									mMetroPanel.setVisibility(View.VISIBLE);
								}else{
									mMetroPanel.setVisibility(View.INVISIBLE);
								}
								
								// The listener is only attached when a metro item exists. It opens
								// the map only if the image stream can be opened (and closed again)
								// when the button is clicked.
								mBtnMetroMap.setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										// The path is rebuilt at click time, and the stream is
										// opened only to test that the file exists and is closed
										// at once.
										String imagePath = mTourDataSection.mFullPath+"metro_map.jpg";
										InputStream is = TourDataManager.getInstance().getInputStream(imagePath);
										if(is != null){
											TourUtils.close(is);
											Intent intent = new Intent(TourTrafficActivity.this,ZoomImageWebViewActivity.class);
											intent.putExtra("IMAGE_PATH", imagePath);
											startActivity(intent);
										}
									}
								});
								
								break;
							case BaseTourData.CAT_TAXI:								
								text = node.getText();
								if(text!=null){
									mTaxiDescription.setText(Html.fromHtml(text, mImageGetter, null));
									mTaxiPanel.setVisibility(View.VISIBLE);
								}else{
									mTaxiPanel.setVisibility(View.INVISIBLE);
								}
								break;
							}
						}

						// The map file is checked once here. If it cannot be opened the button is
						// removed; if it can, the test stream is closed straight away.
						String metroMapPath = mTourDataSection.mFullPath+"metro_map.jpg";
						InputStream is = TourDataManager.getInstance().getInputStream(metroMapPath);
						if(is == null){
							mBtnMetroMap.setVisibility(View.GONE);
						} else {
							TourUtils.close(is);
						}
						
						//Finish creating activity
						this.getCustomizedActionBar().setHomeIcon(getResources().getDrawable(R.drawable.gd_action_bar_back));
						// The title comes from the section's display value.
						this.setTitle(mTourDataSection.mDisplayValue);
					}
				}

			}
		}
	}

	@Override
	public void onClickHomeItem(){
		onBackPressed();
	}

	@Override
	public void onBackPressed(){
		// Back is delegated to getParent(), so this activity relies on being embedded in a parent
		// activity.
		getParent().onBackPressed();
	}



	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Always call the superclass so it can save the view hierarchy state
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart(){
		super.onStart();

	}
	
	@Override
	protected void onRestart(){
		super.onRestart();

	}

	@Override
	protected void onResume(){
		// The fade-in is set before super.onResume, so it plays on every return to this screen,
		// not just the first.
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		this.getContentView().setAnimation(anim);
		super.onResume();
	}
	
	@Override
	protected void onPause(){
		super.onPause();

	}
	

	@Override
	protected void onDestroy(){
		// This and the other lifecycle overrides here, except onResume, only delegate to the
		// superclass.
		super.onDestroy();
	}



}
