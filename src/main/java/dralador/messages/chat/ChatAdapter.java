/*
 * Shows chat messages in a RecyclerView from an in-memory list that grows only through addMessage.
 * Each message's bot flag picks a view type. onCreateViewHolder inflates the same row layout for
 * both types and recolors only non-bot rows. onBindViewHolder fills in the text, the time and the
 * recording controls, and adds a row click that is passed to the optional listener.
 */
package dralador.messages.chat;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import dralador.messages.ChatMessage;
import dralador.messages.R;
import dralador.messages.SoundPlayer;

import java.util.ArrayList;
import java.util.List;

public class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    /**
     * Append-only; indexes in this list are the adapter positions.
     */
    private List<ChatMessage> messages = new ArrayList<>();
    private OnItemClickListener listener;

    public ChatAdapter(Context context){
        this.context =context;
    }

    /**
     * Appends at the end and reports only that index. With three messages, the new one lands at
     * index 3 and just that row is inserted.
     */
    public void addMessage(ChatMessage message) {
        messages.add(message);
        notifyItemInserted(getItemCount() - 1);
    }

    /**
     * Receives the clicked row view, its message and the position it was bound at.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, ChatMessage obj, int pos);
    }


    /**
     * Returns 100 for bot messages and 200 otherwise; onCreateViewHolder checks only for 200.
     */
    @Override
    public int getItemViewType(int position) {
        ChatMessage message = messages.get(position);
        if (message.isBot())
            return 100;
        else
            return 200;
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Every holder comes from onCreateViewHolder as a MessageViewHolder, so this check passes
        // for each row.
        if (holder instanceof  MessageViewHolder) {
            final ChatMessage message = messages.get(position);
            final MessageViewHolder viewHolder = (MessageViewHolder) holder;

            viewHolder.textContent.setText(message.getText());
            viewHolder.timeText.setText(message.getTime());

            // Messages with a recording get italic text and a play action on the record icon; a
            // null or empty URL resets a recycled row to plain text without them.
            if (!TextUtils.isEmpty(message.getRecordUrl())){
                viewHolder.recordImage.setVisibility(View.VISIBLE);
                viewHolder.textContent.setTypeface(viewHolder.textContent.getTypeface(), Typeface.ITALIC);
                viewHolder.textContent.setText(message.getText());
                viewHolder.recordImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Plays the recording from its URL, passing null as the third argument.
                        SoundPlayer.playUrl(context, message.getRecordUrl(), null);
                    }
                });
            } else {
                viewHolder.recordImage.setVisibility(View.GONE);
                viewHolder.textContent.setTypeface(Typeface.create(viewHolder.textContent.getTypeface(), Typeface.NORMAL));
                viewHolder.recordImage.setOnClickListener(null);
            }
            viewHolder.parentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        // Passes the position captured when this row was bound.
                        listener.onItemClick(view, message, position);
                    }
                }
            });

        }
    }

    public class MessageViewHolder extends RecyclerView.ViewHolder {

        public TextView textContent;
        public TextView timeText;
        public View parentLayout;
        public ImageView recordImage;

        /**
         * Looks up the four child views once, so binding does not search the view tree again.
         */
        public MessageViewHolder(View v) {
            super(v);
            textContent = v.findViewById(R.id.text_content);
            timeText = v.findViewById(R.id.text_time);
            parentLayout = v.findViewById(R.id.lyt_parent);
            recordImage = v.findViewById(R.id.img_record);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_whatsapp_me, parent, false);
        RecyclerView.ViewHolder vh = new MessageViewHolder(view);
        // Non-bot rows get a white card and black text here, when the holder is created.
        // RecyclerView reuses a holder only for rows of the same view type, so binding never has
        // to reset these colors. Bot rows keep the layout's own colors.
        if (viewType == 200){
            CardView parentCardView = view.findViewById(R.id.bot_message);
            parentCardView.setCardBackgroundColor(context.getResources().getColor(R.color.white));
            TextView textMessage = view.findViewById(R.id.text_content);
            textMessage.setTextColor(context.getResources().getColor(R.color.black));
        }
        return vh;
    }

}
