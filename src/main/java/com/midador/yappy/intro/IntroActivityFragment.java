/*
 * Runs a four-slide introduction made of a ViewPager of IntroFragment pages, a circle indicator, a
 * TextSwitcher caption, and next and previous buttons. The hosting activity must implement
 * FragmentCompleteListener; this is checked in onAttach and called when next is pressed on the
 * last slide. SlideNum holds the current slide: the buttons step it and move the pager, and
 * onPageSelected, registered as the pager's change listener, resets it from the pager and updates
 * the caption and buttons. Scroll and selection events are forwarded to the indicator so its dots
 * follow the pager.
 */
package com.midador.yappy.intro;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.midador.endlessjabber.FragmentCompleteListener;
import com.midador.endlessjabber.R;
import com.midador.endlessjabber.customComponents.CirclePageIndicator;

public class IntroActivityFragment extends Fragment implements ViewPager.OnPageChangeListener {

	Resources res;
	CirclePageIndicator mIndicator;
	TextSwitcher mSwitcher;
	/**
	 * Current slide, 0 to 3. It starts at 0 to match the pager's first page and is written by both
	 * buttons and by onPageSelected.
	 */
	int SlideNum;
	FragmentCompleteListener mCallback;
	Button nextBtn;
	Button previousBtn;
	
	/*
	 * The activity that hosts this fragment should implement the callback interface 
	 * to receive events from this fragment.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception.
		try {
            // A host that is not a FragmentCompleteListener fails here, at attach time, rather
            // than later when the last slide's button calls onComplete.
            mCallback = (FragmentCompleteListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    // Inflate the layout
	    View view = inflater.inflate(R.layout.activity_intro, container, false);
	 
	    // Initialize the ViewPager and set an adapter
	    final ViewPager vpPager = view.findViewById(R.id.vpPager);
	    // The child fragment manager keeps the slide fragments owned by this fragment; the adapter
	    // looks pages up in it by tag.
	    vpPager.setAdapter(new MyPagerAdapter(getChildFragmentManager(), view.getContext()));
	    
	    // Bind the indicator to the adapter
	    mIndicator = view.findViewById(R.id.indicator);
	    mIndicator.setViewPager(vpPager);
	    
	    mSwitcher = view.findViewById(R.id.textSwitcher);
	    mSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
	       	    
	        // Called by the switcher to build each view it alternates between, so every caption
	        // shares this style: 30 sp text, 16 dp side padding, 50 dp top padding and no bottom
	        // padding.
	        public View makeView() {
	            TextView myView = new TextView(getActivity());
	            myView.setGravity(Gravity.BOTTOM|Gravity.CENTER);
	            myView.setTextSize(30);
	            myView.setTextColor(Color.parseColor("#5d6969"));
	            int padding = (int)   // convert dp to px
	            		TypedValue.applyDimension(
	            				TypedValue.COMPLEX_UNIT_DIP, 16, 
	            				getResources().getDisplayMetrics());
	            myView.setPadding(padding, 
	            		(int) TypedValue.applyDimension(
	            				TypedValue.COMPLEX_UNIT_DIP, 50, 
	            				getResources().getDisplayMetrics()), 
	            		padding, 0);
	            
	            // prevent text wrapping from overflowing right edge
	            int max_text_width = 
	            		getActivity().getResources().getDisplayMetrics().widthPixels 
	            		- padding * 2;
	            // Example: at density 2.0 the padding is 32 px, so on a 1080 px wide screen the
	            // text is capped at 1080 - 64 = 1016 px.
	            myView.setMaxWidth(max_text_width);
	       
	            return myView;
	        }
	    });
	    // The fades play as the old caption leaves and the new one enters each time setText is
	    // called.
	    Animation in = AnimationUtils.loadAnimation(getActivity(),
	            android.R.anim.fade_in);
	    Animation out = AnimationUtils.loadAnimation(getActivity(),
	            android.R.anim.fade_out);
	    mSwitcher.setInAnimation(in);
	    mSwitcher.setOutAnimation(out);
	    
	    // Resources are cached before the page listener is set below, so onPageSelected never
	    // reads res as null.
	    res = getActivity().getResources();
	    
	    vpPager.setOnPageChangeListener(this);  
	    	   	    
	    nextBtn = view.findViewById(R.id.btnNext);
	    nextBtn.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	            // Example: on slide 2, SlideNum becomes 3 and the pager moves to the last page.
	            // Pressing again on slide 3 calls onComplete instead of moving.
	            if (SlideNum<3) {
	            	vpPager.setCurrentItem(++SlideNum);
	            } else {
	            	mCallback.onComplete();
	            }
	        }
	    });
	    
	    previousBtn = view.findViewById(R.id.btnPrevious);
	    previousBtn.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	            // Stops at slide 0; onPageSelected also hides this button there.
	            if (SlideNum>0) {
	            	vpPager.setCurrentItem(--SlideNum);
	            }
	        }
	    });
	 
	    // Initialize first TextSwitcher View
	    mSwitcher.setText(getActivity().getResources().getString(R.string.intro_slide1Text));
	    
	    return view;
	}
	
	@Override
	public void onPageScrollStateChanged(int state) {
	    // Forward the scroll state
	    mIndicator.onPageScrollStateChanged(state);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
	        int positionOffsetPixels) {
	    // Forward the scroll event, including offset, for better animation
	    mIndicator.onPageScrolled(position, positionOffset, positionOffsetPixels);
	}


	@Override
	public void onPageSelected(int position) {
		// Keeps SlideNum in step with the pager, so swiping and button presses share the same
		// count.
		SlideNum=position;
		
		switch(position) {
			case 0:
				mSwitcher.setText(res.getString(R.string.intro_slide1Text));
				nextBtn.setText(">");
				previousBtn.setVisibility(View.INVISIBLE);
				nextBtn.setTextSize(30);
				break;
			case 1:
				mSwitcher.setText(res.getString(R.string.intro_slide2Text));
				nextBtn.setText(">");
				previousBtn.setVisibility(View.VISIBLE);
				nextBtn.setTextSize(30);
				break;
			case 2:
				mSwitcher.setText(res.getString(R.string.intro_slide3Text));
				nextBtn.setText(">");
				previousBtn.setVisibility(View.VISIBLE);
				nextBtn.setTextSize(30);
				break;
			// The last slide swaps the arrow for a smaller DONE label. Slides 0 to 2 restore the
			// arrow at size 30, and only slide 0 hides the previous button.
			case 3:
				mSwitcher.setText(res.getString(R.string.intro_slide4Text));
				nextBtn.setTextSize(18);
				previousBtn.setVisibility(View.VISIBLE);
				nextBtn.setText("DONE");
				break;
			// Positions outside 0 to 3 change nothing here but are still forwarded to the
			// indicator.
			default:
				break;
		}
		
	    // Forward the new selection
	    mIndicator.onPageSelected(position);		
	}
	
	/**
	 * Supplies the pager's four pages, each an IntroFragment built from a drawable and its slide
	 * index.
	 */
	public static class MyPagerAdapter extends FragmentPagerAdapter {
	    private final int NUM_ITEMS = 4;
	    private FragmentManager mFragmentManager;
	
