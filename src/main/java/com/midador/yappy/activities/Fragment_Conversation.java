/*
 * Shows one conversation's message list and composer, and queues each outgoing item (typed text, a
 * fixed thumbs-up text, a gallery image, a camera photo, a resend or an invite) as a Message with
 * a random ID in the shared MessagesAdapter before asking Synchronizer to send it. onCreateView
 * subscribes to ConnectivityMonitor and MessengerFacade and onDestroyView unsubscribes, and their
 * callbacks drive the connection bar, refresh spinner, read status and conversation switch.
 * SetIsCameraOn opens and releases an in-layout camera preview sized by surfaceChanged, and a tap
 * on it captures, crops, rotates and saves a photo on a worker thread. The static IsVisible and
 * IsBackground flags gate clearing unread state, and myHandler exists only between onResume and
 * onDestroy.
 */
package com.midador.yappy.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.midador.endlessjabber.EJApp;
import com.midador.endlessjabber.PreferenceStorage;
import com.midador.endlessjabber.R;
import com.midador.endlessjabber.receivers.ConnectivityMonitor;
import com.midador.endlessjabber.receivers.IConnectivityListener;
import com.midador.endlessjabber.synchronizers.Synchronizer;
import com.midador.yappy.adapters.AccountAdapter;
import com.midador.yappy.adapters.ConversationAdapter;
import com.midador.yappy.adapters.IMessageUpdateListener;
import com.midador.yappy.adapters.MessagesAdapter;
import com.midador.yappy.dto.Conversation;
import com.midador.yappy.dto.Linguistics;
import com.midador.yappy.dto.Message;
import com.midador.yappy.messenger.MessengerFacade;
import com.midador.yappy.utilities.AnimateableListviewFragment;
import com.midador.yappy.utilities.NotificationManager;
import com.midador.yappy.utilities.ServerCommunicator;
import com.midador.yappy.utilities.SoundPlayer;
import com.midador.yappy.utilities.Utils;
import com.midador.yappy.utilities.YappyDatabaseHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class Fragment_Conversation extends AnimateableListviewFragment implements MessengerFacade.FacadeUpdateListener, IConnectivityListener, IMessageUpdateListener, SurfaceHolder.Callback {

    //Global Variables
    public static boolean IsBackground = true;
    /**
     * Static, so every instance shares it; it starts from the tablet preference and SetIsVisible
     * updates it. It gates UpdateReadStatus and whether the linguistics result is shown.
     * IsBackground above is cleared in onResume and set again in onPause.
     */
    public static boolean IsVisible = PreferenceStorage.GetIsTablet(EJApp.getAppContext());
    /**
     * Built when the fragment is constructed, so it posts to that thread's looper; the camera
     * worker uses it to get back to the UI thread. It is never nulled, unlike myHandler.
     */
    private Handler mHandler = new Handler();
    /**
     * Created on first use in UpdateConnectionStatus and kept, so the same instance can be
     * cancelled with removeCallbacks when the connection drops again.
     */
    Runnable hide;
    /**
     * Holds the latest flag from RefreshMessages so the delayed spinner runnable can check whether
     * refreshing is still going 500 ms later.
     */
    private Boolean IsRefreshingInProgress;
    /**
     * The wanted camera state; it survives recreation through onSaveInstanceState and pause
     * through onResume, even while the Camera object itself is released.
     */
    private boolean isCameraOn = false;
    /**
     * Read from a resource in onCreateView; tap-selection callbacks wait this long plus 100 ms.
     */
    private static int animationSpeed;

    //UI
    View layout, empty;
    Toolbar toolbar;
    /**
     * The shared adapter from MessagesAdapter.getInstance, so messages added here go to the single
     * list other code also reads.
     */
    MessagesAdapter adapter;
    SwipeRefreshLayout refresh;
    EditText message;
    CheckBox yapMessage;
    ImageButton cameraButton;
    ListView listview;

    //Camera stuff
    ScrollView cameraScrollView;
    SurfaceView cameraSurfaceView;
    SurfaceHolder cameraSurfaceHolder;
    /**
     * Non-null only while a preview is open; onPause, surfaceDestroyed and SetIsCameraOn(false)
     * all stop, release and null it.
     */
    Camera camera;
    /**
     * Set by createImageFile and kept in instance state so the camera write and the
     * REQUEST_TAKE_PHOTO result still find the file after recreation.
     */
    private String mCurrentPhotoPath;
    /**
     * Request codes matched in onActivityResult.
     */
    private static final int SELECT_PHOTO = 100;
    private static final int REQUEST_TAKE_PHOTO = 102;

    /**
     * Saves the photo path and the camera flag; onCreateView reads both keys back under the same
     * names.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("mCurrentPhotoPath",mCurrentPhotoPath);
        outState.putBoolean("isCameraOn", isCameraOn);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Restored before the camera block at the end of onCreateView, which uses isCameraOn to
        // decide whether to reopen the preview.
        if (savedInstanceState != null) {
            mCurrentPhotoPath = savedInstanceState.getString("mCurrentPhotoPath");
            isCameraOn = savedInstanceState.getBoolean("isCameraOn");
        }

        // Stored in a static field, so the latest resource value applies to all instances.
        animationSpeed = getResources().getInteger(R.integer.message_animation_speed);
        shouldAnimate = false;
        // The list is pinned to the bottom only on a fresh creation; after recreation the
        // anchoring state is left as it is.
        if(savedInstanceState == null){ isBottomAnchored = true; }
        // Subscriptions are paired with the UnSubscribe calls in onDestroyView.
        ConnectivityMonitor.Subscribe(this);
        MessengerFacade.Subscribe(this);
        layout = inflater.inflate(R.layout.fragment_yappy_conversation, container, false);
        toolbar = layout.findViewById(R.id.toolbar);
        // Both calls need toolbar and layout, so they come after the inflate and the toolbar
        // lookup.
        FixOrientation();
        UpdateConnectionStatus(ConnectivityMonitor.isConnected);

        //Find main UI Views
        message = layout.findViewById(R.id.msgBox);
        listview = layout.findViewById(android.R.id.list);
        empty = layout.findViewById(android.R.id.empty);
        yapMessage = layout.findViewById(R.id.btnYapMode);
        // The list shows this view when the adapter has no rows; RefreshMessages also toggles it
        // directly.
        listview.setEmptyView(empty);

        //Create listview adapter
        adapter = MessagesAdapter.getInstance(getActivity(), this, new Handler());
        listview.setAdapter(adapter);

        //Other buttons
        ImageButton sendButton = layout.findViewById(R.id.btnSend);
        ImageButton deleteButton = layout.findViewById(R.id.btnDelete);

        //Tapping a message
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                shouldAnimate = true;
                adapter.SelectMessage(view, position, new Runnable() {
                    @Override
                    public void run() {
                        SaveState(false);
                        shouldAnimate = false;
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        resetScroll();
                        SaveState(false);
                        shouldAnimate = false;
                    }
                }, animationSpeed + 100);

                // The scroll is reset at once as well as in the second callback, so the list
                // re-anchors before and after the selection animation.
                resetScroll();
            }
        });

        //Long clicking a message
        registerForContextMenu(listview);

        //Send button
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A text that is empty after trimming is refused; the trimmed text is what gets
                // sent.
                if(message.getText().toString().trim().length() == 0){
                    Toast.makeText(getActivity(),"You must provide a message to send!", Toast.LENGTH_SHORT).show();
                    return;
                }

                //Create message
                String messageText = message.getText().toString().trim();
                boolean yapmode =  yapMessage.isChecked();
                final Message msgToSend = new Message(true, messageText, System.currentTimeMillis(), 0, -1, 0, yapmode, 0, false, null, -1);
                msgToSend.setIsQueue(true);
                // nextInt(1073741823) gives 0 to 1073741822, plus 1073741823 puts the ID in
                // 1073741823..2147483645, the upper half of positive ints, with no overflow.
                msgToSend.setMessageID(new Random().nextInt(Integer.MAX_VALUE / 2) + (Integer.MAX_VALUE / 2)); //Random number for ID
                // State is saved, animation is turned on for the add, and the runnable 200 ms
                // later turns it off and saves again; the same sequence is repeated in every send
                // path.
                SaveState(false);
                shouldAnimate = true;
                adapter.AddMessage(msgToSend);
                listview.invalidate();
                mHandler.postDelayed(new Runnable() { //TODO: Think of a better way to remove this delay hack, so that we don't have to have a delay, and just remove it without animation
                    @Override
                    public void run() {
                        shouldAnimate = false;
                        SaveState(false);
                    }
                }, 200);
                // The message is already in the adapter as a queued item when the send is
                // triggered.
                Synchronizer.TrySendMessage();

                //Clear out old message text
                message.setText("");
                message.requestFocus();
            }
        });

        //If swipe down, update
        refresh = layout.findViewById(R.id.swipe_container);
        // A pull on the swipe layout loads older messages through CallRefresh.
        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                CallRefresh();
            }
        });

        //If switch Yappy mode, check if not enabled on contact device
        yapMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no selected conversation the click does nothing and the checkbox keeps its
                // new state.
                Conversation convo = ConversationAdapter.getInstance().GetSelectedConversation();
                if(convo == null) { return; }
                // Runs only when the user has just checked the box for a contact without the
                // capability; a dialog offers an invite text.
                if(convo.getHasYappy() == false && yapMessage.isChecked() == true){
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage("Yappy messages bypass your SMS carrier and send an instant and secure message directly to your contact. \n\nUnfortunately this contact does not have Yappy installed, would you like to send them an SMS inviting them to install Yappy?").setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            SendYappyLink();
                        }
                    }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // User cancelled the dialog
                        }
                    });
                    builder.setTitle("Contact Doesn't Have Yappy");
                    builder.show();
                    // The box is unchecked right after the dialog appears, whatever the answer, so
                    // by the time Yes is tapped SendYappyLink reads it as unchecked and queues the
                    // invite with the flag false.
                    yapMessage.setChecked(false);
                }
            }
        });

        //Handle delete button
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Deletion asks first; the title shows the selected conversation's formatted
                // names.
                new AlertDialog.Builder(getActivity())
                        .setTitle("Are you sure?")
                        .setMessage("Are you sure you want to delete the conversation from " + ConversationAdapter.getInstance().GetSelectedConversation().getFormattedNames() + "?")
                        .setNegativeButton("No", null)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                // The identifier is read before the local delete, so the server
                                // call gets the conversation that was just removed.
                                final String selectedConvo = ConversationAdapter.getInstance().GetSelectedConversation().getUniqueIdentifier();
                                ConversationAdapter.getInstance().deleteSelectedConversation();
                                // The server delete runs on a background-priority thread and its
                                // result is not used; the local removal has already happened.
                                new Thread(new Runnable() {
                                    public void run() {
                                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                                        new ServerCommunicator().DeleteConversation(AccountAdapter.getInstance().GetSelectedAccount().getUniqueIdentifier(), selectedConvo);
                                    }
                                }).start();
                            }
                        }).show();
            }
        });

        //Handle camera button
        cameraButton = layout.findViewById(R.id.btnCamera);
        cameraButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //Check if we have camera permission
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    // Without the permission the click only asks for it with request code 105 and
                    // returns, so the camera toggles only on a later tap once it is granted.
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 105);
                    return;
                }

                //Check if device supports camera
                if(getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) == false){
                    // A device without a camera gets a toast; otherwise the click flips the wanted
                    // camera state through SetIsCameraOn.
                    Toast.makeText(getActivity(),"This device does not have a camera!", Toast.LENGTH_SHORT).show();
                    return;
                }

                //Turn camera on or off
                SetIsCameraOn(!GetIsCameraOn());
            }
        });

        //Gallery Button
        ImageButton galleryButton = layout.findViewById(R.id.btnGallery);
        // Opens an image picker; the chosen image comes back through onActivityResult under
        // SELECT_PHOTO.
        galleryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                photoPickerIntent.setType("image/*");
                startActivityForResult(photoPickerIntent, SELECT_PHOTO);
            }
        });

        //Thumbs up button
        ImageButton thumbsButton = layout.findViewById(R.id.btnThumbsUp);
        // Queues a fixed text with the same save, animate and reset steps as the send button, plus
        // a sound, and leaves the message box untouched.
        thumbsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                boolean yapmode =  yapMessage.isChecked();
                Message msgToSend = new Message(true, "\uD83D\uDC4D", System.currentTimeMillis(), 0, -1, 0, yapmode, 0, false, null, -1);
                msgToSend.setIsQueue(true);
                msgToSend.setMessageID(new Random().nextInt(Integer.MAX_VALUE / 2) + (Integer.MAX_VALUE / 2)); //Random number for ID
                // The sound played is the incoming-message sound.
                SoundPlayer.PlayIncomingMessageSound();
                SaveState(false);
                shouldAnimate = true;
                adapter.AddMessage(msgToSend);
                listview.invalidate();
                mHandler.postDelayed(new Runnable() { //TODO: Think of a better way to remove this delay hack, so that we don't have to have a delay, and just remove it without animation
                    @Override
                    public void run() {
                        shouldAnimate = false;
                        SaveState(false);
                    }
                }, 200);
                Synchronizer.TrySendMessage();
            }
        });

        //Emoji button
        ImageButton emojiButton = layout.findViewById(R.id.btnEmoji);
        // Both this button and the microphone button below only show a toast.
        emojiButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Toast.makeText(getActivity(),"Emoji support coming soon!", Toast.LENGTH_SHORT).show();
            }
        });

        //Microphone button
        ImageButton micButton = layout.findViewById(R.id.btnMic);
        micButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Toast.makeText(getActivity(),"Ability to record and send a sound file coming soon!", Toast.LENGTH_SHORT).show();
            }
        });

        //Have buttons react to focus change on messageBox
        final CheckBox keyBoard = layout.findViewById(R.id.btnKeyboard);
        // The keyboard checkbox mirrors whether the message box has focus.
        message.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                keyBoard.setChecked(b);
            }
        });

        //Show or hide keyboard with the keyboard button
        keyBoard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checking the box focuses the message box and shows the soft keyboard; unchecking
                // hides it and moves focus to the list so the box loses it.
                if(keyBoard.isChecked()){
                    message.requestFocus();
                    Utils.showSoftKeyboard(getActivity(), message);
                } else {
                    Utils.hideSoftKeyboard(getActivity());
                    listview.requestFocus();
                }
            }
        });

        //If hide keyboard by listview height change
        listview.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                // A list more than 100 px shorter than lastListViewHeight is taken as the keyboard
                // showing, so 1600 to 900 px (a 700 px drop) checks the box; otherwise a checked
                // box is cleared. Both branches reset the scroll.
                if(lastListViewHeight - listview.getHeight() > 100){
                    keyBoard.setChecked(true);
                    resetScroll();
                }else if (keyBoard.isChecked()){
                    keyBoard.setChecked(false);
                    resetScroll();
                }
            }
        });

        //Setup scroll actions
        Setup(listview, animationSpeed, true, adapter, new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) { }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Older messages load automatically only when the first row is fully at the top,
                // no refresh is running in the facade or the swipe layout, older messages exist
                // and the fragment is visible.
                if(firstVisibleItem == 0 && totalItemCount > 0 && listview.getChildCount() > 0 && listview.getChildAt(0).getTop() == 0 && !MessengerFacade.IsMessageRefreshing && !refresh.isRefreshing() && MessengerFacade.HasOlder && isVisible()){
                    refresh.setRefreshing(true);
                    CallRefresh();
                }
            }
        });

        //Camera Stuff
        cameraScrollView = layout.findViewById(R.id.cameraScrollView);
        // The preview view is also the shutter: a tap takes a picture.
        cameraSurfaceView = layout.findViewById(R.id.cameraView);
        cameraSurfaceView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The scroll view's size is read on the UI thread before the capture, because
                // CropImage needs the visible preview size and runs later on a worker thread.
                final int width = cameraScrollView.getWidth();
                final int height = cameraScrollView.getHeight();
                camera.takePicture(null, null, new Camera.PictureCallback() {
                    public void onPictureTaken(final byte[] data, Camera camera) {
                        // Decoding, cropping, JPEG compression and the file write run off the UI
                        // thread.
                        new Thread(new Runnable() {
                            public void run() {

                                try {
                                    // createImageFile also sets mCurrentPhotoPath, which the write
                                    // below and the attachment URI both use. Without a file there
                                    // is no path, so nothing is written or sent.
                                    createImageFile();
                                } catch (IOException e1) {
                                    e1.printStackTrace();
                                    mCurrentPhotoPath = null;
                                }

                                // The display rotation at capture time selects both the crop axis
                                // and the turn applied in CropImage.
                                int rotation = ((WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
                                final byte[] croppedData = CropImage(data, rotation, width, height);
                                // When createImageFile failed the path is null, and new
                                // FileOutputStream(null) throws NullPointerException, which the
                                // catch below handles.
                                FileOutputStream outStream = null;
                                try{
                                    // Write to SD Card
                                    outStream = new FileOutputStream(mCurrentPhotoPath);
                                    outStream.write(croppedData);
                                    outStream.close();
                                } catch (FileNotFoundException e){
                                    e.printStackTrace();
                                } catch (NullPointerException e){
                                    e.printStackTrace();
                                } catch (IOException e){
                                    e.printStackTrace();
                                }

                                // The camera is turned off through mHandler because SetIsCameraOn
                                // changes views and must run on the UI thread.
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        SetIsCameraOn(false);
                                    }
                                });

                                if(mCurrentPhotoPath == null){ return; }
                                // The saved file's URI is queued as the attachment, and whatever
                                // is typed in the message box goes with it as text; the box is not
                                // cleared here.
                                final Uri photoUri = Uri.fromFile(new File(mCurrentPhotoPath));
                                final Message msgToSend = new Message(true, message.getText().toString().trim(), System.currentTimeMillis(), 0, -1, 1, yapMessage.isChecked(), 0, false, null, -1);
                                msgToSend.setIsQueue(true);
                                msgToSend.setQueueAttachmentURI(photoUri.toString());
                                msgToSend.setNumAttachments(1);
                                msgToSend.setMessageID(new Random().nextInt(Integer.MAX_VALUE / 2) + (Integer.MAX_VALUE / 2)); //Random number for ID
                                msgToSend.setUploadPercent(0f);
                                msgToSend.setIsMMS(true);
                                // The adapter add is posted to the UI thread, and the send after it
                                // (the sender reads the stored queue). The 200 ms reset below is
                                // also posted, so it runs after the add.
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        SaveState(false);
                                        shouldAnimate = true;
                                        adapter.AddMessage(msgToSend);
                                        Synchronizer.TrySendMessage();
                                    }
                                });

                                mHandler.postDelayed(new Runnable() { //TODO: Think of a better way to remove this delay hack, so that we don't have to have a delay, and just remove it without animation
                                    @Override
                                    public void run() {
                                        shouldAnimate = false;
                                        SaveState(false);
                                    }
                                }, 200);
                            }
                        }).start();
                    }
                });
            }
        });

        // A restored "on" state is posted so the preview opens after onCreateView returns and the
        // view is attached; onResume calls SetIsCameraOn as well, and that second call skips
        // opening when the camera is already open.
        if(GetIsCameraOn()){
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    SetIsCameraOn(GetIsCameraOn());
                }
            });
        }else{
            SetIsCameraOn(GetIsCameraOn());
        }

        return layout;
    }

    /**
     * Handles the image picker result and the photo result; a cancelled pick or any other request
     * code adds nothing.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch(requestCode) {
            case SELECT_PHOTO:
                if(resultCode == Activity.RESULT_OK){
                    // The picker's content URI is queued as is, with the typed text, one
                    // attachment and the MMS flag.
                    Uri selectedImage = data.getData();
                    final Message msgToSend = new Message(true, message.getText().toString().trim(), System.currentTimeMillis(), 0, -1, 1, yapMessage.isChecked(), 0, false, null, -1);
                    msgToSend.setIsQueue(true);
                    msgToSend.setQueueAttachmentURI(selectedImage.toString());
                    msgToSend.setNumAttachments(1);
                    msgToSend.setMessageID(new Random().nextInt(Integer.MAX_VALUE / 2) + (Integer.MAX_VALUE / 2)); //Random number for ID
                    msgToSend.setUploadPercent(0f);
                    msgToSend.setIsMMS(true);
                    SaveState(false);
                    shouldAnimate = true;
                    adapter.AddMessage(msgToSend);
                    // A new Handler is used here; onActivityResult runs on the UI thread, so it
                    // posts to the same looper as mHandler.
                    new Handler().postDelayed(new Runnable() { //TODO: Think of a better way to remove this delay hack, so that we don't have to have a delay, and just remove it without animation
                        @Override
                        public void run() {
                            shouldAnimate = false;
                            SaveState(false);
                        }
                    }, 200);
                    Synchronizer.TrySendMessage();
                }
                break;
            case REQUEST_TAKE_PHOTO:
                if(resultCode == Activity.RESULT_OK){
                    // Built from mCurrentPhotoPath, which is why that path is kept in instance
                    // state across the external capture.
                    Uri selectedImage = Uri.fromFile(new File(mCurrentPhotoPath));
                    // Portrait gives 90 and every other orientation 0.
                    float rotation = 0;
                    switch(getActivity().getResources().getConfiguration().orientation){
                        case Configuration.ORIENTATION_PORTRAIT:
                            rotation = 90;
                            break;
                        default:
                            rotation = 0;
                            break;
                    }
                    final Message msgToSend = new Message(true, message.getText().toString().trim(), System.currentTimeMillis(), 0, -1, 1, yapMessage.isChecked(), 0, false, null, -1);
                    msgToSend.setIsQueue(true);
                    // The rotation is appended after a caret; being a float it prints as "90.0",
                    // so a portrait shot is queued as the file URI followed by "^90.0".
                    msgToSend.setQueueAttachmentURI(selectedImage.toString()+"^"+rotation);
                    msgToSend.setNumAttachments(1);
                    msgToSend.setMessageID(new Random().nextInt(Integer.MAX_VALUE / 2) + (Integer.MAX_VALUE / 2)); //Random number for ID
                    msgToSend.setUploadPercent(0f);
                    msgToSend.setIsMMS(true);
                    SaveState(false);
                    shouldAnimate = true;
                    adapter.AddMessage(msgToSend);
                    new Handler().postDelayed(new Runnable() { //TODO: Think of a better way to remove this delay hack, so that we don't have to have a delay, and just remove it without animation
                        @Override
                        public void run() {
                            shouldAnimate = false;
                            SaveState(false);
                        }
                    }, 200);
                    Synchronizer.TrySendMessage();
                }
                break;
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getActivity().getMenuInflater().inflate(R.menu.menu_message, menu);
        menu.setHeaderTitle("Message Options");
        // The long-pressed row's position indexes the adapter directly.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        final Message selectedMessage = (Message)adapter.getItem(info.position);
        //Resend is only offered for own messages in state 2
        if(selectedMessage.getFromMe() == false || selectedMessage.getState() != 2){
            // Hides the item at index 2 of the inflated menu, so that menu's item order has to
            // keep resend in that place.
            menu.getItem(2).setVisible(false);
        }
    }

    /**
     * Handles resend, copy and delete for the long-pressed row; other items go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        switch (item.getItemId()) {
            case R.id.resendMessage:
                // Resend removes the old row and queues a copy with a fresh timestamp and random
                // ID, keeping its text and yapMessage flag.
                final Message oldMessage = (Message)adapter.getItem(info.position);
                adapter.RemoveMessage(oldMessage);
                final Message msgToSend = new Message(true, oldMessage.getText().toString().trim(), System.currentTimeMillis(), 0, -1, 1, oldMessage.getYapMessage(), 0, false, null, -1);
                msgToSend.setIsQueue(true);
                // The attachment URI, MMS flag and zero upload percent are copied only when the
                // old message had a non-empty URI; the attachment count is always copied.
                if(oldMessage.getQueueAttachmentURI() != null && oldMessage.getQueueAttachmentURI().length() > 0){
                    msgToSend.setQueueAttachmentURI(oldMessage.getQueueAttachmentURI());
                    msgToSend.setIsMMS(true);
                    msgToSend.setUploadPercent(0f);
                }
                msgToSend.setNumAttachments(oldMessage.getNumAttachments());
                msgToSend.setMessageID(new Random().nextInt(Integer.MAX_VALUE / 2) + (Integer.MAX_VALUE / 2)); //Random number for ID
                SaveState(false);
                shouldAnimate = true;
                adapter.AddMessage(msgToSend);
                new Handler().postDelayed(new Runnable() { //TODO: Think of a better way to remove this delay hack, so that we don't have to have a delay, and just remove it without animation
                    @Override
                    public void run() {
                        shouldAnimate = false;
                        SaveState(false);
                    }
                }, 200);
                Synchronizer.TrySendMessage();
                return true;
            // Copies only the text of the message, not its attachment.
            case R.id.copyText:
                Message selectedMessage = (Message)adapter.getItem(info.position);
                putText(selectedMessage.getText());
                return true;
            // Deletes locally first, then tells the server on a background-priority thread.
            case R.id.deleteMessage:
                final Message toDelete = (Message)adapter.getItem(info.position);
                adapter.RemoveMessage(toDelete);
                // Both identifiers are read on the UI thread before the thread starts.
                final String deviceID = AccountAdapter.getInstance().GetSelectedAccount().getUniqueIdentifier();
                final String contact = ConversationAdapter.getInstance().GetSelectedConversation().getUniqueIdentifier();
                new Thread(new Runnable() {
                    public void run() {
                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                        new ServerCommunicator().DeleteMessage(deviceID, contact, toDelete);
                    }
                }).start();
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * NewApi is suppressed because the newer clipboard class is only reached past the SDK check.
     */
    @SuppressLint("NewApi")
    public void putText(String value) {
        // Before HONEYCOMB only the android.text clipboard exists; after it the text is put in a
        // ClipData labelled "simple text".
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(value);
        } else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            android.content.ClipData clip = android.content.ClipData.newPlainText("simple text",value);
            clipboard.setPrimaryClip(clip);
        }
    }

    /**
     * Adds the invite straight to the adapter without the save and animation steps the other sends
     * use.
     */
    private void SendYappyLink(){
        final boolean isYapMessage =  yapMessage.isChecked();
        // The invite link is queued like a typed message, so the server's copy replaces it.
        final Message toSend = new Message(true, "Check out the Android app Yappy - https://play.google.com/store/apps/details?id=com.midador.endlessjabber", System.currentTimeMillis(), 0, -1, 0, isYapMessage, 0, false, null, -1);
        toSend.setIsQueue(true);
        toSend.setMessageID(new Random().nextInt(Integer.MAX_VALUE / 2) + (Integer.MAX_VALUE / 2));
        adapter.AddMessage(toSend);
        Synchronizer.TrySendMessage();
    }

    /**
     * Binds the header, the yapMessage default and the linguistics button to the selected
     * conversation, then starts a message refresh; it runs on every resume and conversation
     * change.
     */
    private void SetConversation(){
        final Conversation myConvo = ConversationAdapter.getInstance().GetSelectedConversation();
        // With nothing selected the header, buttons and messages are left as they were.
        if(myConvo == null){ return; }
        final TextView title = layout.findViewById(R.id.action_bar_title);
        final TextView subtitle = layout.findViewById(R.id.action_bar_subtitle);
        final ImageButton btnLinguistics = layout.findViewById(R.id.btnLinguistics);
        // The button is hidden and given an empty listener first, so stats from the previous
        // conversation cannot show while the new ones load.
        if(btnLinguistics != null){
            btnLinguistics.setVisibility(View.INVISIBLE);
            btnLinguistics.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { }
            });
        }
        if(title != null){
            title.setText(myConvo.getFormattedNames());
            if(subtitle != null){
                //Show correct number or hide
                if(myConvo.getFormattedNames().compareTo(myConvo.getFormattedNumbers()) != 0 && myConvo.getFormattedNumbers().length() > 0){
                    // The numbers line shows only when it differs from the names and is not empty;
                    // a contact whose names string equals its numbers string gets no subtitle.
                    subtitle.setText(myConvo.getFormattedNumbers());
                    subtitle.setVisibility(View.VISIBLE);
                }else{
                    subtitle.setText(null);
                    subtitle.setVisibility(View.GONE);
                }
            }
        }

        if(yapMessage != null){
            // Checked by default only when the contact has the capability and the stored default
            // is on.
            yapMessage.setChecked(myConvo.getHasYappy() && PreferenceStorage.GetYapMessageDefault(getActivity()) ? true : false);
        }

        //Get the linguistics from the server
        final String deviceID = AccountAdapter.getInstance().GetSelectedAccount().getUniqueIdentifier();
        final String contact = myConvo.getUniqueIdentifier();
        // Looks for stored linguistics first, fetches them from the server only when none are
        // stored, and stores a fetched result for next time.
        new Thread(new Runnable() {
            public void run() {
                if(getActivity() == null) { return; }

                //Check local first
                YappyDatabaseHelper dbh = new YappyDatabaseHelper(EJApp.getAppContext());
                Linguistics linguistics = dbh.GetLinguistics(contact);

                //If not found, get from server and save to local
                if(linguistics == null){
                    linguistics = new ServerCommunicator().GetLinguistics(deviceID, contact);
                    if(linguistics != null){ dbh.AddOrUpdateLinguistics(contact, linguistics); }
                }

                //Make sure the user didnt move on
                if(getActivity() == null) { return; }
                // After the fetch it checks again that the fragment still has an activity, is
                // visible and that the same conversation is still selected, so a late result is
                // not drawn on another chat.
                if(linguistics != null && IsVisible && ConversationAdapter.getInstance().GetSelectedConversation() != null && ConversationAdapter.getInstance().GetSelectedConversation().getUniqueIdentifier() == contact){
                    Drawable resourceImage = getResources().getDrawable(R.drawable.neutral);

                    // Sentiment buckets: at least 3 very positive, 1 to below 3 positive, 0.5 to
                    // below 1 slightly positive, -0.5 to below 0.5 neutral, -1 to below -0.5
                    // slightly negative, -3 to below -1 negative, below -3 very negative; 0.7
                    // gives slightly positive and exactly -1.0 gives slightly negative.
                    if(linguistics.ReceivedSentimentLevel >= 3.0){
                        resourceImage = getResources().getDrawable(R.drawable.very_positive);
                    } else if(linguistics.ReceivedSentimentLevel >= 1.0){
                        resourceImage = getResources().getDrawable(R.drawable.positive);
                    } else if(linguistics.ReceivedSentimentLevel >= 0.5){
                        resourceImage = getResources().getDrawable(R.drawable.slightly_positive);
                    } else if(linguistics.ReceivedSentimentLevel >= -0.5){
                        resourceImage = getResources().getDrawable(R.drawable.neutral);
                    } else if(linguistics.ReceivedSentimentLevel >= -1.0){
                        resourceImage = getResources().getDrawable(R.drawable.slightly_negative);
                    } else if(linguistics.ReceivedSentimentLevel >= -3.0){
                        resourceImage = getResources().getDrawable(R.drawable.negative);
                    } else{
                        resourceImage = getResources().getDrawable(R.drawable.very_negative);
                    }

                    // myHandler is null after onDestroy, so the icon update is skipped once the
                    // fragment is gone.
                    if(myHandler != null){
                        final Drawable finalImage = resourceImage;
                        myHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(IsVisible && btnLinguistics != null){
                                    btnLinguistics.setImageDrawable(finalImage);
                                    btnLinguistics.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    }

                    //Add click listener to show stats
                    if(btnLinguistics == null) { return; }
                    // The final copy lets the click listener keep the fetched stats after the
                    // worker finishes.
                    final Linguistics finalLinguistics = linguistics;
                    btnLinguistics.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The first participant's name labels the other side in every line of
                            // the dialog.
                            String theirName = myConvo.getParticipants()[0].getName();
                            StringBuilder builder = new StringBuilder();
                            builder.append("<br/><b>Messages Sent</b><br/>");
                            builder.append(theirName + " : " + NumberFormat.getNumberInstance(Locale.US).format(finalLinguistics.ReceivedCount) + " messages" + "<br/>");
                            builder.append("You: " + NumberFormat.getNumberInstance(Locale.US).format(finalLinguistics.SentCount) + " messages" + "<br/>");
                            builder.append("<br/><b>Average Message Length</b><br/>");
                            builder.append(theirName + ": " + finalLinguistics.ReceivedAverageWordLength + " words" + "<br/>");
                            builder.append("You: " + finalLinguistics.SentAverageWordLength + " words" + "<br/>");

                            // Integer seconds are split into minutes and remaining seconds: 125
                            // gives "2 min, 5 sec", and 45 gives only "45 sec" because a zero
                            // minute part is left out.
                            int receivedMins = Math.round(finalLinguistics.ReceivedAverageResponseTimeInSec / 60);
                            int receivedSecs = finalLinguistics.ReceivedAverageResponseTimeInSec % 60;
                            int sentMins = Math.round(finalLinguistics.SentAverageResponseTimeInSec / 60);
                            int sentSecs = finalLinguistics.SentAverageResponseTimeInSec % 60;
                            builder.append("<br/><b>Average Response Time</b><br/>");
                            builder.append(theirName + ": " + (receivedMins > 0 ? (receivedMins + " min, ") : "") + receivedSecs + " sec" + "<br/>");
                            builder.append("You: " + (sentMins > 0 ? (sentMins + " min, ") : "") + sentSecs + " sec" + "<br/>");


                            // Same thresholds as the icon buckets above, turned into words for the
                            // contact's messages.
                            String receivedOverall = "Neutral";
                            if(finalLinguistics.ReceivedSentimentLevel >= 3.0){ receivedOverall = "Very Positive"; }
                            else if(finalLinguistics.ReceivedSentimentLevel >= 1.0){ receivedOverall = "Positive"; }
                            else if(finalLinguistics.ReceivedSentimentLevel >= 0.5){ receivedOverall = "Slightly Positive"; }
                            else if(finalLinguistics.ReceivedSentimentLevel >= -0.5){ receivedOverall = "Neutral"; }
                            else if(finalLinguistics.ReceivedSentimentLevel >= -1.0){ receivedOverall = "Slightly Negative"; }
                            else if(finalLinguistics.ReceivedSentimentLevel >= -3.0){ receivedOverall = "Negative"; }
                            else{ receivedOverall = "Very Negative"; }

                            // And the same thresholds again for the user's own messages.
                            String sentOverall = "Neutral";
                            if(finalLinguistics.SentSentimentLevel >= 3.0){ sentOverall = "Very Positive"; }
                            else if(finalLinguistics.SentSentimentLevel >= 1.0){ sentOverall = "Positive"; }
                            else if(finalLinguistics.SentSentimentLevel >= 0.5){ sentOverall = "Slightly Positive"; }
                            else if(finalLinguistics.SentSentimentLevel >= -0.5){ sentOverall = "Neutral"; }
                            else if(finalLinguistics.SentSentimentLevel >= -1.0){ sentOverall = "Slightly Negative"; }
                            else if(finalLinguistics.SentSentimentLevel >= -3.0){ sentOverall = "Negative"; }
                            else{ sentOverall = "Very Negative"; }

                            builder.append("<br/><b>Overall Sentiment</b> (AFINN)<br/>");
                            builder.append(theirName + ": " + receivedOverall + "<br/>");
                            builder.append("You: " + sentOverall + "<br/>");

                            AlertDialog.Builder alertbox = new AlertDialog.Builder(getActivity());
                            // The builder holds bold tags and br breaks, which Html.fromHtml turns
                            // into styled text for the dialog.
                            alertbox.setMessage(Html.fromHtml(builder.toString()));
                            alertbox.setTitle("Chat Linguistics Analysis")
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface arg0, int arg1) { }
                            }); alertbox.create().show();
                        }
                    });
                }
            }
        }).start();

        // Loads the selected conversation's messages; progress comes back through the
        // RefreshMessages callback.
        MessengerFacade.RefreshMessages(getActivity(), myConvo);
    }

    /**
     * Drops view, adapter and handler references; the null myHandler makes the linguistics worker
     * skip its post.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        layout = null;
        toolbar = null;
        myHandler = null;
        hide = null;
        adapter = null;
        refresh = null;
        message = null;
        empty = null;
        yapMessage = null;
    }

    /**
     * Detaches animations and undoes both subscriptions made in onCreateView.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        DetachAnimations();
        ConnectivityMonitor.UnSubscribe(this);
        MessengerFacade.UnSubscribe(this);
    }

    /**
     * Resume restores the connection bar, navigation icon, animations, header and camera for the
     * current state.
     */
    @Override
    public void onResume() {
        super.onResume();
        UpdateConnectionStatus(ConnectivityMonitor.isConnected);
        FixOrientation();
        Animate();
        SetConversation();
        // IsBackground is cleared before UpdateReadStatus, which only clears unread state when it
        // is false.
        IsBackground = false;
        UpdateReadStatus();
        // A camera released in onPause is reopened here because isCameraOn kept its value.
        SetIsCameraOn(isCameraOn);
        // A new handler is created on every resume; the linguistics worker started by
        // SetConversation above checks it for null later.
        myHandler = new Handler();
    }

    /**
     * Only the Camera object is released; isCameraOn stays as it was so onResume can reopen the
     * preview.
     */
    @Override
    public void onPause() {
        super.onPause();
        IsBackground = true;
        if(camera != null){
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Casts the host to MessengerActivity; outside tablet landscape the toolbar gets a back arrow
     * that calls the activity's onBackPressed.
     */
    public void FixOrientation(){
        if(((MessengerActivity)getActivity()).IsTabletLandscape == false){
            toolbar.setNavigationIcon(R.drawable.ic_menu_back);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MessengerActivity)getActivity()).onBackPressed();
                }
            });
        }else{
            // In tablet landscape no navigation icon is shown.
            toolbar.setNavigationIcon(null);
        }
    }

    /**
     * Connectivity changes go through the same path as the checks in onCreateView and onResume.
     */
    @Override
    public void ConnectivityChanged(Boolean isConnectedChanged) {
        UpdateConnectionStatus(isConnectedChanged);
    }

    /**
     * Offline shows a red "No Internet Connection" bar; back online, a visible bar turns blue with
     * "Connected" and is hidden after 2000 ms.
     */
    public void UpdateConnectionStatus(Boolean isConnected){
        final RelativeLayout bar = layout.findViewById(R.id.ConnectionNotification);
        TextView barText = layout.findViewById(R.id.ConnectionText);
        // Without the bar in the layout nothing is changed.
        if(bar == null){ return; }
        if(isConnected == false){
            bar.setVisibility(View.VISIBLE);
            // 30 dp converted with the screen density, so at density 3.0 the bar is 90 px tall.
            bar.getLayoutParams().height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30,getActivity().getResources().getDisplayMetrics());
            bar.setBackgroundColor(Color.parseColor("#F44336"));
            barText.setText("No Internet Connection");
            // Going offline cancels a pending hide so the red bar stays up.
            if(hide != null){
                myHandler.removeCallbacks(hide);
            }
        }else{
            // A bar that is already hidden stays hidden when the connection returns.
            if(bar.getVisibility() == View.VISIBLE){
                bar.setBackgroundColor(Color.parseColor("#2196F3"));
                barText.setText("Connected");
                if(hide == null){
                    hide = new Runnable() {
                        @Override
                        public void run() {
                            bar.setVisibility(View.GONE);
                        }
                    };
                }
                // Reuses the single hide runnable, so a later drop can cancel it.
                myHandler.postDelayed(hide, 2000);
            }
        }
    }

    //Events
    @Override
    public void RefreshAccount(Boolean IsRefreshing) { }
    @Override
    public void RefreshConversation(Boolean IsRefreshing) { }

    /**
     * Called by the facade, possibly off the UI thread, so view work is posted to myHandler.
     */
    @Override
    public void RefreshMessages(final Boolean IsRefreshing) {
        // Stored before posting so the delayed check sees the latest value, even if refreshing
        // stopped in the meantime.
        IsRefreshingInProgress = IsRefreshing;
        myHandler.post(new Runnable() {
            public void run() {
                if(refresh != null){
                    //If turning refresh on, only show the spinner after a delay if still refreshing
                    //If turning refresh off, the change happens immediately
                    if(IsRefreshing == true){
                        // The spinner appears only if refreshing is still on after 500 ms, so a
                        // refresh finishing in 300 ms never shows it; turning it off is immediate.
                        myHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(IsRefreshingInProgress && refresh != null){ refresh.setRefreshing(true); }
                            }
                        }, 500);
                    }else{
                        refresh.setRefreshing(IsRefreshing);
                    }
                }
                // Read status is updated both here on the UI thread and directly below.
                UpdateReadStatus();
                if(empty != null){
                    // The empty view hides while refreshing and shows afterwards only when the
                    // adapter has no rows.
                    if(IsRefreshing == true){
                        empty.setVisibility(View.INVISIBLE);
                    } else if(adapter.getCount() == 0){
                        empty.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        UpdateReadStatus();
    }

    /**
     * Updates the shared visibility flag; becoming visible clears unread state and becoming hidden
     * turns the camera off.
     */
    public void SetIsVisible(Boolean isVisible){
        IsVisible = isVisible;
        if(IsVisible == true){
            UpdateReadStatus();
        }
        if(isVisible == false){
            SetIsCameraOn(false);
        }
    }

    /**
     * Return the wanted camera state, and apply a new one by opening or releasing the Camera
     * object.
     */
    protected boolean GetIsCameraOn(){ return isCameraOn; }
    protected void SetIsCameraOn(boolean cameraOn) {
        if(cameraOn == false && isCameraOn == false){ return; } //If we are not turning on, and already off, skip
        // The flag is set before opening, so when Camera.open fails it stays true while no camera
        // is open.
        isCameraOn = cameraOn;
        if(isCameraOn == true){
            // An already open camera only has the flag set, which is how the second call after a
            // restore passes without effect.
            if(camera == null){
                try{
                    camera = Camera.open();
                }catch (Exception e){
                    Toast.makeText(getActivity(),"Camera not available!", Toast.LENGTH_SHORT).show();
                    System.err.println(e);
                    return;
                }

                cameraButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_camera_on));
                cameraScrollView.setVisibility(View.VISIBLE);
                // This fragment registers as the surface callback so surfaceCreated and
                // surfaceDestroyed follow the holder.
                cameraSurfaceHolder = cameraSurfaceView.getHolder();
                cameraSurfaceHolder.addCallback(this);
                // SURFACE_TYPE_PUSH_BUFFERS is the holder type the old Camera preview API uses.
                cameraSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
                try {
                    // The zero arguments are not used by surfaceChanged, which sizes the preview
                    // from the layout and the display rotation before the preview starts.
                    surfaceChanged(cameraSurfaceHolder,0,0,0);
                    camera.setPreviewDisplay(cameraSurfaceHolder);
                    camera.startPreview();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }else{
            //Set icon, make invisible, and free up camera object
            cameraButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_camera));
            // Hides the preview, releases the camera and removes the callback so the old holder no
            // longer calls into this fragment.
            cameraScrollView.setVisibility(View.GONE);
            if(camera != null){
                camera.stopPreview();
                camera.release();
                camera = null;
            }

            if(cameraSurfaceHolder != null){
                cameraSurfaceHolder.removeCallback(this);
                cameraSurfaceHolder = null;
            }
        }
    }

    /**
     * Acts only when visible and in the foreground and when the selected conversation has unread
     * messages.
     */
    private void UpdateReadStatus(){
        if(IsVisible && !IsBackground){
            Conversation selected = ConversationAdapter.getInstance().GetSelectedConversation();
            if(selected != null && selected.getNumberUnread() > 0){
                // Clears the notification whose ID is the conversation's row ID cast to int, then
                // marks the conversation read.
                NotificationManager.ClearNotification((int) selected.getUniqueRowID());
                ConversationAdapter.getInstance().SetRead(selected);
            }
        }
    }

    /**
     * Posted to myHandler so the view work runs on the UI thread.
     */
    @Override
    public void ChangeConversation() {
        myHandler.post(new Runnable() {
            @Override
            public void run() {
                // A null message box means the views were already released, so the switch is
                // skipped.
                if(message == null){ return; }
                message.setText(null);
                // The new conversation opens pinned to the bottom with the draft cleared, before
                // SetConversation binds it and ClearOld runs.
                isBottomAnchored = true;
                justCreated = true;
                SetConversation();
                ClearOld();
            }
        });
    }

    /**
     * An image that finished loading changes row heights, so the list re-anchors unless the user
     * is scrolling.
     */
    @Override
    public void MessageImageLoaded() {
        if(isScrolling == false){
            resetScroll();
        }
    }

    private void CallRefresh(){
        // Without older messages there is nothing to load, so a spinner started by a pull is stopped.
        if(MessengerFacade.HasOlder == false){ refresh.setRefreshing(false); return; }
        // Loads older messages for the selected conversation; the spinner is turned off when
        // RefreshMessages reports false.
        MessengerFacade.LoadOlderMessages(getActivity(), ConversationAdapter.getInstance().GetSelectedConversation());
    }

    //Used for taking pictures
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        // The prefix uses the current time in yyyyMMdd_HHmmss form with Locale.US so the digits
        // are ASCII.
        String imageFileName = "Yappy_" + timeStamp;
        // createTempFile adds a generated part between prefix and suffix, so two shots in the same
        // second get different files in the public Pictures directory.
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)      /* directory */
        );

        // Remember the path the photo gets written to
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Attaches the preview once the surface exists; an IOException leaves the preview off.
     */
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (IOException e) { }
    }

    /**
     * Sizes the scroll view, the surface and the camera preview for the current display rotation,
     * then restarts the preview.
     */
    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        //If the camera is being used, and not dead, we need to update it to the proper settings
        if (cameraSurfaceHolder.getSurface() == null || camera == null || cameraScrollView == null){ return; }

        // If preview changes or rotate, take care of those here:
        try {
            // The preview is stopped before its parameters change; any exception from stopping is
            // ignored.
            camera.stopPreview();
        } catch (Exception e){ }

        // Any exception in this block, including when no preview size fits, is caught and ignored,
        // and the preview stays stopped.
        try {
            Camera.Parameters parameters = camera.getParameters();
            // The layout's width is the limit a preview size's height must fit within.
            int maxHeight = layout.getWidth();
            int rotation = ((WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)cameraScrollView.getLayoutParams();
            LinearLayout.LayoutParams surfaceParams = (LinearLayout.LayoutParams)cameraSurfaceView.getLayoutParams();
            Camera.Size proposedSize = null;
            // Takes the first supported size, in the list's own order, whose height fits the
            // layout width.
            for (Camera.Size size : camera.getParameters().getSupportedPreviewSizes()) {
                if(size.height <= maxHeight){
                    proposedSize = size;
                    break;
                }
            }

            //You need to set the preview layout size depending on the orientation
            switch(rotation){
                // At 180 the surface is given the size's width and height swapped, with display
                // orientation 270.
                case Surface.ROTATION_180:
                    params.height = (int)(maxHeight * ((float)proposedSize.height / (float)proposedSize.width));
                    cameraScrollView.setLayoutParams(params);
                    //Have the surfaceview be the proper width
                    surfaceParams.width = proposedSize.height;
                    surfaceParams.height = proposedSize.width;
                    cameraSurfaceView.setLayoutParams(surfaceParams);
                    //Set the camera to draw at the right size
                    parameters.setPreviewSize(proposedSize.width, proposedSize.height);
                    camera.setDisplayOrientation(270);
                    break;
                // At 270 the size is used unswapped, the scroll view height uses the
                // width-over-height ratio, and display orientation is 180.
                case Surface.ROTATION_270:
                    params.height = (int)((float)maxHeight * ((float)proposedSize.width / (float)proposedSize.height));
                    cameraScrollView.setLayoutParams(params);
                    //Have the surfaceview be the proper width
                    surfaceParams.width = proposedSize.width;
                    surfaceParams.height = proposedSize.height;
                    cameraSurfaceView.setLayoutParams(surfaceParams);
                    //Set the camera to draw at the right size
                    parameters.setPreviewSize(proposedSize.width, proposedSize.height);
                    camera.setDisplayOrientation(180);
                    break;
                // At 90 the sizing matches 270, with display orientation 0.
                case Surface.ROTATION_90:
                    params.height = (int)((float)maxHeight * ((float)proposedSize.width / (float)proposedSize.height));
                    cameraScrollView.setLayoutParams(params);
                    //Have the surfaceview be the proper width
                    surfaceParams.width = proposedSize.width;
                    surfaceParams.height = proposedSize.height;
                    cameraSurfaceView.setLayoutParams(surfaceParams);
                    //Set the camera to draw at the right size
                    parameters.setPreviewSize(proposedSize.width, proposedSize.height);
                    camera.setDisplayOrientation(0);
                    break;
                case Surface.ROTATION_0:
                    // At 0, a 1920x1080 size with a 1080 px layout gives a scroll view height of
                    // 1080*1080/1920 = 607, a 1080x1920 surface and display orientation 90.
                    params.height = (int)(maxHeight * ((float)proposedSize.height / (float)proposedSize.width));
                    cameraScrollView.setLayoutParams(params);
                    //Have the surfaceview be the proper width
                    surfaceParams.width = proposedSize.height;
                    surfaceParams.height = proposedSize.width;
                    cameraSurfaceView.setLayoutParams(surfaceParams);
                    //Set the camera to draw at the right size
                    parameters.setPreviewSize(proposedSize.width, proposedSize.height);
                    camera.setDisplayOrientation(90);
                    break;
            }

            // Parameters are applied before the preview display is set and the preview is started
            // again.
            camera.setParameters(parameters);
            camera.setPreviewDisplay(cameraSurfaceHolder);
            camera.startPreview();

            // For the ROTATION_0 example the surface width 1080 gives a scroll to 540, which
            // centres the tall surface inside the shorter scroll view.
            final int finalHeight = surfaceParams.width;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    cameraScrollView.scrollTo(0, finalHeight / 2);
                }
            });
        } catch (Exception e) { }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        if(camera != null){
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Decodes the JPEG, crops the centre to the preview's width-to-height ratio, rotates it for
     * the capture-time display rotation and encodes it again as JPEG.
     */
    private byte[] CropImage(byte[] imageArray, int rotation, int viewWidth, int viewHeight) {
        // The decoded bitmap is recycled once the cropped copy exists.
        Bitmap image = BitmapFactory.decodeByteArray(imageArray, 0, imageArray.length);
        int startWidth = 0, startHeight = 0, targetWidth = image.getWidth(), targetHeight = image.getHeight();

        //Crop to the aspect ratio of the preview
        switch (rotation){
            case Surface.ROTATION_0:
            case Surface.ROTATION_180:
                targetHeight = image.getHeight();
                // Example for ROTATION_0: a 1920x1080 sensor image and a 1080x607 view give
                // targetWidth 1920*607/1080 = 1079. startWidth is then (1920-1079)/2 = 420, which
                // keeps the centre strip.
                targetWidth = (int)((float)image.getWidth() * ((float)viewHeight / (float)viewWidth));
                startHeight = 0;
                startWidth = (image.getWidth() - targetWidth) / 2;
                break;
            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                // In landscape the height is cropped: a 1920x1080 image and a 1920x900 view give
                // targetHeight 1080*900/1920 = 506 and startHeight (1080-506)/2 = 287.
                targetHeight = (int)((float)image.getHeight() * ((float)viewHeight / (float)viewWidth));
                targetWidth = image.getWidth();
                startHeight = (image.getHeight() - targetHeight) / 2;
                startWidth = 0;
                break;
        }

        //Make brand new bitmap
        Bitmap newImg = Bitmap.createBitmap(image, startWidth, startHeight, targetWidth, targetHeight);
        image.recycle();

        //Rotate the cropped image correctly
        switch (rotation){
            // The turns match the preview's display orientation per rotation (0 to 90, 180 to -90
            // which equals 270, 270 to 180), and 90 stays unturned.
            case Surface.ROTATION_0:
                newImg = rotateBitmapZoom(newImg, 90);
                break;
            case Surface.ROTATION_90:
                break;
            case Surface.ROTATION_180:
                newImg = rotateBitmapZoom(newImg, -90);
                break;
            case Surface.ROTATION_270:
                newImg = rotateBitmapZoom(newImg, 180);
                break;
        }

        //Convert image to bytearray
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Quality 100 keeps the JPEG re-encode at the highest setting.
        newImg.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        byte[] byteArray = stream.toByteArray();

        //Cleanup
        newImg.recycle();

        return byteArray;
    }

    /**
     * Rotates the whole bitmap about the origin; createBitmap then fits the output to the turned
     * bounds, so a 90-degree turn of a 1079x1080 crop gives 1080x1079.
     */
    public static Bitmap rotateBitmapZoom(Bitmap bitmap, float angle)
    {
        Matrix matrix = new Matrix();
        // setRotate replaces any earlier transform, and the true flag below turns on filtering
        // while the pixels are resampled.
        matrix.setRotate(angle);

        // RECREATE THE NEW BITMAP
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
