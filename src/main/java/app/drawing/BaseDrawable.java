package app.drawing;

import android.graphics.drawable.Drawable;

/**
 * Joins Drawable with Drawable.Callback; it adds no members of its own.
 */
public abstract class BaseDrawable extends Drawable implements Drawable.Callback {
}
