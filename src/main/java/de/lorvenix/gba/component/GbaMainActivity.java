/*
 * Base activity that stacks the component content frame under a centered progress indicator.
 * createContentView must run before showProgress, since the indicator is null until then.
 */
package de.lorvenix.gba.component;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the main activity: a content frame for the components under a progress indicator.
 */
public class GbaMainActivity extends AppCompatActivity {

    protected FrameLayout content;
    private ProgressBar progress;

    protected void createContentView() {
        FrameLayout root = new FrameLayout(this);
        content = new FrameLayout(this);
        // A generated id lets fragment transactions target this frame as their container.
        content.setId(View.generateViewId());
        root.addView(content);
        progress = new ProgressBar(this);
        progress.setVisibility(View.GONE);
        // Added after the content so it draws on top.
        root.addView(progress, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);
    }

    public void showProgress(boolean show) {
        progress.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
