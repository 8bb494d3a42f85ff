/*
 * A single shared list adapter that shows one conversation's messages as chat bubbles in a
 * ListView. getView styles each row by comparing the message with its neighbours: same side, same
 * sender, and less than ten minutes apart puts bubbles in one group with a tight gap, and only the
 * last bubble of a group shows a time label. Methods that change messages (reload, add, remove,
 * mark) update the in-memory list and YappyDatabaseHelper, then refresh through NotifyModified or
 * a post to mHandler, so notifyDataSetChanged runs on that handler's looper. Avatars and
 * attachment images load in AsyncTasks, on a static thread pool from Honeycomb on.
 */
package com.midador.yappy.adapters;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.midador.endlessjabber.EJApp;
import com.midador.endlessjabber.R;
import com.midador.yappy.activities.FullScreenImageActivity;
import com.midador.yappy.dto.Conversation;
import com.midador.yappy.dto.Message;
import com.midador.yappy.dto.Participant;
import com.midador.yappy.utilities.AvatarLoaderTask;
import com.midador.yappy.utilities.LocalMMSLoaderTask;
import com.midador.yappy.utilities.MMSLoaderTask;
import com.midador.yappy.utilities.Utils;
import com.midador.yappy.utilities.YappyDatabaseHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MessagesAdapter extends BaseAdapter implements View.OnClickListener
{
	
	/**
	 * Pixel sizes are computed once at class load from the application's display metrics. DP18 is
	 * the default top gap before a new group of bubbles, and DP2 is the tight gap between bubbles
	 * in one group.
	 */
	private static int DP2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
			EJApp.getAppContext().getResources().getDisplayMetrics()),
			DP18 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18,
					EJApp.getAppContext().getResources().getDisplayMetrics()),
			colorWhite = Color.parseColor("#ffffff"),
			colorBlack = Color.parseColor("#000000"),
			colorMessageTime = Color.parseColor("#addec6"),
			colorMessageTimeMe = Color.parseColor("#848484");
	
	// Give 10 minutes maximum to send two consecutive messages and for them
	// still to be considered the same conversation
	private static long messageDateTimeDiff = 10 * 60 * 1000;
	/**
	 * Shared by every adapter instance and sized to the core count. Loaders started with
	 * executeOnExecutor run here in parallel instead of on AsyncTask's default serial executor.
	 */
	private static ExecutorService executor = Executors.newFixedThreadPool(Utils.getCoresCount());
	/**
	 * Passed to every attachment loader task. It stays null unless the three-argument getInstance
	 * has set it.
	 */
	private IMessageUpdateListener messageUpdateListener;
	private Context context;
	/**
	 * Holds the conversation of the most recent ReloadMessages call. ReloadMessagesInternal drops
	 * any reload, posted or inline, whose conversation no longer matches this one.
	 */
	public Conversation lastConversation;
	/**
	 * Backs every row and position. NotifyModified(true) sorts it by time ascending, but plain
	 * appends are not sorted.
	 */
	private ArrayList<Message> messages = new ArrayList<Message>();
	private YappyDatabaseHelper dbHelper;
	/**
	 * Every deferred refresh and mutation is posted to this handler. Each getInstance call
	 * replaces it.
	 */
	Handler mHandler;
	
	private static MessagesAdapter Instance;
	
	/**
	 * On a new object dbHelper is still null, so the helper is always created here with the
	 * application context. The caller's context is kept only for inflating rows.
	 */
	private MessagesAdapter(Context context)
	{
		this.context = context;
		if (dbHelper == null)
			dbHelper = new YappyDatabaseHelper(EJApp.getAppContext());
	}
	
	/**
	 * Creates the adapter on the first call only, so later contexts are ignored. Every call resets
	 * mHandler to a main-looper handler and keeps any listener set earlier.
	 */
	public static MessagesAdapter getInstance(Context context)
	{
		if (Instance == null)
			Instance = new MessagesAdapter(context);
		Instance.mHandler = new Handler(Looper.getMainLooper());
		return Instance;
	}
	
	/**
	 * Like the one-argument form, but it also replaces the listener and the handler. A handler on
	 * another looper makes NotifyModified and ReloadMessages post their work to that looper.
	 */
	public static MessagesAdapter getInstance(Context context, IMessageUpdateListener messageUpdateListener,
			Handler mHandler)
	{
		if (Instance == null)
			Instance = new MessagesAdapter(context);
		Instance.messageUpdateListener = messageUpdateListener;
		Instance.mHandler = mHandler;
		return Instance;
	}
	
	/**
	 * After this, the next getInstance builds a fresh adapter with an empty list and a new
	 * database helper. The static executor is not affected.
	 */
	public static void KillInstance()
	{
		if (Instance != null)
		{
			Instance = null;
		}
	}
	
	@Override
	public int getCount()
	{
		return messages.size();
	}
	
	@Override
	public Object getItem(int position)
	{
		return messages.get(position);
	}
	
	@Override
	public long getItemId(int position)
	{
		// Past the end this returns -1 instead of throwing, unlike getItem.
		if (position >= messages.size())
			return -1;
		return messages.get(position).getMessageID();
	}
	
	@SuppressLint({
			"NewApi", "InflateParams"
	})
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		
		if (position < 0 || position >= messages.size())
			return null;
		
		// Participants of the selected conversation supply the sender name and avatar. It may be
		// null, and then received rows get no participant and no time label.
		Conversation selectedConversation = ConversationAdapter.getInstance().GetSelectedConversation();
		
		View rowView = convertView;
		
		ViewHolder holder;
		if (rowView == null)
		{
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.list_item_message, null);
			holder = new ViewHolder();
			// Bubble text and attachment decoding are capped at 65% of the list width as it is
			// when the row is inflated. For example, a 1080 px list gives 702 px. Recycled rows
			// keep this value.
			holder.MaxWidth = (int) (parent.getWidth() * 0.65);
			holder.parent = rowView.findViewById(R.id.parentLayout);
			holder.avatar = rowView.findViewById(R.id.avatar);
			holder.message = rowView.findViewById(R.id.message);
			holder.messageTime = rowView.findViewById(R.id.messageTime);
			holder.sendInfo = rowView.findViewById(R.id.sendInfo);
			holder.container = rowView.findViewById(R.id.container);
			holder.image = rowView.findViewById(R.id.image);
			holder.messageContainer = rowView.findViewById(R.id.messageContainer);
			holder.message.setMaxWidth(holder.MaxWidth);
			// Starting at 0 means the first message with an attachment bound to this row gets the
			// loading placeholder.
			holder.loadedImageID = 0;
			holder.upload = rowView.findViewById(R.id.UploadProgress);
			holder.image.setOnClickListener(this);
			rowView.setTag(holder);
			// The image is tagged with the holder so onClick can reach the message through the
			// tapped view.
			holder.image.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) rowView.getTag();
		}
		
		Message message = messages.get(position);
		
		if (message == null)
		{
			holder.avatar.setVisibility(View.INVISIBLE);
			return null;
		}
		
		// Refreshed on every bind, so a tap on a recycled row opens the message it shows now.
		holder.MessageReference = message;
		
		// The row last showed a different message. Hiding the avatar and cancelling its loaders
		// means that, under AsyncTask's cancel contract, a late bitmap for the old message is
		// never delivered into the reused views.
		if (message.getMessageID() != holder.messageID)
		{
			holder.avatar.setVisibility(View.INVISIBLE);
			if (holder.avatarLoader != null)
			{
				holder.avatarLoader.cancel(true);
				holder.avatarLoader = null;
			}
			if (holder.mmsLoader != null)
			{
				holder.mmsLoader.cancel(true);
				holder.mmsLoader = null;
			}
		}
		
		holder.sendInfo.setVisibility(message.getShowInfoOnConversationView() ? View.VISIBLE
				: View.GONE);
		if (message.getShowInfoOnConversationView())
			holder.sendInfo.setText(GetExtraInfoMessage(message));
		
		// Padding and time text are reset on every bind, because recycled rows carry the previous
		// message's values. Time text left empty here makes the label GONE further down.
		holder.container.setPadding(0, DP18, 0, 0);
		
		holder.messageTime.setText(null);
		
		holder.upload.setVisibility(View.GONE);
		
		// Every received row names its sender (the contact number indexes into the participants) for
		// its avatar and the full-screen picture; a row of mine names none.
		Participant[] senders = selectedConversation != null ? selectedConversation.getParticipants() : null;
		// For example, contact number 3 with three participants fails the length check and leaves
		// participant null, so the row gets no avatar and no name.
		holder.participant = !message.getFromMe() && senders != null && senders.length > message.getContactNum()
				? senders[message.getContactNum()] : null;
		
		Message next = null;
		Message last = null;
		
		// The previous and next messages decide grouping: which bubble drawable and gap to use,
		// and whether this bubble shows the time.
		if (position > 0)
			last = messages.get(position - 1);
		
		if (position < messages.size() - 1)
			next = messages.get(position + 1);
		
		if (message.getFromMe())
		{
			
			holder.message.setTextColor(colorBlack);
			((RelativeLayout.LayoutParams) holder.messageContainer.getLayoutParams()).addRule(
					RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			// removeRule exists from API 17. On older versions, adding the rule with 0 clears the
			// opposite alignment a recycled received row may still carry.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			{
				((RelativeLayout.LayoutParams) holder.messageContainer.getLayoutParams())
						.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
			}
			else
			{
				((RelativeLayout.LayoutParams) holder.messageContainer.getLayoutParams()).addRule(
						RelativeLayout.ALIGN_PARENT_LEFT, 0);
			}
			
			if (message.getIsQueue()) // queued message
			{
				holder.message.setTextColor(colorWhite);
				// The upload fraction is scaled to a percent for the bar. For example, 0.42 shows
				// 42, and -1 means no upload is in progress.
				if (message.getUploadPercent() > -1)
				{
					holder.upload.setVisibility(View.VISIBLE);
					holder.upload.setProgress((int) (message.getUploadPercent() * 100));
				}
				// Grouped with the previous bubble only if that one is also mine and less than 10
				// minutes older. For example, 10:00 and 10:05 give this bubble the "_second"
				// drawable and a 2 dp gap, while 10:00 and 10:11 start a new group.
				if (last != null && last.getFromMe()
						&& message.getTime() - last.getTime() < messageDateTimeDiff)
				{
					// state 2 marks a failed send
					if (message.getState() == 2)
						SetBackground(
								holder.messageContainer, ContextCompat.getDrawable(EJApp.getAppContext(),
										R.drawable.message_failed_second));
					else
						SetBackground(
								holder.messageContainer, ContextCompat.getDrawable(EJApp.getAppContext(),
										R.drawable.message_queued_second));
					holder.container.setPadding(0, DP2, 0, 0);
				}
				else
				{
					if (message.getState() == 2)
						SetBackground(
								holder.messageContainer, ContextCompat.getDrawable(EJApp.getAppContext(),
										R.drawable.message_failed));
					else
						SetBackground(
								holder.messageContainer, ContextCompat.getDrawable(EJApp.getAppContext(),
										R.drawable.message_queued));
					holder.messageTime.setTextColor(colorWhite);
				}
			}
			else
			// message from me
			{
				if (last != null && last.getFromMe()
						&& message.getTime() - last.getTime() < messageDateTimeDiff)
				{
					SetBackground(
							holder.messageContainer, ContextCompat.getDrawable(EJApp.getAppContext(),
									R.drawable.message_sent_second));
					holder.container.setPadding(0, DP2, 0, 0);
				}
				else
				{
					SetBackground(
							holder.messageContainer, ContextCompat.getDrawable(EJApp.getAppContext(),
									R.drawable.message_sent));
				}
			}
			
			// Only the last bubble of a group gets a time label: there is no next message, the
			// next one is received, or it comes more than 10 minutes later.
			if (next == null
					|| next.getFromMe() == false
					|| ((next.getFromMe() && next.getTime() - message.getTime() > messageDateTimeDiff)))
			{
				// White time text for pending or failed states: a non-Yappy message in state 0, a
				// Yappy message without a server ID (-1), a failed message, or a queued one.
				// Delivered messages use colorMessageTimeMe.
				if ((message.getState() == 0 && !message.getYapMessage())
						|| (message.getMessageID() == -1 && message.getYapMessage())
						|| message.getState() == 2 || message.getIsQueue())
					holder.messageTime.setTextColor(colorWhite);
				else
					holder.messageTime.setTextColor(colorMessageTimeMe);
				holder.messageTime.setText(GetTimeInfoMessage(message) + " " + GetViewed(message));
			}
		}
		else
		{
			
			holder.message.setTextColor(colorWhite);
			((RelativeLayout.LayoutParams) holder.messageContainer.getLayoutParams()).addRule(
					RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			{
				((RelativeLayout.LayoutParams) holder.messageContainer.getLayoutParams())
						.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			}
			else
			{
				((RelativeLayout.LayoutParams) holder.messageContainer.getLayoutParams()).addRule(
						RelativeLayout.ALIGN_PARENT_RIGHT, 0);
			}
			
			// A received bubble starts a group when there is no previous message, the previous one
			// is mine, it comes from another contact, or it is more than 10 minutes older. Only a
			// group's first bubble gets the avatar and the full-size background.
			if (last == null
					|| last.getFromMe()
					|| last.getContactNum() != message.getContactNum()
					|| message.getTime() - last.getTime() > messageDateTimeDiff)
			{
				holder.sendInfo.setText(GetExtraInfoMessage(message));
				// The avatar loads only when the row was bound to a different message. Rebinding
				// the same message keeps the loaded avatar.
				// A sender out of the participants' range (no holder.participant) skips the avatar.
				if (message.getMessageID() != holder.messageID && holder.participant != null)
				{
					// executeOnExecutor exists from Honeycomb. Older devices fall back to plain
					// execute.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
						holder.avatarLoader = new AvatarLoaderTask(holder.avatar, true)
								.executeOnExecutor(executor, holder.participant.getAvatar());
					else
						holder.avatarLoader = new AvatarLoaderTask(holder.avatar, true).execute(holder.participant.getAvatar());
				}
				SetBackground(
						holder.messageContainer, ContextCompat.getDrawable(EJApp.getAppContext(),
								R.drawable.message_received));
			}
			else
			{
				SetBackground(
						holder.messageContainer, ContextCompat.getDrawable(EJApp.getAppContext(),
								R.drawable.message_received_second));
				holder.container.setPadding(0, DP2, 0, 0);
			}
			// A received group ends, and shows its time label, when the next message is missing,
			// mine, more than 10 minutes later, or from another contact.
			if (next == null
					|| next.getFromMe()
					|| next.getTime() - message.getTime() > messageDateTimeDiff
					|| (!next.getFromMe() && (next.getContactNum() != message.getContactNum())))
			{
				holder.messageTime.setTextColor(colorMessageTime);
				// With a single participant, or with no participant resolved, the label is just
				// the time plus the seen suffix. With no selected conversation the label stays
				// empty and is hidden.
				if (selectedConversation != null)
				{
					// In group conversations the sender's name precedes the time
					holder.messageTime.setText((selectedConversation.getParticipants().length > 1
							&& holder.participant != null ? holder.participant.getName() + " " : "")
							+ GetTimeInfoMessage(message) + " " + GetViewed(message));
				}
			}
		}
		
		if (message.getText() == null)
		{
			holder.message.setVisibility(View.GONE);
		}
		else
		{
			holder.message.setVisibility(View.VISIBLE);
			holder.message.setText(message.getText());
			// Linkify turns web, email, phone and map text into links. The link colour follows the
			// bubble's text colour so links stay readable on both sides.
			Linkify.addLinks(holder.message, Linkify.ALL);
			if (!message.getFromMe())
				holder.message.setLinkTextColor(colorWhite);
			else
				holder.message.setLinkTextColor(colorBlack);
		}
		
		// Recorded after binding, so a later bind of the same message skips the loader
		// cancellation and the avatar reload.
		holder.messageID = message.getMessageID();
		
		holder.messageTime.setVisibility(holder.messageTime.getText().length() == 0 ? View.GONE
				: View.VISIBLE);
		
		if (message.getNumAttachments() == 0)
		{
			holder.image.setVisibility(View.GONE);
		}
		else
		{
			holder.image.setVisibility(View.VISIBLE);
			// The placeholder is shown only when this row last held another message's image, so
			// rebinding the same message does not flash it. The loader still starts again on every
			// bind.
			if (holder.loadedImageID != message.getMessageID())
			{
				holder.image.setImageDrawable(ContextCompat.getDrawable(EJApp.getAppContext(),
						R.drawable.loading));
				holder.loadedImageID = message.getMessageID();
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				// Queued messages decode from their local image URI with the stored rotation.
				// Other messages go through MMSLoaderTask keyed by web ID. Both are limited to
				// MaxWidth.
				if (message.getIsQueue())
				{
					holder.mmsLoader = new LocalMMSLoaderTask(holder.image, message.getCleanImageURI(),
							holder.MaxWidth, true, false, null, messageUpdateListener, message.getDefaultRotation()).executeOnExecutor(
							executor, message.getWebID());
				}
				else
				{
					holder.mmsLoader = new MMSLoaderTask(holder.image, 0, holder.MaxWidth, true, false,
							null, messageUpdateListener).executeOnExecutor(executor, message.getWebID());
				}
			}
			else
			{
				if (message.getIsQueue())
				{
					holder.mmsLoader = new LocalMMSLoaderTask(holder.image,
							message.getCleanImageURI(), holder.MaxWidth, true, false, null,
							messageUpdateListener, message.getDefaultRotation()).execute(message
							.getWebID());
				}
				else
				{
					holder.mmsLoader = new MMSLoaderTask(holder.image, 0, holder.MaxWidth,
							true, false, null, messageUpdateListener).execute(message.getWebID());
				}
			}
		}
		
		if (rowView != null)
		{
			// The first row always gets 18 dp on top and the last row gets 18 dp at the bottom.
			// Other rows lose any bottom padding a recycled last row carried. A single-row list
			// matches position 0 first, so it gets only the top padding.
			if (position == 0)
				holder.container.setPadding(0, DP18, 0, 0);
			else if (position == getCount() - 1)
				holder.container.setPadding(0, holder.container.getPaddingTop(), 0, DP18);
			else
				holder.container.setPadding(0, holder.container.getPaddingTop(), 0, 0);
		}
		
		return rowView;
	}
	
	/**
	 * lastConversation is set before any post. If a second reload for another conversation arrives
	 * before this post runs, the earlier posted reload does nothing. On the handler's own looper
	 * the reload runs inline.
	 */
	public void ReloadMessages(final ArrayList<Message> givenMessages, final boolean canAddToDB,
			final Conversation conversation)
	{
		lastConversation = conversation;
		if (mHandler.getLooper() != Looper.myLooper())
			mHandler.post(new Runnable()
			{
				
				@Override
				public void run()
				{
					ReloadMessagesInternal(givenMessages, canAddToDB, conversation);
				}
			});
		else
			ReloadMessagesInternal(givenMessages, canAddToDB, conversation);
	}
	
	/**
	 * Stores the message under the selected conversation and appends it unsorted. With no
	 * conversation selected nothing is stored or shown.
	 */
	public void AddMessage(Message message)
	{
		if (ConversationAdapter.getInstance().GetSelectedConversation() != null)
		{
			dbHelper.AddMessage(ConversationAdapter.getInstance().GetSelectedConversation()
					.getUniqueRowID(), message);
			messages.add(message);
			NotifyModified(false);
		}
	}
	
	/**
	 * Always persisted, but appended to the visible list only when the row ID matches the selected
	 * conversation. The refresh happens either way.
	 */
	public void AddMessage(long conversationRowID, Message message)
	{
		dbHelper.AddMessage(conversationRowID, message);
		if (ConversationAdapter.getInstance().GetSelectedConversation() != null
				&& ConversationAdapter.getInstance().GetSelectedConversation().getUniqueRowID() == conversationRowID)
		{
			messages.add(message);
		}
		NotifyModified(false);
	}
	
	public void NotifyModified(final boolean sort)
	{
		// Off the handler's looper, the method re-posts itself, so sorting and
		// notifyDataSetChanged always run on that looper.
		if (mHandler.getLooper() != Looper.myLooper())
			mHandler.post(new Runnable()
			{
				
				@Override
				public void run()
				{
					NotifyModified(sort);
				}
				
			});
		else
		{
			if (sort)
				Sort();
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Toggles the details panel under a row and stores the choice on the Message, so getView keeps
	 * it on recycle. The view's tag must be a ViewHolder, and its parent must be a ListView
	 * because its width is used for measuring. Below Honeycomb there is no animation and the
	 * callback runs at once.
	 */
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void SelectMessage(View view, int position, final Runnable AfterMaximize,
			final Runnable AfterMinimize, int duration)
	{
		if (position >= messages.size())
			return;
		
		final ViewHolder holder = (ViewHolder) view.getTag();
		Message message = messages.get(position);
		
		int height = holder.sendInfo.getMeasuredHeight();
		
		if (message.getShowInfoOnConversationView() == false)
		{
			message.setShowInfoOnConversationView(true);
			holder.sendInfo.setText(GetExtraInfoMessage(message));
			
			holder.sendInfo.setVisibility(View.VISIBLE);
			
			// The panel is measured at the list's exact width with unbounded height, so the target
			// height is known even though the panel was GONE when this method was entered.
			int measuredWidth = View.MeasureSpec.makeMeasureSpec(
					((ListView) (view.getParent())).getWidth(), View.MeasureSpec.EXACTLY);
			int measuredHeight = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			
			holder.sendInfo.measure(measuredWidth, measuredHeight);
			height = holder.sendInfo.getMeasuredHeight();
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				LinearInterpolator interpolator = new LinearInterpolator();
				
				// The panel scales in over duration plus 75 ms while sliding down from half its
				// height. Meanwhile the container rises from height to 0, and AfterMaximize runs
				// when the slide ends.
				ObjectAnimator scaleAnimator = ObjectAnimator.ofFloat(holder.sendInfo, "scaleY", 0f, 1f);
				scaleAnimator.setDuration(duration + 75);
				scaleAnimator.setInterpolator(interpolator);
				scaleAnimator.start();
				
				TranslateAnimation anim = new TranslateAnimation(0, 0, -height / 2, 0);
				anim.setDuration(duration);
				anim.setInterpolator(interpolator);
				anim.setAnimationListener(new Animation.AnimationListener()
				{
					
					@Override
					public void onAnimationStart(Animation animation)
					{
						
					}
					
					@Override
					public void onAnimationRepeat(Animation animation)
					{
						
					}
					
					@Override
					public void onAnimationEnd(Animation animation)
					{
						AfterMaximize.run();
					}
				});
				holder.sendInfo.startAnimation(anim);
				
				ObjectAnimator translateAnimator = ObjectAnimator.ofFloat(holder.container, "translationY", height,
						0);
				translateAnimator.setDuration(duration);
				translateAnimator.setInterpolator(interpolator);
				translateAnimator.start();
			}
			else
			{
				AfterMaximize.run();
			}
		}
		else
		{
			int measuredWidth = View.MeasureSpec.makeMeasureSpec(
					((ListView) (view.getParent())).getWidth(), View.MeasureSpec.EXACTLY);
			int measuredHeight = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			
			holder.sendInfo.measure(measuredWidth, measuredHeight);
			height = holder.sendInfo.getMeasuredHeight();
			
			message.setShowInfoOnConversationView(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				LinearInterpolator interpolator = new LinearInterpolator();
				
				// Collapsing takes a third of the time. For example, 300 ms gives 100 ms for the
				// scale, the container slide and the panel slide.
				int fasterMinimize = duration / 3;
				
				ObjectAnimator scaleAnimator = ObjectAnimator.ofFloat(holder.sendInfo, "scaleY", 1f, 0f);
				scaleAnimator.setDuration(fasterMinimize);
				scaleAnimator.setInterpolator(interpolator);
				scaleAnimator.start();
				
				ObjectAnimator translateAnimator = ObjectAnimator.ofFloat(holder.container, "translationY", 0,
						height);
				translateAnimator.setDuration(fasterMinimize);
				translateAnimator.setInterpolator(interpolator);
				translateAnimator.start();
				
				TranslateAnimation anim = new TranslateAnimation(0, 0, 0, -height / 2);
				anim.setDuration(fasterMinimize);
				anim.setInterpolator(interpolator);
				anim.setAnimationListener(new Animation.AnimationListener()
				{
					
					@Override
					public void onAnimationStart(Animation animation)
					{
						
					}
					
					@Override
					public void onAnimationRepeat(Animation animation)
					{
						
					}
					
					@Override
					public void onAnimationEnd(Animation animation)
					{
						holder.sendInfo.setVisibility(View.GONE);
						// Translation is reset before the callback so the recycled row is not left
						// offset by the panel height.
						holder.container.setTranslationY(0);
						AfterMinimize.run();
					}
				});
				holder.sendInfo.startAnimation(anim);
				
			}
			else
			{
				holder.sendInfo.setVisibility(View.GONE);
				AfterMinimize.run();
			}
		}
	}
	
	/**
	 * Reads from the database, so it works for any conversation, not only the loaded one.
	 */
	public long getLastMessageDate(long conversationID)
	{
		return dbHelper.GetLastMessageDate(conversationID);
	}
	
	/**
	 * Scans from index 0 and returns the time of the first message that was never queued, skipping
	 * local queued copies. Returns -1 on an empty list or when every message is queued.
	 */
	public long getLastMessageDate()
	{
		for (int i = 0; i < messages.size(); i++)
		{
			if (!messages.get(i).getIsQueue() && !messages.get(i).getWasQueue())
			{
				return messages.get(i).getTime();
			}
		}
		return -1;
	}
	
	/**
	 * The same filter as above, scanning from the end of the list. Returns -1 when nothing
	 * qualifies.
	 */
	public long getFirstMessageDate()
	{
		for (int i = messages.size() - 1; i >= 0; i--)
		{
			if (!messages.get(i).getIsQueue() && !messages.get(i).getWasQueue())
			{
				return messages.get(i).getTime();
			}
		}
		return -1;
	}
	
	@Override
	public void onClick(View v)
	{
		ViewHolder holder = (ViewHolder) v.getTag();
		Intent i = new Intent(EJApp.getForegroundAppContext(), FullScreenImageActivity.class);
		i.putExtra("WebID", holder.MessageReference.getWebID());
		if (holder.MessageReference.getIsQueue())
			i.putExtra("LocalPath", holder.MessageReference.getQueueAttachmentURI());
		if (holder.participant != null)
		{
			i.putExtra("Name", holder.participant.getName());
			i.putExtra("Avatar", holder.participant.getAvatar());
		}
		i.putExtra("Text", GetExtraInfoMessage(holder.MessageReference));
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		EJApp.getForegroundAppContext().startActivity(i);
	}
	
	/**
	 * Finds the highest-index message that has a viewed time and was never queued. From there on,
	 * every own message sent at or before lastViewed takes that time, in memory and in the
	 * database. For example, with [A mine seen time 50, B mine time 100, C mine time 300] and
	 * lastViewed 200, A and B become 200 and C is unchanged. With nothing seen yet, nothing
	 * changes.
	 */
	public void UpdateLastViewed(long lastViewed)
	{
		int messageNum = messages.size() - 1;
		while (messageNum >= 0)
		{
			if (messages.get(messageNum).getViewedTime() > -1
					&& !messages.get(messageNum).getIsQueue()
					&& !messages.get(messageNum).getWasQueue())
				break;
			messageNum--;
		}
		// Nothing viewed was found
		if (messageNum < 0)
			messageNum = -1;
		if (messageNum > -1)
		{
			for (int i = messageNum; i < messages.size(); i++)
			{
				Message m = messages.get(i);
				if (m.getFromMe() && m.getTime() <= lastViewed)
				{
					m.setViewedTime(lastViewed);
					dbHelper.UpdateMessageViewedTime(m.getMessageID(), lastViewed);
				}
			}
			NotifyModified(false);
		}
	}
	
	public void RemoveMessage(Message message)
	{
		// The message is removed from storage first, then from the list by equals, and the list
		// refreshes.
		dbHelper.RemoveMessage(message);
		messages.remove(message);
		NotifyModified(false);
	}
	
	public void MarkMessageUploadProgressByID(final long ID, final float percent)
	{
		// The check is against the main thread, not mHandler's looper. Off it, the call re-posts
		// itself whole. getView shows the bar only for queued messages.
		if (Thread.currentThread() != Looper.getMainLooper().getThread())
		{
			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					MarkMessageUploadProgressByID(ID, percent);
				}
			});
			return;
		}
		Message m = getMessageByID(ID);
		if (m != null)
		{
			m.setUploadPercent(percent);
			NotifyModified(false);
		}
	}
	
	public void MarkMessageAsFailed(int messageID)
	{
		// State and database change on the caller's thread. Only the refresh is moved to the
		// handler when called off the main thread.
		Message m = getMessageByID(messageID);
		if (m != null)
		{
			m.setState(2);
			dbHelper.UpdateMessage(m);
		}
		if (Thread.currentThread() != Looper.getMainLooper().getThread())
		{
			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					notifyDataSetChanged();
				}
			});
			return;
		}
		else
		{
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Only flags change and nothing is refreshed. The row redraws on the next notify.
	 */
	public void MarkMessageAsQueued_ByID(final long ID)
	{
		if (Thread.currentThread() != Looper.getMainLooper().getThread())
		{
			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					MarkMessageAsQueued_ByID(ID);
				}
			});
			return;
		}
		Message m = getMessageByID(ID);
		if (m != null)
		{
			m.setIsQueue(true);
			m.setWasQueue(false);
		}
	}
	
	/**
	 * With wasQueue set, this local copy is removed when a server message with the same text
	 * arrives in ReloadMessagesInternal. It is also skipped by the date scans and
	 * UpdateLastViewed.
	 */
	public void MarkMessageAsNoLongerQueued_ByID(final long ID)
	{
		if (Thread.currentThread() != Looper.getMainLooper().getThread())
		{
			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					MarkMessageAsNoLongerQueued_ByID(ID);
				}
			});
			return;
		}
		Message m = getMessageByID(ID);
		if (m != null)
		{
			m.setIsQueue(false);
			m.setWasQueue(true);
		}
	}
	
	/**
	 * Changes the flag in place with no thread hop, no database write and no refresh.
	 */
	public void ChangeMessageWasQueued(boolean wasQueued, int messageID)
	{
		Message m = getMessageByID(messageID);
		if (m != null)
		{
			m.setWasQueue(wasQueued);
		}
	}
	
	private void ReloadMessagesInternal(final ArrayList<Message> givenMessages, boolean canAddToDB,
			Conversation conversation)
	{
		// Stale reloads, meaning ones for a conversation other than the latest, are ignored.
		if (conversation != lastConversation)
			return;
		if (givenMessages != null)
		{
			ArrayList<Message> toDelete = new ArrayList<Message>();
			ArrayList<Message> localToDelete = new ArrayList<Message>();
			
			boolean hadIt;
			// Each incoming message is matched by ID. If the state differs, it is persisted and
			// swapped in: the old object is removed later and the new one appended. The break
			// right after the add keeps the iterator from advancing over a changed list. The scan
			// stops at the ID match, so only formerly queued copies with the same text that sit
			// earlier in the list are dropped.
			for (Message s : givenMessages)
			{
				hadIt = false;
				for (Message m : messages)
				{
					if (m.getMessageID() == s.getMessageID())
					{
						hadIt = true;
						if (m.getState() != s.getState())
						{
							dbHelper.UpdateMessage(s);
							localToDelete.add(m);
							messages.add(s);
						}
						break;
					}
					else if (m.getWasQueue() && m.getText() != null && s.getText() != null
							&& m.getText().contentEquals(s.getText()))
					{
						// local copy of a formerly queued message that now arrived from the server
						localToDelete.add(m);
					}
				}
				// Messages not already present are appended, and stored only when canAddToDB is
				// set. For example, with list [id5 state1] and incoming [id5 state2, id9], id5 is
				// replaced, id9 is added, and then all are sorted by time.
				if (!hadIt)
				{
					messages.add(s);
					if (canAddToDB)
						dbHelper.AddMessage(conversation.getUniqueRowID(), s);
				}
			}
			for (Message m : toDelete)
			{
				messages.remove(m);
				dbHelper.RemoveMessage(m);
			}
			for (Message m : localToDelete)
			{
				messages.remove(m);
			}
			NotifyModified(true);
		}
		else
		{
			// A null list clears the view without touching the database.
			messages.clear();
			NotifyModified(false);
		}
	}
	
	@SuppressLint("NewApi")
	private void SetBackground(RelativeLayout container, Drawable messageDrawable)
	{
		// setBackground exists from API 16. Older versions use the deprecated
		// setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			container.setBackground(messageDrawable);
		}
		else
		{
			container.setBackgroundDrawable(messageDrawable);
		}
	}
	
	private void Sort()
	{
		// Oldest first. Collections.sort is stable, so messages with equal times keep their order.
		Collections.sort(messages, new Comparator<Message>()
		{
			
			@Override
			public int compare(Message x, Message y)
			{
				return Long.compare(x.getTime(), y.getTime());
			}
			
		});
		
	}
	
	private CharSequence GetViewed(Message message)
	{
		// Only own Yappy messages that have a server ID, a viewed time and are no longer queued
		// get the suffix.
		if (message.getFromMe() && message.getYapMessage()
				&& message.getMessageID() != -1 && message.getViewedTime() != -1 && !message.getIsQueue())
			return "- seen";
		return "";
	}
	
	private CharSequence GetTimeInfoMessage(Message message)
	{
		// Status words win over times, in the order failed, uploading, sending.
		if (message.getState() == 2)
			return "failed";
		if (message.getUploadPercent() > -1)
			return "uploading";
		if (message.getIsQueue())
			return "sending";
		
		// Whole minutes since sending. Under an hour: 0 (or a future time) gives "now", 1 gives "1
		// min", 2 to 59 give "N mins".
		long minutes = (System.currentTimeMillis() - message.getTime()) / 1000 / 60;
		
		if (minutes < 60)
		{
			if (minutes < 1)
				return "now";
			else if (minutes == 1)
				return "1 min";
			else
				return minutes + " mins";
		}
		else
		{
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(System.currentTimeMillis());
			long hours = minutes / 60;
			// A message from today shows only hour, minute and AM/PM. One less than 7 days old
			// also gets the abbreviated weekday, for example 26 hours ago gives "Tue 3:05 PM".
			// Older ones show the abbreviated month and day instead.
			if (message.getCalendar().get(Calendar.YEAR) == c.get(Calendar.YEAR)
					&& message.getCalendar().get(Calendar.MONTH) == c.get(Calendar.MONTH)
					&& message.getCalendar().get(Calendar.DAY_OF_MONTH) == c.get(Calendar.DAY_OF_MONTH))
				return String.format("%1$tl:%1$tM %1$Tp", message.getCalendar());
			else if ((hours / 24) < 7)
				return String.format("%1$ta %1$tl:%1$tM %1$Tp", message.getCalendar());
			else
				return String.format("%1$tb %1$te, %1$tl:%1$tM %1$Tp", message.getCalendar());
		}
	}
	
	private CharSequence GetExtraInfoMessage(Message message)
	{
		// The prefix is checked in order: Sending (own, ID -1), Uploading (own, queued, not
		// failed), Failed (own, state 2), then Sent or Received. So an own message with ID -1 that
		// failed still reads "Sending:". A "Seen" line is added only for own messages with a
		// viewed time.
		return (message.getMessageID() == -1 && message.getFromMe() ? "Sending: "
				: (message.getIsQueue() && message.getFromMe() && message.getState() != 2
						? "Uploading: " : (message.getFromMe()
								&& message.getState() == 2 ? "Failed: "
								: (message.getFromMe() ? "Sent: " : "Received: "))))
				+ String.format("%1$tA %1$tb %1$td %1$tY at %1$tl:%1$tM %1$Tp", message.getCalendar())
				+ "\nVia: "
				+ (message.getYapMessage() ? "Yappy"
						: (message.getIsMMS() ? "MMS" : "SMS"))
				+ (message.getFromMe() && message.getViewedTime() != -1 ? "\nSeen: "
						+ String.format("%1$tA %1$tb %1$td %1$tY at %1$tl:%1$tM %1$Tp",
								message.getViewedTime()) : "");
	}
	
	private Message getMessageByID(long ID)
	{
		// Scans from the end, so if an ID appears twice the later entry wins. Returns null when
		// the ID is absent.
		for (int i = messages.size() - 1; i >= 0; i--)
		{
			if (messages.get(i).getMessageID() == ID)
			{
				return messages.get(i);
			}
		}
		return null;
	}
	
	/**
	 * A per-row cache attached as the row's tag. messageID and loadedImageID record what the row
	 * last bound, which decides loader cancellation and placeholder reuse. The loader tasks are
	 * kept so they can be cancelled on rebind, and participant is null for own rows.
	 */
	static class ViewHolder
	{
		public int MaxWidth;
		public RelativeLayout parent;
		public ImageView avatar;
		public TextView messageTime;
		public TextView message;
		public TextView sendInfo;
		public int messageID;
		public RelativeLayout container;
		public ImageView image;
		public RelativeLayout messageContainer;
		public int loadedImageID;
		public AsyncTask<String, Void, Bitmap> avatarLoader;
		public AsyncTask<String, Void, Bitmap> mmsLoader;
		public Participant participant;
		public ProgressBar upload;
		public Message MessageReference;
	}
	
}
