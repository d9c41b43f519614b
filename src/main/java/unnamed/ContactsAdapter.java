/*
 * RecyclerView adapter that draws each Contact as an avatar letter on its colour, plus the name
 * and the user code. update swaps in a new list and search key and redraws everything. Row taps,
 * and in mode 0 long presses, are not handled here; they are forwarded as Bundles to the owner's
 * Handler, which reads type, uid, userCode, name and username.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorlarix.starlink.R;
import com.dorlarix.starlink.model.Contact;

import java.util.List;

/**
 * Contact rows; a tap sends the handler a message of type 0 (call), and in the contact list
 * (mode 0) a long press one of type 1 (delete). The search key is highlighted in the name.
 */
public class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.ViewHolder> {
    /**
     * Not final, because update replaces the whole list.
     */
    private List<Contact> contacts;
    private final int mode;
    private final Handler handler;
    private final Context context;
    /**
     * Starts empty, so no highlight is drawn until update supplies a key.
     */
    private String key = "";

    public ContactsAdapter(List<Contact> contacts, int mode, Handler handler, Context context) {
        this.contacts = contacts;
        this.mode = mode;
        this.handler = handler;
        this.context = context;
    }

    public void update(List<Contact> contacts, String key) {
        this.contacts = contacts;
        this.key = key;
        // Rebinds every row, since both the list and the highlight may have changed.
        notifyDataSetChanged();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView avatar;
        public final TextView name;
        public final TextView code;

        public ViewHolder(View view) {
            super(view);
            avatar = view.findViewById(R.id.iv_avatar);
            name = view.findViewById(R.id.tv_name);
            code = view.findViewById(R.id.tv_code);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_contact, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Contact contact = contacts.get(position);
        String pinyin = contact.getPinyin();
        // Shows the first character of pinyin, so "zhang" shows "z"; an empty or missing pinyin
        // leaves the avatar blank.
        holder.avatar.setText(StringUtils.isEmpty(pinyin) ? "" : pinyin.substring(0, 1));
        // A null colour shows grey.
        holder.avatar.setBackgroundColor(contact.getColor() == null ? Color.GRAY : contact.getColor());
        String name = contact.getName() == null ? "" : contact.getName();
        SpannableString text = new SpannableString(name);
        // Only the first case-sensitive occurrence is coloured. For example, the name "Li Ming"
        // with key "Ming" gives start 3 and colours characters 3 up to 7.
        int start = StringUtils.isEmpty(key) ? -1 : name.indexOf(key);
        if (start >= 0) {
            text.setSpan(new ForegroundColorSpan(Color.RED), start, start + key.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        holder.name.setText(text);
        holder.code.setText(contact.getUsercode());
        holder.itemView.setOnClickListener(v -> send(0, contact));
        // mode is fixed for each adapter, so recycled rows never carry a long-press listener from
        // the other mode.
        if (mode == 0) {
            holder.itemView.setOnLongClickListener(v -> {
                send(1, contact);
                // Returning true consumes the long press, so it doesn't also fire as a tap.
                return true;
            });
        }
    }

    private void send(int type, Contact contact) {
        Bundle data = new Bundle();
        data.putInt("type", type);
        data.putString("uid", contact.getUid());
        data.putString("userCode", contact.getUsercode());
        data.putString("name", contact.getName());
        data.putString("username", contact.getUsername());
        // obtainMessage takes a pooled Message already aimed at this handler; the owner reads the
        // fields back with getData.
        Message message = handler.obtainMessage();
        message.setData(data);
        handler.sendMessage(message);
    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }
}
