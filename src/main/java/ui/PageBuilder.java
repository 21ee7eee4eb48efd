package ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import adblock.ResourceSupplier;

import kotlin.jvm.functions.Function0;

import util.Lazy;

/**
 * Builds the plain, scrolling pages of the vault and clips screens: a Garamond title, then texts,
 * links, inputs and buttons one under another on the dark background. showScreen starts a new
 * page and makes it the activity's content; every add call appends to that page.
 *
 * The static forms with a trailing mask follow Kotlin's default-argument convention, as the
 * callers use it: bit i of the mask set means "use the default for value parameter i" (counting
 * the parameters after the builder), and the value passed in that place is ignored. Each is
 * offered under its plain name and with the "$default" suffix.
 */
public final class PageBuilder {
    /** Page background: the near-black of the wallpaper. */
    private static final int BACKGROUND = 0xFF07070A;
    private static final int WHITE = 0xFFF4F6F8;
    private static final int LIGHT_GREY = 0xFFB9BFC6;
    private static final int GREY = 0xFF8B929A;
    private static final int DIVIDER = 0x1FF4F6F8;

    /** Defaults of the mask forms. */
    private static final float CAPTION_SP = 17f;
    private static final int CAPTION_COLOR = LIGHT_GREY;
    private static final int CAPTION_TOP_DP = 12;
    private static final int BUTTON_TOP_DP = 10;

    public final Activity activity;
    /** Pixels per dp (a Float). */
    private final Lazy density = new Lazy(new ResourceSupplier(this, 0));
    /** The title face, EB Garamond (a Typeface). */
    private final Lazy titleFace = new Lazy(new ResourceSupplier(this, 1));
    /** The page being built; null before the first showScreen. */
    private LinearLayout page;

    public PageBuilder(Activity activity) {
        this.activity = activity;
    }

    private int dp(float value) {
        return Math.round(value * (Float) density.getValue());
    }

    /** Starts a new, empty page under the given title and shows it. */
    public final void showScreen(int titleRes) {
        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(BACKGROUND);
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        int side = dp(28);
        column.setPadding(side, dp(32), side, dp(32));
        scroll.addView(column, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        page = column;

        TextView title = new TextView(activity);
        title.setText(titleRes);
        title.setTextColor(WHITE);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30f);
        Typeface face;
        try {
            face = (Typeface) titleFace.getValue();
        } catch (Throwable noFont) {
            // A missing font file must not cost the page: the system serif stands in.
            face = Typeface.create(Typeface.SERIF, Typeface.NORMAL);
        }
        title.setTypeface(face);
        if (Build.VERSION.SDK_INT >= 28) {
            title.setAccessibilityHeading(true);
        }
        column.addView(title);
        activity.setTitle(titleRes);
        activity.setContentView(scroll);
    }

    private void append(View view, int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(topDp);
        page.addView(view, params);
    }

    /** A paragraph of text. */
    public final TextView addText(CharSequence text, float sp, int color, int topDp) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextColor(color);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setLineSpacing(0f, 1.25f);
        append(view, topDp);
        return view;
    }

    /** Text that runs the action when tapped; underlined, at least 48dp tall. */
    public final TextView addLink(CharSequence text, int color, int topDp, final Function0 action) {
        TextView view = addText(text, 17f, color, topDp);
        view.setPaintFlags(view.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setMinHeight(dp(48));
        view.setClickable(true);
        view.setFocusable(true);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                action.invoke();
            }
        });
        return view;
    }

    public final TextView addLinkRes(int res, int color, int topDp, Function0 action) {
        return addLink(activity.getString(res), color, topDp, action);
    }

    /** A thin line across the page. */
    public final void addDivider() {
        View line = new View(activity);
        line.setBackgroundColor(DIVIDER);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        params.topMargin = dp(8);
        page.addView(line, params);
    }

    private TextView addCaption(String text, float sp, int color, int topDp) {
        return addText(text, sp, color, topDp);
    }

    /** A labelled one-line input; secret hides what is typed. */
    private EditText addInput(int labelRes, boolean secret, String initial) {
        TextView label = addText(activity.getString(labelRes), 15f, GREY, 16);
        EditText input = new EditText(activity);
        input.setId(View.generateViewId());
        label.setLabelFor(input.getId());
        input.setSingleLine(true);
        // No suggestions: what goes in here (sites, user names, passwords) is not for the keyboard
        // to learn.
        int type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        if (secret) type |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
        input.setInputType(type);
        input.setTextColor(WHITE);
        input.setHintTextColor(GREY);
        input.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
        input.setHint(labelRes);
        if (initial != null) input.setText(initial);
        append(input, 4);
        return input;
    }

    /**
     * A button that runs the action. No colour given (colorOrZero 0) is the primary style: filled
     * light with dark text; a colour gives an outlined button in that colour.
     */
    private Button addButton(int labelRes, int colorOrZero, int topDp, final Function0 action) {
        Button button = new Button(activity);
        button.setText(labelRes);
        button.setAllCaps(false);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f);
        button.setMinHeight(dp(52));
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(dp(26));
        if (colorOrZero == 0) {
            shape.setColor(WHITE);
            button.setTextColor(BACKGROUND);
        } else {
            shape.setColor(Color.TRANSPARENT);
            shape.setStroke(Math.max(1, dp(1)), colorOrZero);
            button.setTextColor(colorOrZero);
        }
        button.setBackground(shape);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                action.invoke();
            }
        });
        append(button, topDp);
        return button;
    }

    // --- the mask forms (receiver first, mask last)

    /** Value parameters: 0 text, 1 sp, 2 color, 3 top (never passed, always defaulted). */
    public static TextView addCaption(PageBuilder builder, String text, float sp, int color, int mask) {
        return builder.addCaption(text, (mask & 2) != 0 ? CAPTION_SP : sp, (mask & 4) != 0 ? CAPTION_COLOR : color,
                CAPTION_TOP_DP);
    }

    public static TextView addCaption$default(PageBuilder builder, String text, float sp, int color, int mask) {
        return addCaption(builder, text, sp, color, mask);
    }

    /** Value parameters: 0 label, 1 secret (default false), 2 initial (default empty). */
    public static EditText addInput(PageBuilder builder, int labelRes, boolean secret, String initial, int mask) {
        return builder.addInput(labelRes, (mask & 2) == 0 && secret, (mask & 4) != 0 ? "" : initial);
    }

    public static EditText addInput$default(PageBuilder builder, int labelRes, boolean secret, String initial, int mask) {
        return addInput(builder, labelRes, secret, initial, mask);
    }

    /** Value parameters: 0 label, 1 color (default: primary), 2 top, 3 action. */
    public static Button addButton(PageBuilder builder, int labelRes, int color, int topDp, Function0 action, int mask) {
        return builder.addButton(labelRes, (mask & 2) != 0 ? 0 : color, (mask & 4) != 0 ? BUTTON_TOP_DP : topDp, action);
    }

    public static Button addButton$default(PageBuilder builder, int labelRes, int color, int topDp, Function0 action, int mask) {
        return addButton(builder, labelRes, color, topDp, action, mask);
    }
}
