/*
 * Turns a list of chat messages into list rows, using one layout for the user's own messages and
 * another for the other party's that adds a delivery tick icon. getItemViewType and
 * getViewTypeCount tell the list to recycle rows only between messages of the same origin, which
 * lets getView cast a recycled row's tag to the matching holder. The adapter keeps the caller's
 * list itself rather than a copy, so adding to that list changes what getCount and getView see.
 */
package com.melrotra.stranger;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrotra.stranger.model.ChatMessage;
import com.melrotra.stranger.model.DeliveryStatus;
import com.melrotra.stranger.model.MessageOrigin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class MessageAdapter extends BaseAdapter {
  private ArrayList<ChatMessage> messages;
  private Context context;

  public MessageAdapter(ArrayList<ChatMessage> messages, Context context){
    this.messages = messages;
    this.context = context;
  }

  public int getCount() {
    return messages.size();
  }

  public Object getItem(int i) {
    return messages.get(i);
  }

  public long getItemId(int i) {
    // The row position doubles as the id, so ids are not stable when messages are inserted.
    return i;
  }

  @Override
  public View getView(int i, View view, ViewGroup viewGroup) {
    ChatMessage message = messages.get(i);
    View itemView = null;

    if (message.getOrigin() == MessageOrigin.SELF) {
      SelfViewHolder holder;
      // A null view means no recycled row is available, so the layout is inflated and its child
      // views are cached in a holder stored as the tag.
      if (view == null) {
        LayoutInflater inflater = LayoutInflater.from(this.context);
        view = inflater.inflate(R.layout.chat_user1_item, null, false);
        holder = new SelfViewHolder();
        holder.messageText = (TextView) view.findViewById(R.id.message_text);
        holder.timeText = (TextView) view.findViewById(R.id.time_text);
        view.setTag(holder);
      } else {
        holder = (SelfViewHolder) view.getTag();
      }
      itemView = view;
      holder.messageText.setText(message.getText());
      holder.timeText.setText(timeFormat.format(message.getTimestamp()));
    } else if (message.getOrigin() == MessageOrigin.OTHER) {
      OtherViewHolder holder;
      if (view == null) {
        LayoutInflater inflater = LayoutInflater.from(this.context);
        view = inflater.inflate(R.layout.chat_user2_item, null, false);
        holder = new OtherViewHolder();
        holder.messageText = (TextView) view.findViewById(R.id.message_text);
        holder.timeText = (TextView) view.findViewById(R.id.time_text);
        holder.statusIcon = (ImageView) view.findViewById(R.id.user_reply_status);
        view.setTag(holder);
      } else {
        holder = (OtherViewHolder) view.getTag();
      }
      itemView = view;
      holder.messageText.setText(message.getText());
      holder.timeText.setText(timeFormat.format(message.getTimestamp()));
      // Only DELIVERED and SENT change the icon; any other status leaves whatever image the row
      // already had.
      if (message.getStatus() == DeliveryStatus.DELIVERED) {
        holder.statusIcon.setImageDrawable(this.context.getResources().getDrawable(R.drawable.ic_double_tick));
      } else if (message.getStatus() == DeliveryStatus.SENT) {
        holder.statusIcon.setImageDrawable(this.context.getResources().getDrawable(R.drawable.ic_single_tick));
      }
    }

    return itemView;
  }

  @Override
  public int getViewTypeCount() {
    return 2;
  }

  @Override
  public int getItemViewType(int position) {
    // The enum ordinal is used as the view type, so every origin ordinal has to fall within the
    // two types declared above.
    return messages.get(position).getOrigin().ordinal();
  }

  /**
   * Twelve-hour clock with no am/pm marker: a 14:05 timestamp shows as 02:05.
   */
  public static final SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm");

  private class SelfViewHolder {
    public TextView messageText;
    public TextView timeText;
  }

  private class OtherViewHolder {
    public TextView messageText;
    public TextView timeText;
    public ImageView statusIcon;
  }

}
