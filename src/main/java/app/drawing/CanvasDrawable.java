/*
 * Redeclares draw as abstract, so each subclass supplies its own painting.
 */
package app.drawing;

import android.graphics.Canvas;

public abstract class CanvasDrawable extends BaseDrawable {
    @Override
    public abstract void draw(Canvas canvas);
}
