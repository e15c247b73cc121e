package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

// SKELETON: the audio screen issue writes this stand-in.
public class RecyclerView extends ViewGroup {
    public RecyclerView(Context context) {
        super(context);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public abstract static class Adapter {
    }

    public void swapAdapter(Adapter adapter, boolean removeAndRecycleExistingViews) {
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }
}
