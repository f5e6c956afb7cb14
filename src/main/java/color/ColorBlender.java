/*
 * Tints surface-coloured backgrounds according to elevation, following the Material
 * elevation-overlay attributes of the theme. The Context constructor reads those theme attributes
 * and the display density, and getScale turns a pixel altitude into a blend fraction. blend mixes
 * the overlay colour and a faint accent tint into a colour. apply does this only when the overlay
 * is enabled and the colour matches the theme surface apart from its alpha.
 */
package color;

import com.google.android.material.color.MaterialColors;
import com.google.android.material.resources.MaterialAttributes;

import my.com.valletra.fobotire2.R;

import android.content.Context;
import android.graphics.Color;

public class ColorBlender {
    /**
     * 255 * 0.02 is 5.1, which rounds to an alpha of 5 for the accent tint layer.
     */
    private static final int alphaFloor = (int) Math.round(255 * 0.02);
    private final boolean enabled;
    private final int blendColor;
    private final int tintColor;
    private final int baseColor;
    private final float density;

    public ColorBlender(Context context) {
        this(
                MaterialAttributes.resolveBoolean(context, R.attr.elevationOverlayEnabled, false),
                MaterialColors.getColor(context, R.attr.elevationOverlayColor, 0),
                MaterialColors.getColor(context, R.attr.elevationOverlayAccentColor, 0),
                MaterialColors.getColor(context, R.attr.colorSurface, 0),
                context.getResources().getDisplayMetrics().density
        );
    }

    public ColorBlender(boolean enabled, int blendColor, int tintColor, int baseColor, float density) {
        this.enabled = enabled;
        this.blendColor = blendColor;
        this.tintColor = tintColor;
        this.baseColor = baseColor;
        this.density = density;
    }

    private boolean isBaseColor(int color) {
        // The alpha is forced to 255, so a translucent copy of the surface colour still counts as
        // a match.
        int solid = androidx.core.graphics.ColorUtils.setAlphaComponent(color, 255);
        return solid == baseColor;
    }

    // Logarithmic blend fraction from the altitude in dp, capped at 1.
    public float getScale(float altitude) {
        // A zero or negative density or altitude means no overlay; it also keeps the division
        // below away from zero.
        if (density <= 0f || altitude <= 0f) {
            return 0f;
        }
        float dp = altitude / density;
        // Example: density 2 and altitude 8 px give 4 dp, and log1p(4) is about 1.61, so factor is
        // about 9.24 and the scale is about 0.092.
        float factor = 2f + 4.5f * (float) Math.log1p(dp);
        return Math.min(factor / 100f, 1f);
    }

    public int blend(int color, float altitude) {
        float scale = getScale(altitude);
        int alpha = Color.alpha(color);
        // Blending works on the opaque colour, and the original alpha is put back at the end.
        int base = androidx.core.graphics.ColorUtils.setAlphaComponent(color, 255);
        int out = MaterialColors.layer(base, blendColor, scale);
        // The accent is skipped at zero elevation and when it is fully transparent.
        if (scale > 0f && tintColor != Color.TRANSPARENT) {
            int tintSolid = androidx.core.graphics.ColorUtils.setAlphaComponent(tintColor, alphaFloor);
            out = MaterialColors.layer(out, tintSolid);
        }
        return androidx.core.graphics.ColorUtils.setAlphaComponent(out, alpha);
    }

    public int apply(int color, float altitude) {
        if (!enabled) {
            return color;
        }
        return isBaseColor(color) ? blend(color, altitude) : color;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
