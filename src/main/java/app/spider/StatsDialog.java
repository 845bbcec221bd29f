package app.spider;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import app.labels.LabelSet;
import app.picker.ButtonStateDrawable;
import app.picker.CenteredLinearLayout;
import app.picker.CheckRow;
import app.picker.InterceptScrollView;
import app.picker.PaddedFrameLayout;
import app.picker.SequencedViewAnimator;
import app.picker.ShadowContainer;
import app.ads.StringIds;
import app.theme.BaseTheme;
import app.theme.Size;

public class StatsDialog extends Dialog implements View.OnClickListener {

    private final SpiderView host;

    private final Context context;

    private final BaseTheme theme;

    private CheckRow gamesRow, totalMovesRow, totalTimeRow, bestMovesRow, bestTimeRow, averageMovesRow, averageTimeRow;

    private CheckRow wonRow, lostRow, percentRow, sequenceWonRow, sequenceLostRow, sequenceTotalRow;

    private int statsType;

    private final LabelSet strings;

    private final SequencedViewAnimator flipper;

    private Dialog shownDialog;

    private volatile Thread uploadThread;

    private final ScrollView scrollView;

    private final int buttonPadding, layoutPadding;

    public StatsDialog(Context context, SpiderView manager) {
        super(context, StringIds.stats);
        this.context = context;
        host = manager;
        theme = manager.host;
        buttonPadding = theme.dp(4);
        layoutPadding = theme.dp(4);
        statsType = manager.getOptions().hintLevel;
        strings = manager.getOptions().strings;
        flipper = new SequencedViewAnimator(context);
        flipper.setBackgroundDrawable(theme.backgroundDrawable);
        shownDialog = null;

        GameState state = manager.game;

        ButtonPanel mainPanel = new ButtonPanel(context, theme,
                strings.mainTitle(), strings.mainSubtitle());
        mainPanel.addButton(context, "", 301, 300, this);
        if (!theme.needsRefresh) mainPanel.addTrailingButton(context, "", 317, 300, this);
        mainPanel.addTrailingButton(context, "", 333, 300, this);

        InterceptScrollView scrollView = theme.createScrollView(context);
        scrollView.setFocusable(true);
        scrollView.setFocusableInTouchMode(true);
        this.scrollView = scrollView;

        CenteredLinearLayout panel = new CenteredLinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);

        // General stats
        TextView labelText = createHeadingText(
                state.getMode() == 0 ? strings.generalHeading() : strings.totalLabel());
        labelText.setPadding(2 * theme.paddingBox.x, 2 * theme.paddingBox.y,
                theme.paddingBox.x, 0);
        panel.addView(labelText);

        FrameLayout generalBox = new FrameLayout(context);
        generalBox.setPadding(theme.paddingBox.x, theme.paddingBox.y,
                theme.paddingBox.x, theme.paddingBox.y);
        FrameLayout generalFrame = createRoundedFrame(context, theme.spacing,
                theme.sliceScale);
        LinearLayout generalLayout = new LinearLayout(context);
        generalLayout.setOrientation(LinearLayout.VERTICAL);

        String timeString = (state.getTotalTime() == 0) ? "--:--"
                : RenderView.formatTime(state.getTotalTime(), false);

        generalLayout.addView(createStatRow(strings.gamesLabel(),
                String.valueOf(state.getGames().count()),
                358));
        generalLayout.addView(createDivider());
        generalLayout.addView(createStatRow(strings.movesLabel(),
                String.valueOf(state.getTotalMoves()),
                360));
        if (state.isTimed()) {
            generalLayout.addView(createDivider());
            generalLayout.addView(createStatRow(
                    strings.timeLabel(), timeString,
                    370));
        }

        generalLayout.setLayoutParams(new LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        generalFrame.addView(generalLayout);
        generalBox.addView(generalFrame);
        panel.addView(generalBox);

        // Best game stats
        labelText = createHeadingText(strings.bestHeading());
        labelText.setPadding(2 * theme.paddingBox.x, 2 * theme.paddingBox.y,
                theme.paddingBox.x, 0);
        panel.addView(labelText);

        FrameLayout bestBox = new FrameLayout(context);
        bestBox.setPadding(theme.paddingBox.x, theme.paddingBox.y,
                theme.paddingBox.x, theme.paddingBox.y);
        FrameLayout bestFrame = createRoundedFrame(context,
                theme.spacing, theme.sliceScale);
        LinearLayout bestLayout = new LinearLayout(context);
        bestLayout.setOrientation(LinearLayout.VERTICAL);

        bestLayout.addView(createStatRow(
                strings.movesLabel(), "", 351));
        if (state.isTimed()) {
            bestLayout.addView(createDivider());
            bestLayout.addView(createStatRow(
                    strings.timeLabel(), "", 350));
        }

        bestLayout.setLayoutParams(new LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        bestFrame.addView(bestLayout);
        bestBox.addView(bestFrame);
        panel.addView(bestBox);

        // Average game stats
        labelText = createHeadingText(strings.averageHeading());
        labelText.setPadding(2 * theme.paddingBox.x, 2 * theme.paddingBox.y,
                theme.paddingBox.x, 0);
        panel.addView(labelText);

        FrameLayout averageBox = new FrameLayout(context);
        averageBox.setPadding(theme.paddingBox.x, theme.paddingBox.y,
                theme.paddingBox.x, theme.paddingBox.y);
        FrameLayout averageFrame = createRoundedFrame(context,
                theme.spacing, theme.sliceScale);
        LinearLayout averageLayout = new LinearLayout(context);
        averageLayout.setOrientation(LinearLayout.VERTICAL);

        averageLayout.addView(createStatRow(
                strings.movesLabel(), "", 373));
        if (state.isTimed()) {
            averageLayout.addView(createDivider());
            averageLayout.addView(createStatRow(
                    strings.timeLabel(), "", 374));
        }

        averageLayout.setLayoutParams(new LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        averageFrame.addView(averageLayout);
        averageBox.addView(averageFrame);
        panel.addView(averageBox);

        // General won/lost games stats.
        labelText = createHeadingText(strings.resultsHeading());
        labelText.setPadding(2 * theme.paddingBox.x, 2 * theme.paddingBox.y,
                theme.paddingBox.x, 0);
        panel.addView(labelText);

        FrameLayout gameStatsBox = new FrameLayout(context);
        gameStatsBox.setPadding(theme.paddingBox.x, theme.paddingBox.y,
                theme.paddingBox.x, theme.paddingBox.y);
        FrameLayout gameStatsFrame = createRoundedFrame(context,
                theme.spacing, theme.sliceScale);
        LinearLayout gameStatsLayout = new LinearLayout(context);
        gameStatsLayout.setOrientation(LinearLayout.VERTICAL);

        gameStatsLayout.addView(createStatRow(
                strings.wonLabel(), "", 352));
        gameStatsLayout.addView(createDivider());
        gameStatsLayout.addView(createStatRow(
                strings.lostLabel(), "", 353));
        gameStatsLayout.addView(createDivider());
        gameStatsLayout.addView(createStatRow(
                strings.percentLabel(), "", 354));

        gameStatsLayout.setLayoutParams(new LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        gameStatsFrame.addView(gameStatsLayout);
        gameStatsBox.addView(gameStatsFrame);
        panel.addView(gameStatsBox);

        // Games won in sequence stats
        labelText = createHeadingText(strings.sequenceHeading());
        labelText.setPadding(2 * theme.paddingBox.x, 2 * theme.paddingBox.y,
                theme.paddingBox.x, 0);
        panel.addView(labelText);

        FrameLayout sequenceBox = new FrameLayout(context);
        sequenceBox.setPadding(theme.paddingBox.x, theme.paddingBox.y,
                theme.paddingBox.x, theme.paddingBox.y);
        FrameLayout sequenceFrame = createRoundedFrame(context,
                theme.spacing, theme.sliceScale);
        LinearLayout sequenceLayout = new LinearLayout(context);
        sequenceLayout.setOrientation(LinearLayout.VERTICAL);

        sequenceLayout.addView(createStatRow(
                strings.wonLabel(), "", 355));
        sequenceLayout.addView(createDivider());
        sequenceLayout.addView(createStatRow(
                strings.lostLabel(), "", 356));
        sequenceLayout.addView(createDivider());
        sequenceLayout.addView(createStatRow(
                strings.totalLabel(), "", 357));

        sequenceLayout.setLayoutParams(new LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        sequenceFrame.addView(sequenceLayout);
        sequenceBox.addView(sequenceFrame);
        panel.addView(sequenceBox);

        scrollView.addView(panel);
        scrollView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.FILL_PARENT));
        scrollView.setId(61000);

        mainPanel.setContent(scrollView);
        flipper.addView(mainPanel, new LinearLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

        setContentView(flipper, new LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.FILL_PARENT));

        refreshStats();
    }

    private View createDivider() {
        PaintDrawable divider = new PaintDrawable(0x40FFFFFF);
        View line = new View(context);
        line.setBackgroundDrawable(divider);
        line.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.FILL_PARENT, 1, 1.0f));
        return line;
    }

