/*
 * Binds chat messages to list rows, keeping them in a caller-supplied map keyed by sequence number
 * and ordering rows by the order in which each sequence number first arrives. addNewMessage is the
 * write path: it appends a new key or replaces the message for a known key, and it adjusts a
 * running count of the user's own unconfirmed sends. getView then looks up each row's message and
 * lays it out. Own messages get a right-aligned blue bubble with send progress or failure state.
 * Other users' messages get a left-aligned white bubble with the sender's name and avatar from
 * roomUserList.
 */
package com.zalleria.powwow.android.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.BitmapAjaxCallback;
import com.zalleria.android.wenote.client.model.ChatMessage;
import com.zalleria.android.wenote.client.model.RoomUser;
import com.zalleria.powwow.android.R;
import com.zalleria.powwow.android.models.RoomUserList;
import com.zalleria.powwow.android.pdf.PDFManager;
import com.zalleria.powwow.android.ui.widget.AlphaImageView;
import com.zalleria.powwow.android.ui.widget.CircularImageView;
import com.zalleria.powwow.android.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ChatMessageAdapter extends BaseAdapter {
	
	/**
	 * Caches a row's child views and an AQuery bound to that row, so findViewById runs only when a
	 * row is first inflated and not on every rebind.
	 */
	private static class ChatMessageViewHolder {
		public LinearLayout rootLayout;
		public LinearLayout containerLayout;
		public TextView senderText;
		public TextView timeText;
		public TextView messageText;
        public CircularImageView avatarImage;
        public AlphaImageView sendFailIcon;
        public ProgressBar sendProgress;
        public AQuery query;
	}
	
	private Context context;
	
	/**
	 * Row order: position i in the list maps through this key list to messageMap, and a key is
	 * appended only the first time its sequence number is seen.
	 */
	private final List<String> messageKeys = new ArrayList<String>();
	
	/**
	 * Shared with the caller; addNewMessage replaces values in place, so a row always shows the
	 * latest message stored for its sequence number.
	 */
	private final HashMap<String, ChatMessage> messageMap;
	
    /**
     * Net count: it goes up for each own message reported as sending and down for each own message
     * reported as not sending. For example, a send followed by its confirmation gives +1 then -1,
     * which is 0.
     */
    private int sendingCount = 0;
    
    public int getSendingCount() {
        return sendingCount;
    }
	
	private final RoomUserList roomUserList;
	private final PDFManager pdfManager;
	
	public ChatMessageAdapter(Context context, HashMap<String, ChatMessage> messages, RoomUserList roomUserList, PDFManager pdfManager) {
		this.context = context;
		messageMap = messages;
		this.roomUserList = roomUserList;
		this.pdfManager = pdfManager;
	}
	
	/**
	 * Returns true only when seqNo was not yet in the map, telling the caller a new row was added.
	 * A repeat seqNo only swaps the stored message, so the row count stays the same. The sending
	 * counter is adjusted before the lookup, on both the first and repeated reports.
	 */
	public boolean addNewMessage(String seqNo, ChatMessage newMessage) {
	    if (newMessage.isMine()) {
	        if (newMessage.isSending()) {
	            sendingCount++;
	        }
            if (!newMessage.isSending()) {
                sendingCount--;
            }	        
	    }
		boolean newItem = false;
		if (messageMap.get(seqNo) == null) {
			messageKeys.add(seqNo);
			messageMap.put(seqNo, newMessage);
			newItem = true;
		} else {
			messageMap.put(seqNo, newMessage);
		}
	    return newItem;		
	}
	
	@Override
	public int getCount() {
		return messageKeys.size();
	}

	@Override
	public Object getItem(int position) {
		return messageMap.get(messageKeys.get(position));
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@SuppressLint("ResourceAsColor")
    @Override
	public View getView(int position, View convertView, ViewGroup container) {
		
		ChatMessageViewHolder holder;
		
		ChatMessage chatMessage = (ChatMessage)getItem(position);
		
		if (convertView == null) {
			holder = new ChatMessageViewHolder();
			
			convertView = LayoutInflater.from(context).inflate(R.layout.cell_chat_row, container, false);
			
			holder.senderText = (TextView)convertView.findViewById(R.id.sender);
			holder.timeText = (TextView)convertView.findViewById(R.id.time);
			holder.messageText = (TextView)convertView.findViewById(R.id.message_text);
			holder.rootLayout = (LinearLayout) convertView.findViewById(R.id.message_root);
			holder.containerLayout = (LinearLayout) convertView.findViewById(R.id.message_container);			
			holder.sendProgress = (ProgressBar)convertView.findViewById(R.id.sendProgressBar);
	        holder.sendFailIcon = (AlphaImageView)convertView.findViewById(R.id.imgSendFail);
	        holder.avatarImage = (CircularImageView)convertView.findViewById(R.id.imgSender);
	        
	        holder.query = new AQuery(convertView);

			convertView.setTag(holder);
		} else {
			holder = (ChatMessageViewHolder)convertView.getTag();
		}
		
		AQuery aq = holder.query;
		
	    holder.messageText.setText(chatMessage.getMessage());
	    
	    LinearLayout.LayoutParams layoutParameters = (LinearLayout.LayoutParams)holder.rootLayout.getLayoutParams();
	    
		// Recycled rows keep the visibility left by their previous message, so every optional view
		// is hidden first and the branches below show only what this message needs.
		holder.sendProgress.setVisibility(View.GONE);
		holder.sendFailIcon.setVisibility(View.GONE);
		holder.avatarImage.setVisibility(View.GONE);
		holder.senderText.setVisibility(View.GONE);
		holder.timeText.setVisibility(View.GONE);
	    
	    LinearLayout.LayoutParams childParameters = (LinearLayout.LayoutParams)holder.containerLayout.getLayoutParams();

		if (chatMessage.isMine()) {

            if (chatMessage.isSending()) {
                // A failed own message shows the fail icon and is handed to pdfManager to be sent
                // again. Whispers are sent to the recipient from getTo(). Because this runs inside
                // getView, the send is repeated each time the row is bound while the message is
                // still failed.
                if (chatMessage.isFail()) {
                    holder.sendFailIcon.setVisibility(View.VISIBLE);
                    holder.sendFailIcon.setAlphaImage(170);
                    if (chatMessage.isWhisper())
                        pdfManager.sendChatMsg(chatMessage, chatMessage.getTo());
                    else
                        pdfManager.sendChatMsg(chatMessage);
                } else {
                    holder.sendProgress.setVisibility(View.VISIBLE);
                }
            }
	        
            // Own messages use the blue bubble and are pushed to the right edge.
            holder.messageText.setBackgroundResource(R.drawable.bubble_blue_normal);
			layoutParameters.gravity = Gravity.RIGHT;
			layoutParameters.rightMargin = 0;
			
			// For an own whisper, the sender line shows the recipient's name through the formatted
			// string. If the recipient is not in roomUserList, that line stays hidden.
			if (chatMessage.isWhisper()) {
				RoomUser roomUser = roomUserList.getByUserNo(chatMessage.getTo());
				if (roomUser != null) {
					String SenderText = String.format(Utils.getString(R.string.direct_chat_to_someone), roomUser.usernm);
					holder.senderText.setText(SenderText);
					holder.senderText.setVisibility(View.VISIBLE);
				}
			}
			holder.timeText.setText(chatMessage.getFormatedTime());
			holder.timeText.setVisibility(View.VISIBLE);
			childParameters.gravity = Gravity.RIGHT;
		} else {
			// The name, role-based avatar and time are shown only when the sender is found in
			// roomUserList. Otherwise the row shows just the bubble.
			RoomUser roomUser = roomUserList.getByUserNo(chatMessage.getFrom());
			if (roomUser != null) {
		        holder.senderText.setText(roomUser.usernm);
			    
		        if (roomUser.isCreator()) {
		        	holder.avatarImage.setImageResource(R.drawable.online_people_opener);
		        } else if (roomUser.isMasetr()) {
		        	holder.avatarImage.setImageResource(R.drawable.online_people_master);
		        } else {
		        	holder.avatarImage.setImageResource(R.drawable.online_people);
		        }
		        
			    holder.avatarImage.setVisibility(View.VISIBLE);
			    holder.senderText.setVisibility(View.VISIBLE);
			    holder.senderText.setTextColor(Color.argb(170, 135, 135, 135));
	            // For a whisper, the plain sender name set above is replaced with the formatted
	            // text.
	            if (chatMessage.isWhisper()) {
	                String toMeText = String.format(Utils.getString(R.string.direct_chat_to_me), roomUser.usernm);
	                holder.senderText.setText(toMeText);
	                holder.senderText.setVisibility(View.VISIBLE);
	                
	            }
	            holder.timeText.setText(chatMessage.getFormatedTime());
	            holder.timeText.setVisibility(View.VISIBLE);
			    
                // Loads the sender's avatar into imgSender with file and memory caching. AQuery's
                // expire takes milliseconds, so 900000 keeps a cached image for 15 minutes. The
                // role drawable set above stays in place until the image arrives.
                BitmapAjaxCallback cb = new BitmapAjaxCallback();
                cb.expire(900000);
                cb.fileCache(true).memCache(true).animation(AQuery.FADE_IN_NETWORK);                
                cb.url(Utils.getAvataUrl(Utils.mApps.getApiServer(), roomUser.userno));
                aq.id(R.id.imgSender).progress(R.id.progress).image(cb);
		        
			}
			holder.messageText.setBackgroundResource(R.drawable.bubble_white_normal);
			layoutParameters.gravity = Gravity.LEFT;
			layoutParameters.leftMargin = 0;
			
			childParameters.gravity = Gravity.LEFT;
		}
		
		// An alpha of 170 out of 255 (about 67%) is applied to both the bubble and its text.
		holder.messageText.getBackground().setAlpha(170);
		holder.messageText.setTextColor(Color.argb(170, 0, 0, 0));
		holder.rootLayout.setLayoutParams(layoutParameters);
		holder.containerLayout.setLayoutParams(childParameters);
		holder.messageText.setLayoutParams(childParameters);
		// childParameters is one object shared by the container, the message text and the time
		// view. setMargins changes that object, so all three end up holding the 10dp left margin,
		// converted to pixels by Utils.convertDpToPixel.
		childParameters.setMargins((int)Utils.convertDpToPixel(10, Utils.mApps), 0, 0, 0);
		holder.timeText.setLayoutParams(childParameters);
		
		return convertView;
	}

}
