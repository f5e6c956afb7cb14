package app.drawing;

import android.graphics.drawable.Drawable;

/**
 * Joins ProgressUtils with Drawable.Callback; it adds no members of its own.
 */
public abstract class BaseDrawable extends ProgressUtils implements Drawable.Callback {
}