    private ViewGroup createStatRow(String label, String value, int id) {
        int padding = theme.dp(8);
        int height = theme.buttonHeight;

        FrameLayout box = new FrameLayout(context);
        box.setPadding(padding, 0, padding, 0);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LayoutParams.FILL_PARENT, height, 1.0f);
        box.setLayoutParams(params);

        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER_VERTICAL);

        View labelView = createLabelText(label);
        params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, 0.0f);
        labelView.setLayoutParams(params);
        layout.addView(labelView);

        View spacer = new View(context);
        layout.addView(spacer, new LinearLayout.LayoutParams(0, 0, 1.0f));

        View valueView = createValueText(value);
        params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, 0.0f);
        valueView.setLayoutParams(params);
        valueView.setId(id);
        layout.addView(valueView);

        layout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));
        box.addView(layout);

        return box;
    }

    private TextView createValueText(String value) {
        TextView text = new TextView(context);
        text.setTextColor(0xAFFFFFFF);
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, theme.spacingXLarge);
        text.setText(value.subSequence(0, value.length()));
        text.setTypeface(Typeface.DEFAULT);

        return text;
    }

    private void dismissShownDialog(Dialog theDialog) {
        shownDialog = null;
        theDialog.dismiss();
    }

    private void uploadStats(byte[] scores) {
        // Prefix the scores with two header values and their length
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        try {
            final int STORAGE_VERSION = 7;
            out.writeInt(STORAGE_VERSION);
            out.writeInt(1);
            out.writeInt(scores.length);
            out.write(scores);
        } catch (Exception e) {}
        final byte[] payload = buf.toByteArray();

        (uploadThread = new Thread() {
            @Override
            public void run() {
                InputStream in = null;
                OutputStream out = null;
                HttpURLConnection connection = null;

                try {
                    connection = (HttpURLConnection)(new URL
                            ("http://m.scoreboard.example/stats/export/")).openConnection();
                    if (uploadThread != this) return;
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/octet-stream");
                    connection.setRequestProperty("Content-Length", String.valueOf(payload.length));
                    connection.setRequestProperty("User-Agent", theme.userAgent());
                    out = connection.getOutputStream();

                    out.write(payload);
                    out.flush();

                    int status = connection.getResponseCode();

                    if (uploadThread != this) return;
                    if (status == HttpURLConnection.HTTP_OK) {
                        in = connection.getInputStream();
                        BufferedReader reader = new BufferedReader(
                                new InputStreamReader(in));
                        final String line = reader.readLine();
                        reader.close();
                        flipper.post(new Runnable() {
                            public void run() {
                                String plainText = SpiderView.replaceToken(strings.exportDone(), "\u0001", line);
                                Dialog theDialog = createResultDialog(plainText);
                                replaceShownDialog(theDialog);
                            }
                        });
                    }
                    else {
                        flipper.post(new Runnable() {
                            public void run() {
                                Dialog theDialog = createResultDialog(strings.serverError());
                                replaceShownDialog(theDialog);
                            }
                        });
                    }
                }
                catch (Exception error) {
                    if (uploadThread != this) return;
                    flipper.post(new Runnable() {
                        public void run() {
                            Dialog theDialog = createResultDialog(strings.connectionError());
                            replaceShownDialog(theDialog);
                        }
                    });
                }
                finally {
                    try {
                        if (in != null) in.close();
                    }
                    catch (Exception e) {}

                    try {
                        if (out != null) out.close();
                    }
                    catch (Exception e) {}

                    try {
                        if (connection != null) connection.disconnect();
                    }
                    catch (Exception e) {}
                }
            }
        }).start();
    }

    private String buildReport(int mode) {
        // Mode 1 asks the labels for their short form, mode 2 is HTML,
        // modes 3 and 4 break lines.
        boolean shortForm = (mode == 1);
        boolean isHtml = (mode == 2);
        boolean breakLines = (mode == 3 || mode == 4);
        String br = (isHtml) ? "<br/>" : (breakLines) ? "\n" : " ";

        GameState state = host.game;

        String typeNames[] = new String[] { strings.levelVeryEasy(), strings.levelEasy(),
                strings.levelMedium(), strings.levelHard(), strings.levelVeryHard() };

        String typeName = typeNames[state.getDifficulty()];
        String textToSend = strings.reportHeader(shortForm) + br;
        boolean empty;

        // Each section keeps placeholders that are replaced by the shown values below.
        String generalText = "";
        empty = true;
        if (gamesRow.getCheckBox().isChecked()) {
            empty = false;
            generalText += strings.reportGames(shortForm) + "\u0001";
        }
        if (totalMovesRow.getCheckBox().isChecked()) {
            if (empty) empty = false;
            else generalText += (shortForm) ? "," : ", ";
            generalText += strings.reportMoves(shortForm) + "\u0003";
        }
        if (totalTimeRow != null && totalTimeRow.getCheckBox().isChecked()) {
            if (empty) empty = false;
            else generalText += (shortForm) ? "," : ", ";
            generalText += strings.reportTime(shortForm) + "\u0004";
        }
        if (!empty) {
            if (host.game.getMode() == 0)
                textToSend += strings.reportGeneralSection(shortForm) + br;
            else
                textToSend += strings.reportTotalSection(shortForm) + br;
        }

        String bestText = "";
        empty = true;
        if (bestMovesRow.getCheckBox().isChecked()) {
            empty = false;
            bestText += strings.reportMoves(shortForm) + "\u0001";
        }
        if (bestTimeRow != null && bestTimeRow.getCheckBox().isChecked()) {
            if (empty) empty = false;
            else bestText += (shortForm) ? "," : ", ";
            bestText += strings.reportTime(shortForm) + "\u0002";
        }
        if (!empty) textToSend += strings.reportBestSection(shortForm) + br;

        String averageText = "";
        empty = true;
        if (averageMovesRow.getCheckBox().isChecked()) {
            empty = false;
            averageText += strings.reportMoves(shortForm) + "\u0001";
        }
        if (averageTimeRow != null && averageTimeRow.getCheckBox().isChecked()) {
            if (empty) empty = false;
            else averageText += (shortForm) ? "," : ", ";
            averageText += strings.reportTime(shortForm) + "\u0002";
        }
        if (!empty) textToSend += strings.reportAverageSection(shortForm) + br;

        String gamesText = "";
        empty = true;
        if (wonRow.getCheckBox().isChecked() || lostRow.getCheckBox().isChecked()) {
            if (shortForm || wonRow.getCheckBox().isChecked()) {
                gamesText += strings.reportWon(shortForm) + "\u0001";
                gamesText += (shortForm) ? "-" : "";
            }
            if (shortForm || lostRow.getCheckBox().isChecked()) {
                if (wonRow.getCheckBox().isChecked())
                    gamesText += (shortForm) ? "" : ", ";
                gamesText += strings.reportLost(shortForm) + "\u0002";
            }
            empty = false;
        }
        if (percentRow.getCheckBox().isChecked()) {
            if (empty) empty = false;
            else gamesText += (shortForm) ? "," : ", ";
            gamesText += strings.reportPercent(shortForm) + "\u0003";
        }
        if (!empty) textToSend += strings.reportResultsSection(shortForm) + br;

        String sequenceText = "";
        empty = true;
        if (sequenceWonRow.getCheckBox().isChecked() || sequenceLostRow.getCheckBox().isChecked()) {
            if (shortForm || sequenceWonRow.getCheckBox().isChecked()) {
                sequenceText += strings.reportWon(shortForm) + "\u0001";
                sequenceText += (shortForm) ? "-" : "";
            }
            if (shortForm || sequenceLostRow.getCheckBox().isChecked()) {
                if (sequenceWonRow.getCheckBox().isChecked())
                    sequenceText += (shortForm) ? "" : ", ";
                sequenceText += strings.reportLost(shortForm) + "\u0002";
            }
            empty = false;
        }
        if (sequenceTotalRow.getCheckBox().isChecked()) {
            if (empty) empty = false;
            else sequenceText += (shortForm) ? "," : ", ";
            sequenceText += strings.reportSequenceTotal(shortForm) + "\u0003";
        }
        if (!empty) textToSend += strings.reportSequenceSection(shortForm) + br;

        String generalReport = SpiderView.replaceToken(generalText, "\u0001",
                ((TextView)findViewById(358)).getText().toString());
        generalReport = SpiderView.replaceToken(generalReport, "\u0003",
                ((TextView)findViewById(360)).getText().toString());
        if (totalTimeRow != null)
            generalReport = SpiderView.replaceToken(generalReport, "\u0004",
                    ((TextView)findViewById(370)).getText().toString());
        String bestReport = SpiderView.replaceToken(bestText, "\u0001",
                ((TextView)findViewById(351)).getText().toString());
        if (bestTimeRow != null)
            bestReport = SpiderView.replaceToken(bestReport, "\u0002",
                    ((TextView)findViewById(350)).getText().toString());
        String averageReport = SpiderView.replaceToken(averageText, "\u0001",
                ((TextView)findViewById(373)).getText().toString());
        if (averageTimeRow != null)
            averageReport = SpiderView.replaceToken(averageReport, "\u0002",
                    ((TextView)findViewById(374)).getText().toString());
        String gamesReport = SpiderView.replaceToken(gamesText, "\u0001",
                ((TextView)findViewById(352)).getText().toString());
        gamesReport = SpiderView.replaceToken(gamesReport, "\u0002",
                ((TextView)findViewById(353)).getText().toString());
        gamesReport = SpiderView.replaceToken(gamesReport, "\u0003",
                ((TextView)findViewById(354)).getText().toString());
        String sequenceReport = SpiderView.replaceToken(sequenceText, "\u0001",
                ((TextView)findViewById(355)).getText().toString());
        sequenceReport = SpiderView.replaceToken(sequenceReport, "\u0002",
                ((TextView)findViewById(356)).getText().toString());
        if (!shortForm) sequenceReport = SpiderView.replaceToken(sequenceReport, "\u0003",
                ((TextView)findViewById(357)).getText().toString());
        else {
            int delta = (int)host.game.getStatistics(statsType)[4];
            String deltaString = (delta == 0) ? "0" :
                String.valueOf(Math.abs(delta)) +
                ((delta > 0) ? strings.wonSuffix() : strings.lostSuffix());
            sequenceReport = SpiderView.replaceToken(sequenceReport, "\u0003", deltaString);
        }

        String report = SpiderView.replaceToken(textToSend, "\u0006", typeName);
        report = SpiderView.replaceToken(report, "\u0001", generalReport);
        report = SpiderView.replaceToken(report, "\u0002", bestReport);
        report = SpiderView.replaceToken(report, "\u0003", averageReport);
        report = SpiderView.replaceToken(report, "\u0004", gamesReport);
        report = SpiderView.replaceToken(report, "\u0005", sequenceReport);

        report = SpiderView.replaceToken(strings.reportWrapper(mode), "\u0001", report);

        if (isHtml)
            report = "<p>" + report + "</p>";

        return report.trim();
    }

    private void importStats(String code) {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        try {
            final int STORAGE_VERSION = 7;
            out.writeInt(STORAGE_VERSION);
            out.writeInt(1);
            out.writeUTF(code);
        } catch (Exception e) {}
        final byte[] payload = buf.toByteArray();

        (uploadThread = new Thread() {
            @Override
            public void run() {
                OutputStream out = null;
                DataInputStream reader = null;
                HttpURLConnection connection = null;

                try {
                    connection = (HttpURLConnection)(new URL
                            ("http://m.scoreboard.example/stats/import/")).openConnection();
                    if (uploadThread != this) return;
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/octet-stream");
                    connection.setRequestProperty("Content-Length", String.valueOf(payload.length));
                    connection.setRequestProperty("User-Agent", theme.userAgent());
                    out = connection.getOutputStream();

                    out.write(payload);
                    out.flush();

                    int status = connection.getResponseCode();

                    if (uploadThread != this) return;
                    if (status == HttpURLConnection.HTTP_OK) {
                        try {
                            reader = new DataInputStream(
                                    connection.getInputStream());
                            host.game.readStats(reader);
                            flipper.post(new Runnable() {
                                public void run() {
                                    refreshStats();
                                    dismissShownDialog(shownDialog);
                                }
                            });
                        }
                        catch (IOException e) {
                            flipper.post(new Runnable() {
                                public void run() {
                                    Dialog theDialog = createResultDialog(strings.serverError());
                                    replaceShownDialog(theDialog);
                                }
                            });
                        }
                    }
                    else if (status == HttpURLConnection.HTTP_NOT_FOUND) {
                        flipper.post(new Runnable() {
                            public void run() {
                                Dialog theDialog = createResultDialog(strings.notFound());
                                replaceShownDialog(theDialog);
                            }
                        });
                    }
                    else {
                        flipper.post(new Runnable() {
                            public void run() {
                                Dialog theDialog = createResultDialog(strings.serverError());
                                replaceShownDialog(theDialog);
                            }
                        });
                    }
                }
                catch (Exception error) {
                    if (uploadThread != this) return;
                    flipper.post(new Runnable() {
                        public void run() {
                            Dialog theDialog = createResultDialog(strings.connectionError());
                            replaceShownDialog(theDialog);
                        }
                    });
                }
                finally {
                    try {
                        if (reader != null) reader.close();
                    }
                    catch (Exception e) {}

                    try {
                        if (out != null) out.close();
                    }
                    catch (Exception e) {}

                    try {
                        if (connection != null) connection.disconnect();
                    }
                    catch (Exception e) {}
                }
            }
        }).start();
    }

    private Animation slideInLeft() {
        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, -1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);
        animation.setDuration(500);
        animation.setInterpolator(new DecelerateInterpolator());
        return animation;
    }

    private Animation slideInRight() {
        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);
        animation.setDuration(500);
        animation.setInterpolator(new DecelerateInterpolator());
        return animation;
    }

    private Animation slideOutLeft() {
        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT,  0.0f,
                Animation.RELATIVE_TO_PARENT, -1.0f,
                Animation.RELATIVE_TO_PARENT,  0.0f,
                Animation.RELATIVE_TO_PARENT,  0.0f);
        animation.setDuration(500);
        animation.setInterpolator(new DecelerateInterpolator());
        return animation;
    }

    private Animation slideOutRight() {
        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT,  0.0f,
                Animation.RELATIVE_TO_PARENT,  1.0f,
                Animation.RELATIVE_TO_PARENT,  0.0f,
                Animation.RELATIVE_TO_PARENT,  0.0f);
        animation.setDuration(500);
        animation.setInterpolator(new DecelerateInterpolator());
        return animation;
    }

    private void replaceShownDialog(Dialog theDialog) {
        if (shownDialog != null) shownDialog.dismiss();
        shownDialog = theDialog;
        shownDialog.show();
    }

    private void refreshStats() {
        GameState state = host.game;
        long[] stats = state.getStatistics(statsType);

        String timeString = "--:--";
        String leastMoveTimeString = "";
        String leastMoveText = "";

        if (state.isTimed())
            leastMoveTimeString = (stats[6] == 0L) ? "--:--" :
                RenderView.formatTime((int)stats[6], false);

        leastMoveText = String.valueOf(stats[5]);
        if (state.isTimed())
            timeString = (stats[8] == 0L) ? "--:--" :
                RenderView.formatTime((int)(stats[7]/stats[8]), false);

        String averageMoves = (stats[10] == 0L) ? "0" : String.valueOf(stats[9]/stats[10]);

        String gamesWon = String.valueOf(stats[0]);
        String gamesLost = String.valueOf(stats[1]);

        // Rounded to the nearest whole percent
        String percentWon = (stats[0] + stats[1] == 0L) ? "0%" :
            String.valueOf(100*stats[0]/(stats[0] + stats[1]) +
                    ((100*stats[0] % (stats[0] + stats[1])*2 >=
                        (stats[0] + stats[1])) ? 1 : 0)) + "%";

        String gamesWonMax = String.valueOf(stats[2]);
        String gamesLostMax = String.valueOf(stats[3]);
        String currentStreak = (stats[4] == 0L) ? "0" : String.valueOf(Math.abs(stats[4])) + " " +
            ((stats[4] > 0L) ? strings.wonLabel() : strings.lostLabel());


        ((TextView)findViewById(351)).
            setText(leastMoveText.subSequence(0, leastMoveText.length()));
        if (state.isTimed())
            ((TextView)findViewById(350)).
                setText(leastMoveTimeString.subSequence(0, leastMoveTimeString.length()));
        ((TextView)findViewById(373)).
            setText(averageMoves.subSequence(0, averageMoves.length()));
        if (state.isTimed())
            ((TextView)findViewById(374)).
                setText(timeString.subSequence(0, timeString.length()));

        ((TextView)findViewById(358)).setText(String.valueOf(state.getGames().count()));
        ((TextView)findViewById(360)).setText(String.valueOf(state.getTotalMoves()));
        if (state.isTimed())
            ((TextView)findViewById(370)).setText(state.getTotalTime() == 0 ? "--:--"
                    : RenderView.formatTime(state.getTotalTime(), false));
        ((TextView)findViewById(352)).
            setText(gamesWon.subSequence(0, gamesWon.length()));
        ((TextView)findViewById(353)).
            setText(gamesLost.subSequence(0, gamesLost.length()));
        ((TextView)findViewById(354)).
            setText(percentWon.subSequence(0, percentWon.length()));

        ((TextView)findViewById(355)).
            setText(gamesWonMax.subSequence(0, gamesWonMax.length()));
        ((TextView)findViewById(356)).
            setText(gamesLostMax.subSequence(0, gamesLostMax.length()));
        ((TextView)findViewById(357)).
            setText(currentStreak.subSequence(0, currentStreak.length()));

    }

    private void updateWindowPosition() {
        WindowManager.LayoutParams params;
        int[] location = new int[2];

        if (!theme.isMultiWindow())
            host.getLocationOnScreen(location);
        else
            host.getLocationInWindow(location);

        params = getWindow().getAttributes();
        params.width = host.getWidth();
        params.height = host.getHeight();
        params.x = location[0];
        params.y = location[1];
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

        getWindow().setAttributes(params);
    }

    private TextView createHeadingText(String label) {
        TextView text = new TextView(context);
        text.setTextColor(0xAFFFFFFF);
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, theme.spacingXLarge);
        text.setText(label.subSequence(0, label.length()));
        text.setTypeface(Typeface.DEFAULT);

        return text;
    }

    private CheckRow createCheckRow(String label, String value, boolean checked,
            boolean top, boolean bottom, int id) {
        int padding = theme.dp(8);
        int height = theme.buttonHeight;

        CheckRow row = new CheckRow(context, theme, top, bottom,
                theme.spacing - theme.sliceScale);
        row.getCheckBox().setChecked(checked);
        row.setContentPadding(padding, 0, padding, 0);
        row.setName(createLabelText(label));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LayoutParams.FILL_PARENT, height, 1.0f);
        row.setLayoutParams(params);
        row.setValue(createValueText(value));
        View checkBox = row.getCheckBox();
        checkBox.setId(id);
        checkBox.setNextFocusLeftId(id);
        checkBox.setNextFocusRightId(id);

        return row;
    }

    private TextView createLabelText(String label) {
        TextView text = new TextView(context);
        text.setTextColor(0xFFFFFFFF);
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, theme.spacingXLarge);
        text.setText(label.subSequence(0, label.length()));
        text.setTypeface(Typeface.DEFAULT);

        return text;
    }

    private ViewGroup createOptionButton(Context context, String label, Bitmap buttons, Size size,
            int id, int baseId, View.OnClickListener listener, int gravity) {
        final ButtonStateDrawable DEFAULT_DRAWABLE =
            new ButtonStateDrawable(theme, Color.TRANSPARENT, 0x5F000000, 0x7F000000);

        PaddedFrameLayout box = new PaddedFrameLayout(context);
        box.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);

        Button button = new Button(context);
        button.setFocusable(true);
        button.setFocusableInTouchMode(false);
        button.setBackgroundDrawable(DEFAULT_DRAWABLE);
        button.setId(id);
        button.setOnClickListener(listener);
        button.setSingleLine(false);

        LinearLayout layout = new LinearLayout(context);
        layout.setPadding(layoutPadding, layoutPadding, layoutPadding, layoutPadding);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(gravity);

        // The icon sheet holds six icons per row
        int index = id - baseId, column = index % 6, row = index / 6;
        ImageView image = new ImageView(context);
        image.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        image.setImageBitmap(
                Bitmap.createBitmap(buttons, column*size.width, row*size.height,
                    size.width, size.height));
        layout.addView(image);

        if (label != null) {
            TextView text = new TextView(context);
            text.setTextColor(0xFFFFFFFF);
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, theme.spacingXLarge);
            text.setText(label.subSequence(0, label.length()));
            text.setSingleLine();
            text.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            text.setPadding(layoutPadding, 0, layoutPadding, 0);
            layout.addView(text);
        }

        button.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.FILL_PARENT));
        box.addView(button);

        layout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.FILL_PARENT));
        box.addView(layout);

        return box;
    }

    public static FrameLayout createRoundedFrame(Context context, float spacing, int sliceScale) {
        float[] outerRadii = new float[8];
        float[] innerRadii = new float[8];
        for (int i = 0; i < 8; i++) {
            outerRadii[i] = spacing;
            innerRadii[i] = spacing - sliceScale;
        }

        RectF inset = new RectF(sliceScale, sliceScale, sliceScale, sliceScale);
        RoundRectShape shape = new RoundRectShape(outerRadii, inset, innerRadii);

        ShapeDrawable shapeDrawable = new ShapeDrawable(shape);
        shapeDrawable.getPaint().setColor(0x40FFFFFF);

        FrameLayout frame = new FrameLayout(context);
        frame.setBackgroundDrawable(shapeDrawable);
        frame.setPadding(sliceScale, sliceScale, sliceScale, sliceScale);
        return frame;
    }

    private View createSharePanel(final Context context) {
        GameState state = host.game;
        final LabelSet strings = this.strings;
        View.OnClickListener listener = new View.OnClickListener() {
            public void onClick(View v) {
                if (v.getId() == 381) {
                    flipper.setInAnimation(slideInLeft());
                    flipper.setOutAnimation(slideOutRight());
                    flipper.getOutAnimation().setAnimationListener(new AnimationListener() {
                        public void onAnimationEnd(Animation animation) {
                            scrollView.setVerticalScrollBarEnabled(true);
                        }

                        public void onAnimationRepeat(Animation animation) {}

                        public void onAnimationStart(Animation animation) {}
                    });
                    flipper.showPrevious();
                    flipper.removeViewAt(flipper.getChildCount() - 1);
                }
                else if (v.getId() == 397) {
                    String[] typeNames = new String[] { strings.levelVeryEasy(),
                        strings.levelEasy(), strings.levelMedium(),
                        strings.levelHard(), strings.levelVeryHard() };
                    String typeName = typeNames[host.game.getDifficulty()];

                    String plainText = SpiderView.replaceToken(strings.shareSubject(), "\u0001", typeName);
                    String text = plainText + ":\n\n" + buildReport(4);
                    host.shareResult(4, plainText, text);
                }
            }
        };

        ButtonPanel mainPanel = new ButtonPanel(context, theme,
                strings.shareTitle());
        mainPanel.addButton(context, "", 381, 380, listener);
        View share = mainPanel.addTrailingButton(context, "", 397, 380, listener);

        InterceptScrollView scrollView = theme.createScrollView(context);
        CenteredLinearLayout panel = new CenteredLinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);

        // General stats
        TextView labelText = createHeadingText(
                state.getMode() == 0 ? strings.generalHeading() : strings.totalLabel());
        labelText.setPadding(2 * theme.paddingBox.x, 2 * theme.paddingBox.y,
                theme.paddingBox.x, 0);
        panel.addView(labelText);

        FrameLayout generalBox = new FrameLayout(context);
        generalBox.setPadding(theme.paddingBox.x, theme.paddingBox.y,
                theme.paddingBox.x, theme.paddingBox.y);
        FrameLayout generalFrame = createRoundedFrame(context,
                theme.spacing, theme.sliceScale);
        LinearLayout generalLayout = new LinearLayout(context);
        generalLayout.setOrientation(LinearLayout.VERTICAL);

        boolean enable = (state.getMode() == 0 && state.getPlayedCount() != 0);

        gamesRow = createCheckRow(
                    strings.gamesLabel(),
                    ((TextView)findViewById(358)).
                        getText().toString(),
                    true, true, false, 61501);
        totalMovesRow = createCheckRow(
                    strings.movesLabel(),
                    ((TextView)findViewById(360)).
                        getText().toString(),
                    enable, false, !state.isTimed(),
                    61502);
        totalMovesRow.setEnabled(enable);
        theme.setupLayer(totalMovesRow);
        generalLayout.addView(gamesRow);
        generalLayout.addView(createDivider());
        generalLayout.addView(totalMovesRow);

        int nextId = 61503;
        if (state.isTimed()) {
            enable = enable & (state.getTotalTime() != 0);

            totalTimeRow = createCheckRow(
                        strings.timeLabel(),
                        ((TextView)findViewById(370)).
                            getText().toString(),
                        enable, false, true, 61503);
            totalTimeRow.setEnabled(enable);
            theme.setupLayer(totalTimeRow);
            generalLayout.addView(createDivider());
            generalLayout.addView(totalTimeRow);
            nextId++;
        }

        generalLayout.setLayoutParams(new LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        generalFrame.addView(generalLayout);
        generalBox.addView(generalFrame);
        panel.addView(generalBox);

        // Best game stats
        labelText = createHeadingText(strings.bestHeading());
        labelText.setPadding(2 * theme.paddingBox.x, 2 * theme.paddingBox.y,
                theme.paddingBox.x, 0);
        panel.addView(labelText);

        FrameLayout bestBox = new FrameLayout(context);
        bestBox.setPadding(theme.paddingBox.x, theme.paddingBox.y,
                theme.paddingBox.x, theme.paddingBox.y);
        FrameLayout bestFrame = createRoundedFrame(context,
                theme.spacing, theme.sliceScale);
        LinearLayout bestLayout = new LinearLayout(context);
        bestLayout.setOrientation(LinearLayout.VERTICAL);

        bestLayout.addView(bestMovesRow = createCheckRow(
            strings.movesLabel(),
            ((TextView)findViewById(351)).
                getText().toString(),
            true, true, !state.isTimed(), nextId));
        nextId++;
        if (state.isTimed()) {
            bestTimeRow = createCheckRow(
                        strings.timeLabel(),
                        ((TextView)findViewById(350)).
                            getText().toString(),
                        true, false, true, nextId);
            bestLayout.addView(createDivider());
            bestLayout.addView(bestTimeRow);
            nextId++;
        }

        bestLayout.setLayoutParams(new LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        bestFrame.addView(bestLayout);
        bestBox.addView(bestFrame);
        panel.addView(bestBox);

        // Average game stats
        labelText = createHeadingText(strings.averageHeading());
        labelText.setPadding(2 * theme.paddingBox.x, 2 * theme.paddingBox.y,
                theme.paddingBox.x, 0);
        panel.addView(labelText);

        FrameLayout averageBox = new FrameLayout(context);
        averageBox.setPadding(theme.paddingBox.x, theme.paddingBox.y,
                theme.paddingBox.x, theme.paddingBox.y);
        FrameLayout averageFrame = createRoundedFrame(context,
                theme.spacing, theme.sliceScale);
        LinearLayout averageLayout = new LinearLayout(context);
        averageLayout.setOrientation(LinearLayout.VERTICAL);

        averageLayout.addView(averageMovesRow = createCheckRow(
            strings.movesLabel(),
            ((TextView)findViewById(373)).
                getText().toString(),
            true, true, !state.isTimed(), nextId));
        nextId++;
        if (state.isTimed()) {
            averageTimeRow = createCheckRow(
                        strings.timeLabel(),
                        ((TextView)findViewById(374)).
                            getText().toString(),
                        true, false, true, nextId);
            averageLayout.addView(createDivider());
            averageLayout.addView(averageTimeRow);
            nextId++;
        }

        averageLayout.setLayoutParams(new LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        averageFrame.addView(averageLayout);
        averageBox.addView(averageFrame);
        panel.addView(averageBox);

        // General won/lost games stats.
        labelText = createHeadingText(strings.resultsHeading());
        labelText.setPadding(2 * theme.paddingBox.x, 2 * theme.paddingBox.y,
                theme.paddingBox.x, 0);
        panel.addView(labelText);

        FrameLayout gameStatsBox = new FrameLayout(context);
        gameStatsBox.setPadding(theme.paddingBox.x, theme.paddingBox.y,
                theme.paddingBox.x, theme.paddingBox.y);
        FrameLayout gameStatsFrame = createRoundedFrame(context,
                theme.spacing, theme.sliceScale);
        LinearLayout gameStatsLayout = new LinearLayout(context);
        gameStatsLayout.setOrientation(LinearLayout.VERTICAL);

        gameStatsLayout.addView(wonRow = createCheckRow(
            strings.wonLabel(),
            ((TextView)findViewById(352)).
                getText().toString(),
            true, true, false, nextId));
        nextId++;
        gameStatsLayout.addView(createDivider());
        gameStatsLayout.addView(lostRow = createCheckRow(
            strings.lostLabel(),
            ((TextView)findViewById(353)).
                getText().toString(),
            false, false, false, nextId));
        nextId++;
        gameStatsLayout.addView(createDivider());
        gameStatsLayout.addView(percentRow = createCheckRow(
            strings.percentLabel(),
            ((TextView)findViewById(354)).
                getText().toString(),
            true, false, true, nextId));
        nextId++;

        gameStatsLayout.setLayoutParams(new LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        gameStatsFrame.addView(gameStatsLayout);
        gameStatsBox.addView(gameStatsFrame);
        panel.addView(gameStatsBox);

        // Games won in sequence stats
        labelText = createHeadingText(strings.sequenceHeading());
        labelText.setPadding(2 * theme.paddingBox.x, 2 * theme.paddingBox.y,
                theme.paddingBox.x, 0);
        panel.addView(labelText);

        FrameLayout sequenceBox = new FrameLayout(context);
        sequenceBox.setPadding(theme.paddingBox.x, theme.paddingBox.y,
                theme.paddingBox.x, theme.paddingBox.y);
        FrameLayout sequenceFrame = createRoundedFrame(context,
                theme.spacing, theme.sliceScale);
        LinearLayout sequenceLayout = new LinearLayout(context);
        sequenceLayout.setOrientation(LinearLayout.VERTICAL);

        sequenceWonRow = createCheckRow(
            strings.wonLabel(),
            ((TextView)findViewById(355)).
                getText().toString(),
            true, true, false, nextId);
        sequenceLayout.addView(sequenceWonRow);
        nextId++;
        sequenceLostRow = createCheckRow(
            strings.lostLabel(),
            ((TextView)findViewById(356)).
                getText().toString(),
            false, false, false, nextId);
        sequenceLayout.addView(createDivider());
        sequenceLayout.addView(sequenceLostRow);
        nextId++;
        sequenceTotalRow = createCheckRow(
            strings.totalLabel(),
            ((TextView)findViewById(357)).
                getText().toString(),
            false, false, true, nextId);
        sequenceLayout.addView(createDivider());
        sequenceLayout.addView(sequenceTotalRow);

        sequenceLayout.setLayoutParams(new LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        sequenceFrame.addView(sequenceLayout);
        sequenceBox.addView(sequenceFrame);
        panel.addView(sequenceBox);

        scrollView.addView(panel);
        scrollView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.FILL_PARENT));
        scrollView.setId(61500);
        gamesRow.getCheckBox().setNextFocusUpId(share.getId());

        mainPanel.setContent(scrollView);

        return mainPanel;
    }

    public Dialog createImportDialog() {
        Dialog dialog;

        BaseTheme theStyle = theme;

        int wstyle = theStyle.window.getAttributes().flags;
        int dialogTheme = ((wstyle & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0)
                ? StringIds.stringId2 : StringIds.stringId3;
        dialog = new Dialog(context, dialogTheme) {
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_UP)
                        this.dismiss();
                    return true;
                }
                else return super.dispatchKeyEvent(event);
            }
        };

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        String text = strings.importPrompt();
        TextView saveAs = new TextView(context);
        saveAs.setTextColor(0xffffffff);
        saveAs.setTextSize(TypedValue.COMPLEX_UNIT_PX, theme.spacingXLarge);
        saveAs.setText(text.subSequence(0, text.length()));
        saveAs.setTypeface(Typeface.DEFAULT);
        saveAs.setPadding(theme.paddingBox.x, theme.paddingBox.y, theme.paddingBox.x, theme.paddingBox.y);
        saveAs.setGravity(Gravity.CENTER);
        saveAs.setBackgroundDrawable(new PaintDrawable(0));
        layout.addView(saveAs);

        final EditText name = new EditText(context);
        name.setTextColor(0xffffffff);
        name.setTextSize(TypedValue.COMPLEX_UNIT_PX, theme.spacingXLarge);
        name.setTypeface(Typeface.DEFAULT);
        name.setInputType(InputType.TYPE_CLASS_NUMBER |
                InputType.TYPE_NUMBER_FLAG_SIGNED);
        name.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        name.setFilters(new InputFilter[] { new InputFilter.LengthFilter(10) });
        name.setPadding(theme.paddingBox.x, theme.paddingBox.y, theme.paddingBox.x, theme.paddingBox.y);
        name.setGravity(Gravity.CENTER);
        name.setBackgroundDrawable(new PaintDrawable(0));
        layout.addView(name);

        LinearLayout buttonRow = new LinearLayout(context);
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);

        Bitmap buttons = theme.primaryBitmap;
        Size sz = theme.iconSize;
        final Dialog theDialog = dialog;

        View.OnClickListener listener = new View.OnClickListener() {
            public void onClick(View v) {
                if (v.getId() == 301)
                    theDialog.dismiss();
                else if (v.getId() == 331) {
                    theDialog.dismiss();
                    replaceShownDialog(createMessageDialog(strings.importing()));
                    String scores = name.getText().toString();
                    importStats(scores);
                }
            }
        };

        ViewGroup cancel = createOptionButton(context, strings.importCancel(), buttons,
                sz, 301, 300, listener, Gravity.CENTER);
        buttonRow.addView(cancel,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 0.5f));
        ViewGroup importButton = createOptionButton(context, strings.importAction(), buttons,
                sz, 331, 300, listener, Gravity.CENTER);
        buttonRow.addView(importButton,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 0.5f));
        layout.addView(buttonRow, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

        ShadowContainer box = new ShadowContainer(context, theme);
        box.addView(layout);
        box.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout root = new LinearLayout(context) {
            @Override
            protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                super.onSizeChanged(w, h, oldw, oldh);

                if ((theStyle.window.getAttributes().flags &
                            WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0)
                    theDialog.getWindow().clearFlags(
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
                else
                    theDialog.getWindow().setFlags(
                            WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        };
        root.setGravity(Gravity.CENTER);
        root.addView(box);

        dialog.setContentView(root);
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        return dialog;
    }

    private class MessageDialog extends Dialog implements View.OnClickListener {

        private Button okButton;

        public MessageDialog(Context context, int dialogTheme, String message) {
            super(context, dialogTheme);

            LinearLayout row = new LinearLayout(StatsDialog.this.context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER);

            TextView confirm = new TextView(StatsDialog.this.context);
            confirm.setTextColor(0xffffffff);
            confirm.setTextSize(TypedValue.COMPLEX_UNIT_PX, theme.spacingXLarge);
            confirm.setText(message.subSequence(0, message.length()));
            confirm.setTypeface(Typeface.DEFAULT);
            confirm.setPadding(theme.paddingBox.x, theme.paddingBox.y, theme.paddingBox.x, theme.paddingBox.y);
            confirm.setGravity(Gravity.CENTER);
            confirm.setBackgroundDrawable(new PaintDrawable(0));
            row.addView(confirm);

            Bitmap buttons = theme.primaryBitmap;
            Size sz = theme.iconSize;

            final MessageDialog theDialog = this;
            View.OnClickListener listener = this;

            ViewGroup okCell = createOptionButton(StatsDialog.this.context, null, buttons,
                    sz, 334, 300, listener, Gravity.CENTER);
            okButton = (Button)okCell.getChildAt(0);
            row.addView(okCell, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

            ShadowContainer box = new ShadowContainer(StatsDialog.this.context, theme);
            box.addView(row);
            box.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            LinearLayout root = new LinearLayout(StatsDialog.this.context) {
                @Override
                protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                    super.onSizeChanged(w, h, oldw, oldh);

                    if ((theme.window.getAttributes().flags &
                                WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0)
                        theDialog.getWindow().clearFlags(
                                WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    else
                        theDialog.getWindow().setFlags(
                                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
            };
            root.setGravity(Gravity.CENTER);
            root.addView(box);

            setContentView(root);
            setOnDismissListener(new OnDismissListener() {
                public void onDismiss(DialogInterface dialog) {
                    uploadThread = null;
                }
            });
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            int action = event.getAction();

            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                if (okButton != null) {
                    if (action == KeyEvent.ACTION_DOWN)
                        okButton.setPressed(true);
                    else if (action == KeyEvent.ACTION_UP) {
                        okButton.setPressed(false);
                        okButton.performClick();
                    }
                    return true;
                }
                else return super.dispatchKeyEvent(event);
            }
            else return super.dispatchKeyEvent(event);
        }

        @Override
        public void onClick(View v) {
            dismiss();
        }
    }

    public Dialog createMessageDialog(String message) {
        Dialog dialog;
        BaseTheme theStyle = theme;

        int wstyle = theStyle.window.getAttributes().flags;
        int dialogTheme = ((wstyle & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0)
                ? StringIds.stringId2 : StringIds.stringId3;
        dialog = new MessageDialog(context, dialogTheme, message);

        return dialog;
    }

    public Dialog createMainMenu() {
        Dialog dialog;
        BaseTheme theStyle = theme;

        int wstyle = theStyle.window.getAttributes().flags;
        int dialogTheme = ((wstyle & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0)
                ? StringIds.stringId2 : StringIds.stringId3;
        dialog = new Dialog(context, dialogTheme) {
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_UP)
                        this.dismiss();
                    return true;
                }
                else return super.dispatchKeyEvent(event);
            }

            @Override
            public boolean dispatchTouchEvent(MotionEvent event) {
                if (!super.dispatchTouchEvent(event) &&
                        event.getAction() == MotionEvent.ACTION_UP)
                    this.dismiss();
                return true;
            }
        };

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        Bitmap buttons = theme.primaryBitmap;
        Size sz = theme.iconSize;
        final Dialog theDialog = dialog;
        View.OnClickListener listener = new View.OnClickListener() {
            public void onClick(View v) {
                if (v.getId() == 310) {
                    Dialog dialog = createConfirmDialog();
                    dialog.show();
                }
                else if (v.getId() == 331) {
                    Dialog dialog = createImportDialog();
                    dialog.show();
                }
                else if (v.getId() == 330) {
                    replaceShownDialog(createMessageDialog(strings.exporting()));

                    try {
                        ByteArrayOutputStream buf = new ByteArrayOutputStream();
                        DataOutputStream output = new DataOutputStream(buf);
                        host.game.writeStats(output);

                        byte[] scores = buf.toByteArray();
                        output.close();
                        buf.close();

                        uploadStats(scores);
                    }
                    catch (Exception e) {}
                }
                theDialog.dismiss();
            }
        };

        ViewGroup reset = createOptionButton(context, strings.resetAction(), buttons,
                sz, 310, 300, listener, Gravity.CENTER_VERTICAL);
        layout.addView(reset, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 0.2f));
        ViewGroup importButton = createOptionButton(context, strings.importAction(), buttons,
                sz, 331, 300, listener, Gravity.CENTER_VERTICAL);
        layout.addView(importButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 0.2f));
        ViewGroup export = createOptionButton(context, strings.exportAction(), buttons,
                sz, 330, 300, listener, Gravity.CENTER_VERTICAL);
        layout.addView(export, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 0.2f));

        ShadowContainer box = new ShadowContainer(context, theme) {
            @Override
            public boolean dispatchTouchEvent(MotionEvent event) {
                super.dispatchTouchEvent(event);
                return true;
            }
        };
        box.addView(layout);
        box.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout root = new LinearLayout(context) {
            @Override
            protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                super.onSizeChanged(w, h, oldw, oldh);

                if ((theStyle.window.getAttributes().flags &
                            WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0)
                    theDialog.getWindow().clearFlags(
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
                else
                    theDialog.getWindow().setFlags(
                            WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        };
        root.setGravity(Gravity.CENTER);
        root.addView(box);

        dialog.setContentView(root);

        return dialog;
    }

    public Dialog createConfirmDialog() {
        Dialog dialog;
        BaseTheme theStyle = theme;

        int wstyle = theStyle.window.getAttributes().flags;
        int dialogTheme = ((wstyle & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0)
                ? StringIds.stringId2 : StringIds.stringId3;
        dialog = new Dialog(context, dialogTheme) {
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_UP)
                        this.dismiss();
                    return true;
                }
                else return super.dispatchKeyEvent(event);
            }
        };

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        String text = strings.resetPrompt();
        TextView prompt = new TextView(context);
        prompt.setTextColor(0xffffffff);
        prompt.setTextSize(TypedValue.COMPLEX_UNIT_PX, theme.spacingXLarge);
        prompt.setText(text.subSequence(0, text.length()));
        prompt.setTypeface(Typeface.DEFAULT);
        prompt.setPadding(theme.paddingBox.x, theme.paddingBox.y, theme.paddingBox.x, theme.paddingBox.y);
        prompt.setGravity(Gravity.CENTER);
        prompt.setBackgroundDrawable(new PaintDrawable(0));
        layout.addView(prompt);

        LinearLayout buttonRow = new LinearLayout(context);
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);

        Bitmap buttons = theme.primaryBitmap;
        Size sz = theme.iconSize;
        final Dialog theDialog = dialog;

        View.OnClickListener listener = new View.OnClickListener() {
            public void onClick(View v) {
                if (v.getId() == 301)
                    theDialog.dismiss();
                else if (v.getId() == 310) {
                    host.game.resetStats(statsType);
                    refreshStats();
                    theDialog.dismiss();
                }
            }
        };

        ViewGroup cancel = createOptionButton(context, strings.resetCancel(), buttons,
                sz, 301, 300, listener, Gravity.CENTER);
        buttonRow.addView(cancel,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 0.5f));
        ViewGroup confirm = createOptionButton(context, strings.resetConfirm(), buttons,
                sz, 310, 300, listener, Gravity.CENTER);
        buttonRow.addView(confirm,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 0.5f));
        layout.addView(buttonRow, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

        ShadowContainer box = new ShadowContainer(context, theme);
        box.addView(layout);
        box.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout root = new LinearLayout(context) {
            @Override
            protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                super.onSizeChanged(w, h, oldw, oldh);

                if ((theStyle.window.getAttributes().flags &
                            WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0)
                    theDialog.getWindow().clearFlags(
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
                else
                    theDialog.getWindow().setFlags(
                            WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        };
        root.setGravity(Gravity.CENTER);
        root.addView(box);

        dialog.setContentView(root);

        return dialog;
    }

    public Dialog createResultDialog(String text) {
        BaseTheme theStyle = theme;

        int wstyle = theStyle.window.getAttributes().flags;
        int dialogTheme = ((wstyle & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0)
                ? StringIds.stringId2 : StringIds.stringId3;
        final Dialog theDialog = new Dialog(context, dialogTheme) {
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP &&
                        (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER ||
                        event.getKeyCode() == KeyEvent.KEYCODE_BACK))
                    dismissShownDialog(this);
                else return super.dispatchKeyEvent(event);

                return true;
            }

            @Override
            public boolean dispatchTouchEvent(MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP)
                    dismissShownDialog(this);
                else
                    return true;

                return true;
            }
        };

        TextView prompt = new TextView(context);
        prompt.setTextColor(0xffffffff);
        prompt.setTextSize(TypedValue.COMPLEX_UNIT_PX, theme.spacingXLarge);
        prompt.setText(text.subSequence(0, text.length()));
        prompt.setTypeface(Typeface.DEFAULT);
        prompt.setPadding(theme.paddingBox.x, theme.paddingBox.y, theme.paddingBox.x, theme.paddingBox.y);
        prompt.setGravity(Gravity.CENTER);
        prompt.setBackgroundDrawable(new PaintDrawable(0));

        ShadowContainer box = new ShadowContainer(context, theme);
        box.addView(prompt);
        box.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout root = new LinearLayout(context) {
            @Override
            protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                super.onSizeChanged(w, h, oldw, oldh);

                if ((theStyle.window.getAttributes().flags &
                            WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0)
                    theDialog.getWindow().clearFlags(
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
                else
                    theDialog.getWindow().setFlags(
                            WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        };
        root.setGravity(Gravity.CENTER);
        root.addView(box);

        theDialog.setContentView(root);

        return theDialog;
    }

    public void reapplyTheme() {
        flipper.setBackgroundDrawable(theme.backgroundDrawable);
        updateWindowPosition();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == 301) {
            dismiss();
            host.onChanged(301, v);
        }
        else if (v.getId() == 333) {
            Dialog dialog = createMainMenu();
            dialog.show();
        }
        else if (v.getId() == 317) {
            final View options = createSharePanel(context);
            flipper.addView(options);

            flipper.setInAnimation(slideInRight());
            flipper.setOutAnimation(slideOutLeft());
            flipper.getOutAnimation().setAnimationListener(new AnimationListener() {
                public void onAnimationEnd(Animation animation) {}

                public void onAnimationRepeat(Animation animation) {}

                public void onAnimationStart(Animation animation) {
                    scrollView.setVerticalScrollBarEnabled(false);
                    options.requestFocus();
                }
            });
            flipper.showNext();
        }
    }

    @Override
    protected void onStart() {
        updateWindowPosition();
    }

}
