/*
 * Static one-line wrappers around newer Android platform calls for text shaping, font building,
 * rounded display corners, network requests and package install sessions. Each method forwards its
 * argument to the platform and returns the platform's result unchanged.
 */
package app.update;

import android.content.pm.PackageInstaller;
import android.graphics.Paint;
import android.graphics.fonts.Font;
import android.graphics.text.PositionedGlyphs;
import android.graphics.text.TextRunShaper;
import android.net.NetworkRequest;
import android.view.RoundedCorner;
import android.view.WindowInsets;

/** Thin static wrappers around newer platform calls. */
public abstract class ApiHelper {
    public static PositionedGlyphs shapeText(Paint paint) {
        // Shapes a one-character run " " (start 0, count 1, context 0 to 1) at the origin, left to
        // right; the resulting glyph carries the font that the paint resolves for that text.
        return TextRunShaper.shapeTextRun(" ", 0, 1, 0, 1, 0f, 0f, false, paint);
    }

    public static Font getGlyphFont(PositionedGlyphs glyphs) {
        // Takes the font of the first glyph, so the run must hold at least one glyph, as the one
        // from shapeText does.
        return glyphs.getFont(0);
    }

    public static Font.Builder createFontBuilder(Font sans) {
        return new Font.Builder(sans);
    }

    public static RoundedCorner getTopLeftCorner(WindowInsets insets) {
        // getRoundedCorner returns null when the display reports no rounded corner at that
        // position, so callers must handle null.
        return insets.getRoundedCorner(RoundedCorner.POSITION_TOP_LEFT);
    }

    public static RoundedCorner getTopRightCorner(WindowInsets insets) {
        return insets.getRoundedCorner(RoundedCorner.POSITION_TOP_RIGHT);
    }

    public static RoundedCorner getBottomRightCorner(WindowInsets insets) {
        return insets.getRoundedCorner(RoundedCorner.POSITION_BOTTOM_RIGHT);
    }

    public static RoundedCorner getBottomLeftCorner(WindowInsets insets) {
        return insets.getRoundedCorner(RoundedCorner.POSITION_BOTTOM_LEFT);
    }

    public static void setIncludeOtherUidNetworks(NetworkRequest.Builder builder) {
        // The request then also matches networks that belong to other apps' UIDs, not only this
        // app's.
        builder.setIncludeOtherUidNetworks(true);
    }

    public static void setUserActionRequired(PackageInstaller.SessionParams params) {
        // USER_ACTION_REQUIRED makes the installer ask the user to confirm the install.
        params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
    }
}