	    public MyPagerAdapter(FragmentManager fragmentManager, Context context) {
	        super(fragmentManager);
	        mFragmentManager = fragmentManager;
	    }
	
	    // Returns the fragment to display for a particular page.
	    @Override
	    public Fragment getItem(int position) {
	    	// Reuses a page the manager already holds under the tag built from R.id.vpPager and the
	    	// position, so an existing page is returned instead of a duplicate.
	    	String name = makeFragmentName(R.id.vpPager, position);
	        // The tag matches only pages the manager still holds, for example after the host is
	        // recreated; otherwise a new page is built below.
	        Fragment f = mFragmentManager.findFragmentByTag(name);
	        if (f != null) {
	            return f;
	        }
	        
	        switch (position) {
		        case 0:
	        		return IntroFragment.newInstance(R.drawable.ic_launcher_huge,0);
		        case 1:
		        	return  IntroFragment.newInstance(R.drawable.slide_2,1);
		        case 2:	
		        	return IntroFragment.newInstance(R.drawable.slide_3,2);
				case 3:         	
					return  IntroFragment.newInstance(R.drawable.slide_4,3);
		        default:
		            // Not reached through the pager, because getCount limits positions to 0 to 3.
		            return null;
	        }
	        
	    }
	    
	    /**
	     * Builds the tag under which a FragmentPagerAdapter stores its pages.
	     *  
	     * @param containerViewId
	     * @param id
	     * @return
	     */
	    private static String makeFragmentName(int containerViewId, int id) {
	        // For page 2 this gives "android:switcher:", the pager's id, then ":2".
	        return "android:switcher:" + containerViewId + ":" + id;
	    }
	    
	
	    public int getCount() {
	        return NUM_ITEMS;
	    }
	    
	    /*
	     * Makes the pager recreate its pages whenever the data set changes.
	     */	    
	    @Override
	    public int getItemPosition(Object object) {
	        return POSITION_NONE;
	    }		
	}
}
