// Stand-in for the support library class android.support.v7.widget.RecyclerView: a vertical
// android.widget.ListView whose rows come from a RecyclerView.Adapter. The Adapter is a BaseAdapter
// that asks onCreateViewHolder for a row when the ListView has none to reuse, and
// onBindViewHolder to fill it; notifyDataSetChanged redraws the rows. Besides the RecyclerView
// members, a subclass of Adapter supplies ListAdapter's public Object getItem(int).
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

public class RecyclerView extends ListView {

    private LayoutManager layoutManager;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public Adapter getAdapter() {
        return (Adapter) super.getAdapter();
    }

    /** The ListView takes its size from its layout alone, so there is nothing to set. */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    /** The ListView itself lays the rows out; the manager is kept so it can scroll this list. */
    public void setLayoutManager(LayoutManager layout) {
        if (layoutManager != null) {
            layoutManager.recyclerView = null;
        }
        layoutManager = layout;
        if (layout != null) {
            layout.recyclerView = this;
        }
    }

    public abstract static class LayoutManager {
        RecyclerView recyclerView;
    }

    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> extends BaseAdapter {
        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        @Override
        public int getCount() {
            return getItemCount();
        }

        /** No stable ids, as in RecyclerView.Adapter (NO_ID). */
        @Override
        public long getItemId(int position) {
            return -1;
        }

        /**
         * A row view made here carries its holder in its tag (unless onCreateViewHolder gave it a
         * tag of its own), so a row the ListView hands back for reuse is bound through the same
         * holder. A row without its holder in the tag is not reused: a new holder is made.
         */
        @Override
        @SuppressWarnings("unchecked")
        public View getView(int position, View convertView, ViewGroup parent) {
            VH holder = null;
            if (convertView != null && convertView.getTag() instanceof ViewHolder
                    && ((ViewHolder) convertView.getTag()).itemView == convertView) {
                holder = (VH) convertView.getTag();
            }
            if (holder == null) {
                holder = onCreateViewHolder(parent, getItemViewType(position));
                if (holder.itemView.getTag() == null) {
                    holder.itemView.setTag(holder);
                }
            }
            onBindViewHolder(holder, position);
            return holder.itemView;
        }
    }
}
