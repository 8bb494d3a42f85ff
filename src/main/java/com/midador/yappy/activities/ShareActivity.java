/*
 * Receives content shared from other apps and sends it as a message to one or more conversations
 * picked from a multiple-choice list. onCreate wires the views, then reads the incoming intent:
 * plain text prefills the message box, and a single image is loaded into a preview and kept as
 * imageUri. The Send button turns each checked conversation into a queued Message, adds it to
 * MessagesAdapter, makes one Synchronizer send attempt and closes. A layout listener shows or
 * hides the image preview as the root view's height changes.
 */
package com.midador.yappy.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.midador.endlessjabber.R;
import com.midador.endlessjabber.synchronizers.Synchronizer;
import com.midador.yappy.adapters.MessagesAdapter;
import com.midador.yappy.adapters.ShareAdapter;
import com.midador.yappy.dto.Conversation;
import com.midador.yappy.dto.Message;
import com.midador.yappy.utilities.ImageLoaderTask;

import java.util.Random;

public class ShareActivity extends Activity {
	ListView listview;
	ShareAdapter adapter;
	EditText message, phoneToSend;
	ImageButton sendButton;
	Uri imageUri;
	ImageView imageView;
	/**
	 * Root view height in pixels at the previous layout pass; 0 until the first pass.
	 */
	int oldHeight = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_share);
        
        final View activityRootView = findViewById(R.id.rootView);
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
        	    new ViewTreeObserver.OnGlobalLayoutListener() {
        	        @Override
        	        public void onGlobalLayout() {
        	            // Example: a height going from 800 to 1200 px gives +400, above the 100 px
        	            // threshold, so the preview is shown if an image was shared; going back
        	            // from 1200 to 800 gives -400 and hides it. On the first pass oldHeight is
        	            // 0, so the whole height counts as growth.
        	            int diffLayout = activityRootView.getHeight() - oldHeight;
        	            if(diffLayout > 100){ // show
        	            	if(imageUri != null)
        	            		imageView.setVisibility(View.VISIBLE);
        	            }
        	            else if(oldHeight != 0 && diffLayout != 0){ // hide
        	            	imageView.setVisibility(View.GONE);
        	            }

        	            // Saved after the comparison so the next pass measures the change from
        	            // this height.
        	            oldHeight = activityRootView.getHeight();
        	        }
        	    });

        message = findViewById(R.id.msgBox);
        phoneToSend =findViewById(R.id.SendTo);
        sendButton = findViewById(R.id.btnSend);
        listview = findViewById(android.R.id.list);
        imageView = findViewById(R.id.imageView);
        imageView.setVisibility(View.GONE);

        adapter = new ShareAdapter();
        // Several rows can be checked; the checked positions are read only when Send is pressed.
        listview.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listview.setItemsCanFocus(false);
        listview.setAdapter(adapter);

		phoneToSend.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});

		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A send needs either typed text or a shared image.
				if(message.getText().length() == 0 && imageUri == null){
					Toast.makeText(ShareActivity.this, "You must provide a message to send!",  Toast.LENGTH_SHORT).show();
					return;
				}

				SparseBooleanArray checked = listview.getCheckedItemPositions();
				if(checked.size() == 0){
					Toast.makeText(ShareActivity.this, "You must provide a phone # to send message to!",  Toast.LENGTH_SHORT).show();
					return;
				}

				String messageText = message.getText().toString().trim();
				
				for (int i = 0; i < checked.size(); i++) {
		            // The array can hold entries set to false for rows that were unchecked, so
		            // each entry's value is tested before its conversation is used.
		            if (checked.get(checked.keyAt(i))) {
		            	Conversation c = adapter.get(checked.keyAt(i));
		            	boolean hasEJ = c.getHasYappy();
		            	
		            	// Each checked conversation gets its own Message built from the same
		            	// trimmed text and the current time, with the conversation's flag from
		            	// getHasYappy passed in.
		            	Message msg = new Message(true,messageText,System.currentTimeMillis(),0,-1,0,hasEJ,0,false,null,-1L);
			        	msg.setIsQueue(true);
			        	// With a shared image the message becomes an MMS with one attachment
			        	// pointing at the image URI and an upload progress of 0.
			        	if(imageUri != null) {
			        		msg.setQueueAttachmentURI(imageUri.toString());
			        		msg.setNumAttachments(1);
			        		msg.setIsMMS(true);
			        		msg.setUploadPercent(0f);
			        	}
			        	// nextInt(1073741823) gives 0 to 1073741822, so IDs fall between
			        	// 1073741823 and 2147483645, staying below Integer.MAX_VALUE without
			        	// overflow.
			        	msg.setMessageID(new Random().nextInt(1073741823) + 1073741823);
			        	// Stored under the conversation's unique row ID so the message belongs to
			        	// that conversation.
			        	MessagesAdapter.getInstance(ShareActivity.this).AddMessage(c.getUniqueRowID(), msg);
		            }
		        }

				// One send attempt after the loop covers every message queued above, then the
				// screen closes.
				Synchronizer.TrySendMessage();
				finish();
			}
		});
   
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        
        // Only share actions with a MIME type are handled; any other action or type leaves the
        // form empty.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                handleSendText(intent); // Handle text being sent
            } 
            else if (type.startsWith("image/")) {
                handleSendImage(intent); // Handle single image being sent
            }
        } 
        else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            if (type.startsWith("image/")) {
                handleSendMultipleImages(intent); // Handle multiple images being sent
            }
        }
    }

    void handleSendText(Intent intent) {
        String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (sharedText != null) {
            message.setText(sharedText);
        }
    }

    void handleSendImage(Intent intent) {
        // The image arrives as a URI in EXTRA_STREAM; if it is absent, imageUri stays null and the
        // preview stays hidden.
        imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (imageUri != null) {
        	// picture case
        	imageView.setVisibility(View.VISIBLE);
        	// A loading drawable is shown first, and ImageLoaderTask is then started with the
        	// preview view and the image URI.
        	imageView.setImageDrawable(getResources().getDrawable(R.drawable.loading));
        	new ImageLoaderTask(imageView, imageUri).execute();
        }
    }
    
    void handleSendMultipleImages(Intent intent) {
        // the shared images are read but not used yet
        intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    }
}
