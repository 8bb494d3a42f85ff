/*
 * Shows one intro slide image. Its drawable id and slide index are passed in through the fragment
 * arguments and read back in onCreate, so they return when the fragment is recreated. Slide 0 is
 * padded, and the other slides start an animation.
 */
package com.midador.yappy.intro;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.midador.endlessjabber.R;

public class IntroFragment extends Fragment {
	private int imageResourceID;
	private int slideNum;
	
	public static IntroFragment newInstance(Integer imageResourceID, int slideNum) {
		IntroFragment myFragment = new IntroFragment();

		Bundle args = new Bundle();
		// The Integer is unboxed for putInt, so a null id throws NullPointerException here.
		args.putInt("imageResourceID", imageResourceID);
		args.putInt("slideNum", slideNum);
		myFragment.setArguments(args);

		return myFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imageResourceID = getArguments().getInt("imageResourceID");
		slideNum = getArguments().getInt("slideNum");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    // Inflate the layout
	    View view = inflater.inflate(R.layout.fragment_intro, container, false);
	    ImageView image = view.findViewById(R.id.imageView1);
	    
	    image.setImageResource(imageResourceID);
	    
	    // set the image on page 1 to a nice size
	    if (slideNum == 0) {
	        int pad = (int)   
	        		TypedValue.applyDimension(
	        				TypedValue.COMPLEX_UNIT_DIP, 64, 
	        				getResources().getDisplayMetrics());
	    	image.setPadding(pad,pad,pad,pad);
	    } else {
	    	// Every slide after the first must use an animation-list drawable, or this cast throws
	    	// ClassCastException.
	    	AnimationDrawable anim = (AnimationDrawable) image.getDrawable();
		    anim.start();
	    }
	     
	    return view;
	}
}
