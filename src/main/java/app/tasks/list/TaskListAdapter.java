/*
 * Adapts task rows for a ListView, letting each row build its own view and reporting two view
 * types so recycled views are only reused for rows of the same kind.
 */
package app.tasks.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

public class TaskListAdapter extends ArrayAdapter<TaskItem> {

    public enum ItemType {
        LIST_ITEM_TASK, HEADER_TASK;
    }

    public LayoutInflater inflater;

    public TaskListAdapter(Context context, List<TaskItem> items) {
        super(context, 0, items);
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getViewTypeCount() {
        return ItemType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        // Any row type with a non-zero ordinal is reported as a header. Every item must be a
        // TaskRow, or this cast and the one in getView throw.
        return ((TaskRow) getItem(position)).type.ordinal() != 0
                ? ItemType.HEADER_TASK.ordinal()
                : ItemType.LIST_ITEM_TASK.ordinal();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TaskRow item = (TaskRow) getItem(position);
        return item.bindView(inflater, convertView);
    }
}
