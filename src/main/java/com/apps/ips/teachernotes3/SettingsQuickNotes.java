/*
 * Lets the user keep three lists of quick notes (positive, needs-improvement and neutral) and
 * rename the first two lists' titles, with everything stored in the "UserDB" SharedPreferences.
 * onCreate reads screen and mode flags from the launching intent and builds the whole view tree in
 * code. It then calls loadQuickNotes and the three refresh methods to fill the cards. Each list
 * lives in a fixed 50-slot array plus a count. Every edit, move or delete changes the array, calls
 * saveQuickNotes to write the joined string back, then calls that list's refresh method to rebuild
 * its card. New notes start from a floating button whose overlay menu is opened by
 * openFloatingMenu and closed by closeFloatingMenu, and showNoteEditDialog then collects the text.
 */
package com.apps.ips.teachernotes3;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * Holds all state for this screen; the view fields below are created in onCreate and used by every
 * later method, so no helper may run before onCreate has built them.
 */
public class SettingsQuickNotes extends AppCompatActivity {

    // View elements

    LinearLayout rootLayout;

    /**
     * Tap targets for adding notes: neutralContainer holds the main button and always has a click
     * listener, while positiveContainer and negativeContainer are made clickable only while the
     * floating menu is open.
     */
    LinearLayout neutralContainer;
    LinearLayout positiveContainer;
    LinearLayout negativeContainer;

    /**
     * Cards that each refresh method empties and refills with its header followed by one row per
     * note.
     */
    LinearLayout positiveColumn;
    LinearLayout negativeColumn;
    LinearLayout neutralColumn;

    /**
     * Header rows built once in onCreate; removeAllViews on a card detaches them, so every refresh
     * re-adds them at the top.
     */
    LinearLayout positiveHeader;
    LinearLayout improvementHeader;
    LinearLayout neutralHeader;

    /**
     * Show the list titles; showEditTitleDialog changes the first two, and the neutral title is a
     * fixed string.
     */
    TextView positiveTitleView;
    TextView improvementTitleView;
    TextView neutralTitleView;

    /**
     * Tapping either icon opens showEditTitleDialog for that list's title.
     */
    ImageView positiveEditIcon;
    ImageView improvementEditIcon;

    /**
     * Filled once in onCreate from the theme's borderless selectable background, so every icon can
     * reuse the same resource id as its touch feedback.
     */
    TypedValue selectableBackground;

    /**
     * Mini buttons shown in the positive and negative menu rows; they only carry an icon and have
     * no listener of their own.
     */
    private FloatingActionButton happyFab;
    private FloatingActionButton sadFab;
    /**
     * Shows a plus icon while the menu is closed and a neutral face while it is open; resetMainFab
     * and openFloatingMenu switch between the two.
     */
    FloatingActionButton mainFab;

    /**
     * Menu labels: positiveLabel and negativeLabel mirror the two list titles, and neutralLabel is
     * visible only while the menu is open.
     */
    TextView neutralLabel;
    TextView positiveLabel;
    TextView negativeLabel;

    /**
     * floatingOverlay lies over the whole screen above rootLayout and, when clickable, catches
     * taps outside the menu to close it; the two menu layouts are the rows that the open and close
     * animations move.
     */
    LinearLayout floatingOverlay;
    LinearLayout positiveMenuLayout;
    LinearLayout negativeMenuLayout;

    /**
     * Five dp converted to pixels in onCreate; paddings, text widths and card widths are all
     * multiples of it.
     */
    int paddingUnit;

    /**
     * One editor shared by every save; each write is followed by commit, so the value is stored
     * before the method returns.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    int prefsMode = MODE_PRIVATE;

    /**
     * Read from the intent in onCreate and used to choose every colour and tint.
     */
    boolean darkMode = false;

    /**
     * screenScale is the pixels-per-dp factor passed in by the caller; screenWidthDp divides the
     * pixel width by it to pick the card layout.
     */
    float screenScale;
    int screenWidth;
    int screenWidthDp;
    String deviceType;
    /**
     * Either flag lifts the 10-note limit that the add handlers apply to each list.
     */
    boolean byPassIap;
    boolean hasPremium;

    /**
     * Current titles, kept equal to the stored prefs, the card headers and the menu labels.
     */
    String positiveTitle;
    String improvementTitle;

    /**
     * Each count is the number of valid leading entries in its 50-slot array; loading, saving and
     * refreshing only touch slots below the count, so slots at or past it can hold stale text or
     * null.
     */
    int positiveCount = 0;
    int negativeCount = 0;
    int neutralCount = 0;
    String[] positiveNotes = new String[50];
    String[] negativeNotes = new String[50];
    String[] neutralNotes = new String[50];
    /**
     * One menu icon per slot, created once in onCreate; icon i always opens the menu for note i of
     * its list, and each refresh moves it into the row where it belongs.
     */
    ImageView[] positiveNoteEditIcons = new ImageView[50];
    ImageView[] negativeNoteEditIcons = new ImageView[50];
    ImageView[] neutralNoteEditIcons = new ImageView[50];

    /**
     * True while the floating menu is open; the main button checks it to choose between opening
     * the menu and adding a neutral note.
     */
    boolean menuOpen = false;

    /**
     * Open and close animations for the two mini-button rows, loaded once in onCreate and replayed
     * on every open and close.
     */
    private Animation miniFab1OpenAnim;
    private Animation miniFab1CloseAnim;
    private Animation miniFab2OpenAnim;
    private Animation miniFab2CloseAnim;

    /**
     * Shows a one-field dialog for renaming the positive list when type is "positive" and the
     * improvement list for any other type, prefilled with the current title and hinted with the
     * default name.
     */
    public void showEditTitleDialog(final String type) {

        final AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getString(R.string.EditNotesTitle));

        LinearLayout layoutContainer = new LinearLayout(this);
        layoutContainer.setOrientation(LinearLayout.VERTICAL);
        // Two padding units left and right and one above and below, e.g. 20 and 10 px at a scale
        // of 2.0.
        layoutContainer.setPadding(paddingUnit * 2,paddingUnit,paddingUnit * 2,paddingUnit);

        // 180 dp in pixels; at a scale of 2.0 this is 360 px.
        int editTextWidth = (int) (180 * screenScale);
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        input.setWidth(editTextWidth);
        if (type.equals("positive")) {
            input.setText(positiveTitle);
            input.setHint(getString(R.string.PositiveTitle));
        } else {
            input.setText(improvementTitle);
            input.setHint(getString(R.string.ImprovementTitle));
        }

        layoutContainer.addView(input);

        alert.setView(layoutContainer);

        alert.setPositiveButton(getString(R.string.Save),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String value = input.getText().toString();
                        // remove any commas and new lines
                        value = value.replace(",", "");
                        value = value.replace("\n", "");
                        // The new title is written to prefs, the card header, the field and the
                        // floating menu label, so all four stay equal after a save.
                        if (type.equals("positive")) {
                            prefsEditor.putString("positiveTitle", value);
                            positiveTitleView.setText(value);
                            positiveTitle = value;
                            positiveLabel.setText(value);
                        } else {
                            prefsEditor.putString("improvementTitle", value);
                            improvementTitleView.setText(value);
                            improvementTitle = value;
                            negativeLabel.setText(value);
                        }
                        // commit writes synchronously; onCreate reads these title keys the next
                        // time the screen opens.
                        prefsEditor.commit();

                        // The text field raised the soft keyboard, so both Save and Cancel hide it
                        // using the field's window token.
                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(input.getWindowToken(),0);
                    }
                });

        alert.setNegativeButton(getString(R.string.Cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(input.getWindowToken(),0);
                    }
                });

        alert.create().show();

    }

    /**
     * Returns the floating menu to its closed look: the plus icon tinted for the current mode, the
     * neutral label hidden, both mini rows playing their close animation, and their containers
     * unclickable.
     */
    public void resetMainFab() {
        Drawable fabIcon = getDrawable(R.drawable.vector_add);
        // MULTIPLY blends the tint with the icon, so the icon takes the tint colour; dark mode
        // uses a grey button with a white icon, light mode a white button with a red icon.
        if (darkMode) {
            mainFab.setBackgroundTintList(ColorStateList.valueOf(Color.rgb(70, 70, 70)));
            fabIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        } else {
            mainFab.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
            fabIcon.setColorFilter(ContextCompat.getColor(this,R.color.fabRed), PorterDuff.Mode.MULTIPLY);
        }
        mainFab.setImageDrawable(fabIcon);

        neutralLabel.setVisibility(View.GONE);
        positiveMenuLayout.startAnimation(miniFab1CloseAnim);
        // The containers must stop taking taps once closed; otherwise a tap where the hidden rows
        // sit would still start a new note.
        positiveContainer.setClickable(false);
        negativeMenuLayout.startAnimation(miniFab2CloseAnim);
        negativeContainer.setClickable(false);

    }

    /**
     * Rebuilds the three arrays and counts from prefs. Each stored string starts with " ," and
     * ends with ", ", so after split(",") the first and last cells are padding and the notes sit
     * between them. Example: " ,Good job,Kind#! helpful, " splits into 4 cells, which gives a
     * count of 2 and the notes "Good job" and "Kind, helpful".
     */
    public void loadQuickNotes() {

        // With nothing stored yet, the default is built in the same padded format from four
        // default positive strings, so a first run shows four notes.
        String quickPStr = prefs.getString("quickPNotes", " ," + getString(R.string.PNote0default) + "," + getString(R.string.PNote1default) + "," +  getString(R.string.PNote2default) + "," + getString(R.string.PNote3default) + ", ");
        String[] quickPNotes = quickPStr.split(",");
        positiveCount = quickPNotes.length - 2; // array will have 2 empty cells because of comma before first element and after last one
        for (int i = 0; i < positiveCount;i++) {
            // Cell i+1 is read because cell 0 is the leading padding; the replacements undo
            // saveQuickNotes, turning "#!" back into a comma and "|" back into a newline.
            String note = quickPNotes[i+1].replace("#!",",").replace("|","\n");
            positiveNotes[i] = note;
        }

        // The negative default holds six strings, so a first run shows six notes in the
        // improvement card.
        String quickNStr = prefs.getString("quickNNotes", " ," + getString(R.string.NNote0default) + "," + getString(R.string.NNote1default) + "," + getString(R.string.NNote2default) + "," + getString(R.string.NNote3default) + "," + getString(R.string.NNote4default) + "," + getString(R.string.NNote5default) + ", ");
        String[] quickNNotes = quickNStr.split(",");
        negativeCount = quickNNotes.length - 2;
        for (int i = 0; i < negativeCount; i++) {
            String note = quickNNotes[i+1].replace("#!",",").replace("|","\n");
            negativeNotes[i] = note;
        }

        // The neutral list has no defaults: " , " splits into 2 cells, so the count is 0 and the
        // loop below does nothing.
        String quickNeuStr = prefs.getString("quickNeuNotes", " , ");
        String[] quickNeuNotes = quickNeuStr.split(",");
        neutralCount = quickNeuNotes.length - 2;
        for (int i = 0; i < neutralCount; i++) {
            String note = quickNeuNotes[i+1].replace("#!",",").replace("|","\n");
            neutralNotes[i] = note;
        }

    }

    /**
     * Swaps the note at position with the one after it in the list chosen by type ("positive",
     * "negative", anything else neutral), then saves and redraws that list. showNoteMenu offers
     * this only when position is not the last, so position + 1 stays below the count. Example: [A,
     * B, C] at position 1 becomes [A, C, B].
     */
    public void moveNoteDown(String type, int position){
        if (type.equals("positive")) {
            String currentNote = positiveNotes[position];
            positiveNotes[position] = positiveNotes[position + 1];
            positiveNotes[(position + 1)] = currentNote;
            // The count does not change, so saving then refreshing writes and shows the same notes
            // in the new order.
            saveQuickNotes("positive");
            refreshPositiveList();
        } else if (type.equals("negative")) {
            String currentNote = negativeNotes[position];
            negativeNotes[position] = negativeNotes[position + 1];
            negativeNotes[(position + 1)] = currentNote;
            saveQuickNotes("negative");
            refreshNegativeList();
        } else {
            String currentNote = neutralNotes[position];
            neutralNotes[position] = neutralNotes[position + 1];
            neutralNotes[(position + 1)] = currentNote;
            saveQuickNotes("neutral");
            refreshNeutralList();
        }
    }

    /**
     * Mirror of moveNoteDown: swaps the note with the one before it, and showNoteMenu offers this
     * only when position is above 0. Example: [A, B, C] at position 2 becomes [A, C, B].
     */
    public void moveNoteUp(String type, int position) {
        if (type.equals("positive")) {
            String currentNote = positiveNotes[position];
            positiveNotes[position] = positiveNotes[position - 1];
            positiveNotes[(position - 1)] = currentNote;
            saveQuickNotes("positive");
            refreshPositiveList();
        } else if (type.equals("negative")) {
            String currentNote = negativeNotes[position];
            negativeNotes[position] = negativeNotes[position - 1];
            negativeNotes[(position - 1)] = currentNote;
            saveQuickNotes("negative");
            refreshNegativeList();
        } else {
            String currentNote = neutralNotes[position];
            neutralNotes[position] = neutralNotes[position - 1];
            neutralNotes[(position - 1)] = currentNote;
            saveQuickNotes("neutral");
            refreshNeutralList();
        }
    }

    /**
     * Builds a popup anchored at the tapped row's icon, with items that depend on where the note
     * sits. The ids are fixed (0 edit, 1 move up, 2 move down, 3 delete), and the click listener
     * below dispatches on them. Example in a list of 3: position 0 gets edit, move down and
     * delete; position 2 gets edit, move up and delete; position 1 gets all four.
     */
    public void showNoteMenu(View view, final int position, final String type) {

        PopupMenu mainPopup = new PopupMenu(this, view);

        if (type.equals("positive")) {
            if (position == 0) {
                // first quick note in positive list is not allowed to move up
                if (positiveCount > 1) {
                    // add takes group, id, order and title; every order is 0, so items appear in
                    // the order they are added.
                    mainPopup.getMenu().add(0, 0, 0, getString(R.string.EditNote));
                    mainPopup.getMenu().add(0, 2, 0, getString(R.string.MoveDown));
                    mainPopup.getMenu().add(0, 3, 0, getString(R.string.DeleteNote));
                } else {
                    mainPopup.getMenu().add(0, 0, 0, getString(R.string.EditNote));
                    mainPopup.getMenu().add(0, 3, 0, getString(R.string.DeleteNote));
                }
            } else if (position == positiveCount - 1) {
                // last quick note in positive list is not allowed to move down
                mainPopup.getMenu().add(0, 0, 0, getString(R.string.EditNote));
                mainPopup.getMenu().add(0, 1, 0, getString(R.string.MoveUp));
                mainPopup.getMenu().add(0, 3, 0, getString(R.string.DeleteNote));
            } else {
                mainPopup.getMenu().add(0, 0, 0, getString(R.string.EditNote));
                mainPopup.getMenu().add(0, 1, 0, getString(R.string.MoveUp));
                mainPopup.getMenu().add(0, 2, 0, getString(R.string.MoveDown));
                mainPopup.getMenu().add(0, 3, 0, getString(R.string.DeleteNote));
            }
        } else if (type.equals("negative")) {
            // Same rules as the positive branch, checked against negativeCount.
            if (position == 0) {
                // first quick note in negative list is not allowed to move up
                if (negativeCount > 1) {
                    mainPopup.getMenu().add(0, 0, 0, getString(R.string.EditNote));
                    mainPopup.getMenu().add(0, 2, 0, getString(R.string.MoveDown));
                    mainPopup.getMenu().add(0, 3, 0, getString(R.string.DeleteNote));
                } else {
                    mainPopup.getMenu().add(0, 0, 0, getString(R.string.EditNote));
                    mainPopup.getMenu().add(0, 3, 0, getString(R.string.DeleteNote));
                }
            } else if (position == negativeCount - 1) {
                // last quick note in negative list is not allowed to move down
                mainPopup.getMenu().add(0, 0, 0, getString(R.string.EditNote));
                mainPopup.getMenu().add(0, 1, 0, getString(R.string.MoveUp));
                mainPopup.getMenu().add(0, 3, 0, getString(R.string.DeleteNote));
            } else {
                mainPopup.getMenu().add(0, 0, 0, getString(R.string.EditNote));
                mainPopup.getMenu().add(0, 1, 0, getString(R.string.MoveUp));
                mainPopup.getMenu().add(0, 2, 0, getString(R.string.MoveDown));
                mainPopup.getMenu().add(0, 3, 0, getString(R.string.DeleteNote));
            }
        } else {
            // Any type other than "positive" or "negative" is checked against the neutral count.
            if (position == 0) {
                // first quick note in neutral list is not allowed to move up
                if (neutralCount > 1) {
                    mainPopup.getMenu().add(0, 0, 0, getString(R.string.EditNote));
                    mainPopup.getMenu().add(0, 2, 0, getString(R.string.MoveDown));
                    mainPopup.getMenu().add(0, 3, 0, getString(R.string.DeleteNote));
                } else {
                    mainPopup.getMenu().add(0, 0, 0, getString(R.string.EditNote));
                    mainPopup.getMenu().add(0, 3, 0, getString(R.string.DeleteNote));
                }
            } else if (position == neutralCount - 1) {
                // last quick note in neutral list is not allowed to move down
                mainPopup.getMenu().add(0, 0, 0, getString(R.string.EditNote));
                mainPopup.getMenu().add(0, 1, 0, getString(R.string.MoveUp));
                mainPopup.getMenu().add(0, 3, 0, getString(R.string.DeleteNote));
            } else {
                mainPopup.getMenu().add(0, 0, 0, getString(R.string.EditNote));
                mainPopup.getMenu().add(0, 1, 0, getString(R.string.MoveUp));
                mainPopup.getMenu().add(0, 2, 0, getString(R.string.MoveDown));
                mainPopup.getMenu().add(0, 3, 0, getString(R.string.DeleteNote));
            }
        }

        mainPopup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // type and position are captured when the menu is built, so the chosen action
                // applies to the note whose icon was tapped.
                if(item.getItemId() == 0) {
                    showNoteEditDialog(type, false, position);
                }

                if(item.getItemId() == 1) {
                    moveNoteUp(type, position);
                }

                if(item.getItemId() == 2) {
                    moveNoteDown(type, position);
                }

                if(item.getItemId() == 3) {
                    deleteNote(type, position);
                }

                // Returning true marks the click as handled.
                return true;
            }
        });

        mainPopup.show();

    }

    /**
     * Clears the flag, makes the overlay transparent and unclickable so taps reach the cards
     * again, then restores the main button and hides the mini rows through resetMainFab.
     */
    public void closeFloatingMenu() {
        menuOpen = false;
        floatingOverlay.setClickable(false);
        floatingOverlay.setBackgroundColor(Color.TRANSPARENT);
        resetMainFab();
    }

    /**
     * Writes one list back to its prefs key in the format loadQuickNotes reads: " ," first, then
     * each escaped note followed by a comma, then a closing space. Example: "Good job" and "Kind,
     * helpful" give " ,Good job,Kind#! helpful, ". The closing space matters because String.split
     * drops trailing empty strings; with it, an empty last note (" ,, ") still splits into 3 cells
     * and keeps a count of 1.
     */
    public void saveQuickNotes(String type) {

        if (type.equals("positive")) {
            String fullString = " ,";
            for (int i = 0; i < positiveCount; i++) {
                // A raw comma would be read back as a separator, so it is stored as "#!"; newlines
                // are stored as "|".
                String fixedNote = positiveNotes[i].replace(",", "#!").replace("\n", "|");
                fullString = fullString + fixedNote + ",";
            }
            fullString = fullString + " ";
            prefsEditor.putString("quickPNotes", fullString);
        } else if (type.equals("negative")) {
            String fullString = " ,";
            for (int i = 0; i < negativeCount; i++) {
                String fixedNote = negativeNotes[i].replace(",", "#!").replace("\n", "|");
                fullString = fullString + fixedNote + ",";
            }
            fullString = fullString + " ";
            prefsEditor.putString("quickNNotes", fullString);
        } else {
            String fullString = " ,";
            for (int i = 0; i < neutralCount; i++) {
                String fixedNote = neutralNotes[i].replace(",", "#!").replace("\n", "|");
                fullString = fullString + fixedNote + ",";
            }
            fullString = fullString + " ";
            prefsEditor.putString("quickNeuNotes", fullString);
        }

        // One commit covers whichever key the branch above wrote.
        prefsEditor.commit();

    }

    /**
     * Message dialog that cannot be cancelled by back or outside taps, so only its dismiss button
     * closes it; the note-limit checks use it.
     */
    public void showAlert(String title, String message) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(title);
        alert.setMessage(message);
        alert.setCancelable(false);
        alert.setNegativeButton(getString(R.string.Dismiss),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // only closes the dialog
                    }
                });
        alert.create().show();
    }

    /**
     * Shows the expanded menu: the main button switches to a neutral face tinted for the mode, the
     * neutral label appears, the positive and negative containers become clickable and both mini
     * rows animate in. The caller sets menuOpen and tints the overlay before calling it.
     */
    public void openFloatingMenu() {
        Drawable neutralFaceIcon = getDrawable(R.drawable.vector_neutral_face);
        if (darkMode) {
            neutralFaceIcon.setColorFilter(Color.LTGRAY, PorterDuff.Mode.MULTIPLY);
        } else {
            neutralFaceIcon.setColorFilter(Color.DKGRAY, PorterDuff.Mode.MULTIPLY);
        }
        mainFab.setImageDrawable(neutralFaceIcon);

        positiveContainer.setClickable(true);
        negativeContainer.setClickable(true);
        neutralLabel.setVisibility(View.VISIBLE);

        positiveMenuLayout.startAnimation(miniFab1OpenAnim);
        negativeMenuLayout.startAnimation(miniFab2OpenAnim);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All notes and titles live in the private "UserDB" preferences file.
        prefs = getSharedPreferences("UserDB", prefsMode);
        prefsEditor = prefs.edit();
        selectableBackground = new TypedValue();
        // Resolves the theme's borderless ripple once, so its resource id can be set on every icon
        // below.
        getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless,selectableBackground, true);

        miniFab1OpenAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.mini_fab1_open);
        miniFab1CloseAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.mini_fab1_close);
        miniFab2OpenAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.mini_fab2_open);
        miniFab2CloseAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.mini_fab2_close);

        // The launching intent must supply these extras: deviceType is compared right below and
        // screenScale drives every size, so both are needed for the screen to build.
        Bundle bundle = getIntent().getExtras();
        screenScale = bundle.getFloat("scale");
        deviceType = bundle.getString("deviceType");
        byPassIap = bundle.getBoolean("byPassIAP");
        hasPremium = bundle.getBoolean("hasPremium");
        darkMode = bundle.getBoolean("darkMode");
        // The theme is chosen from the darkMode extra.
        if (darkMode) {
            setTheme(R.style.AppThemeDark);
        } else {
            setTheme(R.style.AppTheme);
        }

        // Only "ltablet" and "mtablet" may rotate; any other device type is locked to portrait.
        if (!deviceType.equals("ltablet") && !deviceType.equals("mtablet")) {
            // portrait lock
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Stored titles take precedence over the localized defaults.
        positiveTitle = prefs.getString("positiveTitle", getString(R.string.Positive));
        improvementTitle = prefs.getString("improvementTitle", getString(R.string.NeedsImprovement));

        // getSize gives the display width in pixels, and dividing by screenScale turns it into dp.
        // Example: 1080 px at a scale of 2.75 is 392 dp after truncation, which counts as a phone.
        Point screenSize = new Point();
        getWindowManager().getDefaultDisplay().getSize(screenSize);
        screenWidth = screenSize.x; // in pixels
        screenWidthDp = (int) (screenWidth / screenScale);

        // Example: at a scale of 2.0 one unit is 10 px.
        paddingUnit = (int) (5 * screenScale);

        // Card width by dp breakpoint; the three refresh methods repeat the same rule, so a change
        // here must be made there too. Examples at scale 2.0 (unit 10 px): 720 px is 360 dp and
        // gives 720 - 120 = 600; 1600 px is 800 dp and gives 1000; 2560 px is 1280 dp and gives
        // 1280 - 80 = 1200.
        int cardWidth;
        if (screenWidthDp > 1000) {
            // size for tablet landscape
            cardWidth = (int) ((screenWidth * 0.5) - (paddingUnit * 8));
        } else if (screenWidthDp > 600) {
            // size for tablet
            cardWidth = (int) (500 * screenScale);
        } else {
            // size for mobile portrait
            cardWidth = screenWidth - (paddingUnit * 12);
        }

        // Create root view
        ScrollView mainScroll = new ScrollView(this);
        mainScroll.setBackgroundColor(Color.WHITE);
        // rootLayout holds the toolbar above the scrolling cards.
        rootLayout = new LinearLayout(this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        if (darkMode) {
            rootLayout.setBackgroundColor(Color.BLACK);
        } else {
            rootLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.ToolBarColor2));
        }

        // Create tool bar
        final Toolbar topToolbar = new Toolbar(this);
        // The toolbar becomes the action bar, so its back arrow arrives in onOptionsItemSelected
        // as the home item.
        setSupportActionBar(topToolbar);
        Drawable backIcon = getDrawable(R.drawable.vector_arrow_back);
        if (darkMode) {
            topToolbar.setBackgroundColor(Color.BLACK);
            backIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            topToolbar.setTitleTextColor(Color.WHITE);
        } else {
            topToolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.ToolBarColor2));
            backIcon.setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_ATOP);
            topToolbar.setTitleTextColor(Color.DKGRAY);
        }
        // An empty title, so the bar shows only the back arrow.
        topToolbar.setTitle("");
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(backIcon);
        rootLayout.addView(topToolbar);

        // status bar color and icon style
        if (!darkMode) {
            // In light mode the light-status-bar flag makes the status icons dark so they show on
            // the light bar; in dark mode the flags are written back unchanged and the bar is
            // black.
            int flags = this.getWindow().getDecorView().getSystemUiVisibility();
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            this.getWindow().getDecorView().setSystemUiVisibility(flags);
            this.getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.ToolBarColor2));
        } else {
            int flags = this.getWindow().getDecorView().getSystemUiVisibility();
            this.getWindow().getDecorView().setSystemUiVisibility(flags);
            this.getWindow().setStatusBarColor(Color.BLACK);
        }

        // Create parent vertical layout
        LinearLayout parentVerticalLayout = new LinearLayout(this);
        parentVerticalLayout.setOrientation(LinearLayout.VERTICAL);
        if (darkMode) {
            parentVerticalLayout.setBackgroundColor(Color.BLACK);
        } else {
            parentVerticalLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.ToolBarColor2));
        }
        // Turning off clip-to-padding lets the cards' shadows draw into the padding instead of
        // being cut at its edge.
        parentVerticalLayout.setPadding(paddingUnit * 4, paddingUnit * 2, paddingUnit * 4, paddingUnit * 8);
        parentVerticalLayout.setClipToPadding(false);
        parentVerticalLayout.setGravity(Gravity.CENTER);

        // Same value as paddingUnit; it sets the cards' top and bottom padding.
        int paddingUnits = (int) (screenScale*5);

        // Create columns for quick notes

        positiveColumn = new LinearLayout(this);
        positiveColumn.setOrientation(LinearLayout.VERTICAL);
        positiveColumn.setBackgroundResource(R.drawable.white_rectangle_with_corners);
        if (darkMode) {
            // In dark mode the white rounded background is multiplied to a dark grey.
            positiveColumn.getBackground().setColorFilter(Color.rgb(50, 50, 50), PorterDuff.Mode.MULTIPLY);
        }
        positiveColumn.setPadding(paddingUnit * 2, paddingUnits * 2, paddingUnit * 2,paddingUnits * 4);
        // Every card gets the width from cardWidth; the height matches the parent.
        positiveColumn.setLayoutParams(new LinearLayout.LayoutParams(cardWidth, LinearLayout.LayoutParams.MATCH_PARENT));
        positiveColumn.setElevation(5);

        negativeColumn = new LinearLayout(this);
        negativeColumn.setOrientation(LinearLayout.VERTICAL);
        negativeColumn.setPadding(paddingUnit * 2, paddingUnits * 2, paddingUnit * 2, paddingUnits * 4);
        negativeColumn.setBackgroundResource(R.drawable.white_rectangle_with_corners);
        if (darkMode) {
            negativeColumn.getBackground().setColorFilter(Color.rgb(50, 50, 50), PorterDuff.Mode.MULTIPLY);
        }
        negativeColumn.setLayoutParams(new LinearLayout.LayoutParams(cardWidth, LinearLayout.LayoutParams.MATCH_PARENT));
        negativeColumn.setElevation(5);
        negativeColumn.setClipToPadding(false);

        neutralColumn = new LinearLayout(this);
        neutralColumn.setOrientation(LinearLayout.VERTICAL);
        neutralColumn.setPadding(paddingUnit * 2, paddingUnits * 2, paddingUnit * 2, paddingUnits * 4);
        neutralColumn.setBackgroundResource(R.drawable.white_rectangle_with_corners);
        if (darkMode) {
            neutralColumn.getBackground().setColorFilter(Color.rgb(50, 50, 50), PorterDuff.Mode.MULTIPLY);
        }
        neutralColumn.setLayoutParams(new LinearLayout.LayoutParams(cardWidth, LinearLayout.LayoutParams.MATCH_PARENT));
        neutralColumn.setElevation(5);
        neutralColumn.setClipToPadding(false);

        // Layout to display header for quick notes
        int halfScreenWidth = screenWidth / 2;
        LinearLayout positiveList = new LinearLayout(this);
        positiveList.setOrientation(LinearLayout.VERTICAL);
        positiveList.setLayoutParams(new LinearLayout.LayoutParams((halfScreenWidth - (paddingUnit * 4)), LinearLayout.LayoutParams.MATCH_PARENT));
        positiveList.setGravity(Gravity.CENTER_HORIZONTAL);
        positiveList.setPadding(paddingUnit, paddingUnit, paddingUnit,paddingUnit * 3);
        positiveList.setClipToPadding(false);

        LinearLayout improvementList = new LinearLayout(this);
        improvementList.setOrientation(LinearLayout.VERTICAL);
        improvementList.setGravity(Gravity.CENTER_HORIZONTAL);
        improvementList.setLayoutParams(new LinearLayout.LayoutParams((halfScreenWidth - (paddingUnit * 4)), LinearLayout.LayoutParams.MATCH_PARENT));
        improvementList.setPadding(paddingUnit, paddingUnit, paddingUnit,paddingUnit * 3);
        improvementList.setClipToPadding(false);

        LinearLayout headerLayout = new LinearLayout(this);
        headerLayout.setOrientation(LinearLayout.HORIZONTAL);
        headerLayout.setPadding(paddingUnit,paddingUnit,paddingUnit,paddingUnit);

        headerLayout.addView(positiveList);
        positiveHeader = new LinearLayout(this);
        positiveHeader.setOrientation(LinearLayout.HORIZONTAL);
        positiveTitleView = new TextView(this);
        positiveTitleView.setTextSize(20f);
        positiveTitleView.setText(positiveTitle);
        // The title takes the card width minus 14 units, leaving room for the menu icon in the
        // same row; e.g. 600 - 140 = 460 px.
        positiveTitleView.setWidth(cardWidth - (paddingUnit * 14));
        if (darkMode) {
            positiveTitleView.setTextColor(ContextCompat.getColor(this, R.color.ToolBarColorDark));
        } else {
            positiveTitleView.setTextColor(ContextCompat.getColor(this, R.color.ToolBarColor));
        }
        positiveTitleView.setGravity(Gravity.CENTER);
        positiveEditIcon = new ImageView(this);
        positiveEditIcon.setPadding(paddingUnit * 2,paddingUnit * 2, paddingUnit * 2, paddingUnit * 2);
        positiveEditIcon.setClickable(true);
        positiveEditIcon.setBackgroundResource(selectableBackground.resourceId);
        positiveEditIcon.setImageDrawable(getDrawable(R.drawable.vector_more_vert));
        if (darkMode) {
            positiveEditIcon.setColorFilter(ContextCompat.getColor(this, R.color.ToolBarColorDark), PorterDuff.Mode.MULTIPLY);
        } else {
            positiveEditIcon.setColorFilter(ContextCompat.getColor(this, R.color.ToolBarColor), PorterDuff.Mode.MULTIPLY);
        }
        // The icon opens the title dialog for the positive list.
        positiveEditIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEditTitleDialog("positive");
            }
        });
        positiveHeader.addView(positiveTitleView);
        positiveHeader.addView(positiveEditIcon);

        improvementHeader = new LinearLayout(this);
        improvementHeader.setOrientation(LinearLayout.HORIZONTAL);
        improvementTitleView = new TextView(this);
        improvementTitleView.setTextSize(20f);
        improvementTitleView.setText(improvementTitle);
        improvementTitleView.setWidth(cardWidth - (paddingUnit * 14));
        // The improvement title is red in both modes, matching the sad-face icon.
        improvementTitleView.setTextColor(Color.rgb(206, 65, 59));
        improvementTitleView.setGravity(Gravity.CENTER);
        improvementEditIcon = new ImageView(this);
        improvementEditIcon.setPadding(paddingUnit * 2,paddingUnit * 2, paddingUnit * 2, paddingUnit * 2);
        improvementEditIcon.setClickable(true);
        improvementEditIcon.setBackgroundResource(selectableBackground.resourceId);
        improvementEditIcon.setImageDrawable(getDrawable(R.drawable.vector_more_vert));
        if (darkMode) {
            improvementEditIcon.setColorFilter(ContextCompat.getColor(this, R.color.ToolBarColorDark), PorterDuff.Mode.MULTIPLY);
        } else {
            improvementEditIcon.setColorFilter(ContextCompat.getColor(this, R.color.ToolBarColor), PorterDuff.Mode.MULTIPLY);
        }
        improvementEditIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEditTitleDialog("improvement");
            }
        });
        improvementHeader.addView(improvementTitleView);
        improvementHeader.addView(improvementEditIcon);

        neutralHeader = new LinearLayout(this);
        neutralHeader.setOrientation(LinearLayout.HORIZONTAL);
        neutralTitleView = new TextView(this);
        neutralTitleView.setTextSize(20f);
        // The neutral title is a fixed string, so its header has no edit icon.
        neutralTitleView.setText(getString(R.string.Neutral));
        neutralTitleView.setWidth(cardWidth - (paddingUnit * 14));
        if (darkMode) {
            neutralTitleView.setTextColor(Color.rgb(200, 200, 200));
        } else {
            neutralTitleView.setTextColor(Color.rgb(100, 100, 100));
        }
        neutralTitleView.setGravity(Gravity.CENTER);
        neutralHeader.addView(neutralTitleView);

        // Headers go in now; every refresh removes them and adds them back first.
        positiveColumn.addView(positiveHeader);
        negativeColumn.addView(improvementHeader);
        neutralColumn.addView(neutralHeader);

        // create edit icons for each quick note
        for (int i = 0; i < 50; i++) {

            // All 50 icons for each list are built up front, matching the array size, so a refresh
            // only has to move them into new rows.
            positiveNoteEditIcons[i] = new ImageView(this);
            positiveNoteEditIcons[i].setPadding(paddingUnit * 2, paddingUnit * 2, paddingUnit * 2, paddingUnit * 2);
            positiveNoteEditIcons[i].setClickable(true);
            positiveNoteEditIcons[i].setBackgroundResource(selectableBackground.resourceId);
            positiveNoteEditIcons[i].setImageDrawable(getDrawable(R.drawable.vector_more_vert));
            // set color based on dark or light mode
            if (darkMode) {
                positiveNoteEditIcons[i].setColorFilter(ContextCompat.getColor(this, R.color.ToolBarColorDark), PorterDuff.Mode.MULTIPLY);
            } else {
                positiveNoteEditIcons[i].setColorFilter(ContextCompat.getColor(this, R.color.ToolBarColor), PorterDuff.Mode.MULTIPLY);
            }
            // The tag records the slot index on the view itself.
            positiveNoteEditIcons[i].setTag(i);
            // A final copy of i is captured so each listener keeps its own slot; an anonymous
            // class cannot capture the changing loop variable.
            final int index = i;
            positiveNoteEditIcons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The icon is both the popup's anchor and the source of the note index.
                    showNoteMenu(positiveNoteEditIcons[index], index, "positive");
                }
            });

            negativeNoteEditIcons[i] = new ImageView(this);
            negativeNoteEditIcons[i].setPadding(paddingUnit * 2,paddingUnit * 2, paddingUnit * 2, paddingUnit * 2);
            negativeNoteEditIcons[i].setClickable(true);
            negativeNoteEditIcons[i].setBackgroundResource(selectableBackground.resourceId);
            negativeNoteEditIcons[i].setImageDrawable(getDrawable(R.drawable.vector_more_vert));
            // set color based on dark or light mode
            if (darkMode) {
                negativeNoteEditIcons[i].setColorFilter(ContextCompat.getColor(this, R.color.ToolBarColorDark), PorterDuff.Mode.MULTIPLY);
            } else {
                negativeNoteEditIcons[i].setColorFilter(ContextCompat.getColor(this, R.color.ToolBarColor), PorterDuff.Mode.MULTIPLY);
            }
            negativeNoteEditIcons[i].setTag(i);
            final int negIndex = i;
            negativeNoteEditIcons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showNoteMenu(negativeNoteEditIcons[negIndex], negIndex, "negative");
                }
            });

            neutralNoteEditIcons[i] = new ImageView(this);
            neutralNoteEditIcons[i].setPadding(paddingUnit * 2, paddingUnit * 2, paddingUnit * 2, paddingUnit * 2);
            neutralNoteEditIcons[i].setClickable(true);
            neutralNoteEditIcons[i].setBackgroundResource(selectableBackground.resourceId);
            neutralNoteEditIcons[i].setImageDrawable(getDrawable(R.drawable.vector_more_vert));
            // set color based on dark or light mode
            if (darkMode) {
                neutralNoteEditIcons[i].setColorFilter(ContextCompat.getColor(this, R.color.ToolBarColorDark), PorterDuff.Mode.MULTIPLY);
            } else {
                neutralNoteEditIcons[i].setColorFilter(ContextCompat.getColor(this, R.color.ToolBarColor), PorterDuff.Mode.MULTIPLY);
            }
            neutralNoteEditIcons[i].setTag(i);
            final int neuIndex = i;
            neutralNoteEditIcons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showNoteMenu(neutralNoteEditIcons[neuIndex], neuIndex, "neutral");
                }
            });

        }

        // Cards stack in the order positive, improvement, neutral, separated by single-space text
        // views.
        parentVerticalLayout.setOrientation(LinearLayout.VERTICAL);
        parentVerticalLayout.addView(positiveColumn);
        TextView dividerTextView = new TextView(this);
        dividerTextView.setText(" ");
        parentVerticalLayout.addView(dividerTextView);
        parentVerticalLayout.addView(negativeColumn);
        TextView dividerTextView2 = new TextView(this);
        dividerTextView2.setText(" ");
        parentVerticalLayout.addView(dividerTextView2);
        parentVerticalLayout.addView(neutralColumn);

        // Bottom row of the overlay holding the neutral label, a spacer and the main button;
        // screens wider than 720 dp get more right and bottom padding.
        neutralContainer = new LinearLayout(this);
        neutralContainer.setOrientation(LinearLayout.HORIZONTAL);
        neutralContainer.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        neutralContainer.setClipChildren(false);
        neutralContainer.setClipToPadding(false);
        if (screenWidthDp > 720) {
            neutralContainer.setPadding(paddingUnit,paddingUnit,paddingUnit*5,paddingUnit*6);
        } else {
            neutralContainer.setPadding(paddingUnit,paddingUnit,paddingUnit*3,paddingUnit*3);
        }

        mainFab = new FloatingActionButton(this);
        Drawable fabIcon = getDrawable(R.drawable.vector_add);
        mainFab.setImageDrawable(fabIcon);
        // set color based on dark or light mode
        if (darkMode) {
            fabIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
            mainFab.setBackgroundTintList(ColorStateList.valueOf(Color.rgb(70,70,70)));
        } else {
            fabIcon.setColorFilter(ContextCompat.getColor(this, R.color.fabRed), PorterDuff.Mode.MULTIPLY);
            mainFab.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
        }
        // First tap opens the menu and tints the overlay so it also catches outside taps. A second
        // tap adds a neutral note, limited to 10 unless byPassIap or hasPremium is set, and closes
        // the menu either way.
        mainFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!menuOpen) {
                    menuOpen = true;
                    floatingOverlay.setClickable(true);
                    if (darkMode) {
                        floatingOverlay.setBackgroundColor(ContextCompat.getColor(SettingsQuickNotes.this, R.color.FloatingScreenColorDark));
                    } else {
                        floatingOverlay.setBackgroundColor(ContextCompat.getColor(SettingsQuickNotes.this, R.color.FloatingScreenColor));
                    }
                    openFloatingMenu();
                } else {
                    // Example: with 10 neutral notes and neither flag set, the alert shows instead
                    // of the dialog; with 9, the dialog opens and the new note makes 10.
                    if (neutralCount >= 10 && !byPassIap && !hasPremium) {
                        showAlert(getString(R.string.Alert),getString(R.string.Maximum10QuickNotes));
                    } else {
                        showNoteEditDialog("neutral", true, 0);
                    }
                    closeFloatingMenu();
                }
            }
        });

        neutralLabel = new TextView(this);
        neutralLabel.setText(getString(R.string.Neutral));
        neutralLabel.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL));
        neutralLabel.setTextSize(14f);
        if (darkMode) {
            neutralLabel.setTextColor(Color.WHITE);
        } else {
            neutralLabel.setTextColor(Color.rgb(30, 30, 30));
        }
        neutralLabel.setPadding(paddingUnit,paddingUnit,paddingUnit,paddingUnit);
        // Tapping this row also adds a neutral note under the same limit; nothing in this screen
        // sets it unclickable, so it reacts whether or not the menu is open.
        neutralContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This code is duplicated from mainFab
                if (neutralCount >= 10 && !byPassIap && !hasPremium) {
                    showAlert(getString(R.string.Alert),getString(R.string.Maximum10QuickNotes));
                } else {
                    showNoteEditDialog("neutral", true, 0);
                }
                closeFloatingMenu();
            }
        });
        // Empty text view whose right padding gaps the label from the button.
        TextView hSpacer2 = new TextView(this);
        hSpacer2.setText("");
        hSpacer2.setPadding(0,0,paddingUnit*5,0);
        neutralContainer.addView(neutralLabel);
        neutralContainer.addView(hSpacer2);
        neutralContainer.addView(mainFab);
        LinearLayout neutralContainerLayout = new LinearLayout(this);
        neutralContainerLayout.setOrientation(LinearLayout.HORIZONTAL);
        neutralContainerLayout.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        neutralContainerLayout.addView(neutralContainer);

        // Row with the positive label and happy button; a tap adds a positive note under the same
        // 10-note limit.
        positiveContainer = new LinearLayout(this);
        positiveContainer.setOrientation(LinearLayout.HORIZONTAL);
        positiveContainer.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        if (screenWidthDp > 720) {
            positiveContainer.setPadding(paddingUnit, paddingUnit, paddingUnit*6, paddingUnit*4);
        } else {
            positiveContainer.setPadding(paddingUnit, 0, paddingUnit*4, paddingUnit*4);
        }
        positiveContainer.setClipToPadding(false);
        positiveContainer.setClipChildren(false);
        // Starts unclickable to match the closed menu; only openFloatingMenu enables it.
        positiveContainer.setClickable(false);
        positiveContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (positiveCount >= 10 && !byPassIap && !hasPremium) {
                    showAlert(getString(R.string.Alert),getString(R.string.Maximum10QuickNotes));
                } else {
                    showNoteEditDialog("positive", true, 0);
                }
                closeFloatingMenu();
            }
        });

        // Wrapper that the open and close animations move as one piece.
        positiveMenuLayout = new LinearLayout(this);
        positiveMenuLayout.setOrientation(LinearLayout.HORIZONTAL);
        positiveMenuLayout.setGravity(Gravity.END | Gravity.BOTTOM);
        positiveMenuLayout.addView(positiveContainer);

        happyFab = new FloatingActionButton(this);
        Drawable happyFaceIcon = getDrawable(R.drawable.vector_happy_face);
        if (darkMode) {
            happyFaceIcon.setColorFilter(ContextCompat.getColor(this, R.color.ToolBarColorDark), PorterDuff.Mode.MULTIPLY);
            happyFab.setBackgroundTintList(ColorStateList.valueOf(Color.DKGRAY));
        } else {
            happyFaceIcon.setColorFilter(ContextCompat.getColor(this, R.color.ToolBarColor), PorterDuff.Mode.MULTIPLY);
            happyFab.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
        }
        happyFab.setImageDrawable(happyFaceIcon);
        happyFab.setSize(FloatingActionButton.SIZE_MINI);
        // Unclickable, so the button itself never takes the tap away from its container row.
        happyFab.setClickable(false);

        positiveLabel = new TextView(this);
        positiveLabel.setTextSize(14f);
        positiveLabel.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL));
        positiveLabel.setTextSize(14f);
        if (darkMode) {
            positiveLabel.setTextColor(Color.WHITE);
        } else {
            positiveLabel.setTextColor(Color.rgb(30, 30, 30));
        }
        positiveLabel.setPadding(paddingUnit,paddingUnit,paddingUnit,paddingUnit);
        // Shows the positive title, and showEditTitleDialog keeps it updated after a rename.
        positiveLabel.setText(positiveTitle);
        positiveLabel.setElevation(3);

        TextView hSpacer = new TextView(this);
        hSpacer.setText("");
        hSpacer.setPadding(0,0,paddingUnit*6,0);

        positiveContainer.addView(positiveLabel);
        positiveContainer.addView(hSpacer);
        positiveContainer.addView(happyFab);

        negativeContainer = new LinearLayout(this);
        negativeContainer.setOrientation(LinearLayout.HORIZONTAL);
        negativeContainer.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        if (screenWidthDp > 720) {
            negativeContainer.setPadding(paddingUnit, paddingUnit, paddingUnit*6, paddingUnit*4);
        } else {
            negativeContainer.setPadding(paddingUnit, 0, paddingUnit*4, paddingUnit*4);
        }
        negativeContainer.setClipToPadding(false);
        negativeContainer.setClipChildren(false);
        negativeContainer.setClickable(false);
        negativeContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same limit rule as the other lists, counted on the improvement list.
                if (negativeCount >= 10 && !byPassIap && !hasPremium) {
                    showAlert(getString(R.string.Alert),getString(R.string.Maximum10QuickNotes));
                } else {
                    showNoteEditDialog("negative", true, 0);
                }
                closeFloatingMenu();
            }
        });

        negativeMenuLayout = new LinearLayout(this);
        negativeMenuLayout.setOrientation(LinearLayout.HORIZONTAL);
        negativeMenuLayout.setGravity(Gravity.END | Gravity.BOTTOM);
        negativeMenuLayout.addView(negativeContainer);

        sadFab = new FloatingActionButton(this);
        Drawable sadFaceIcon = getDrawable(R.drawable.vector_sad_face);
        // The sad face is red in both modes; only the button background changes.
        sadFaceIcon.setColorFilter(Color.rgb(206, 65, 59), PorterDuff.Mode.MULTIPLY);
        if (darkMode) {
            sadFab.setBackgroundTintList(ColorStateList.valueOf(Color.DKGRAY));
        } else {
            sadFab.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
        }
        sadFab.setImageDrawable(sadFaceIcon);
        sadFab.setSize(FloatingActionButton.SIZE_MINI);
        sadFab.setClickable(false);

        negativeLabel = new TextView(this);
        negativeLabel.setTextSize(14f);
        negativeLabel.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL));
        negativeLabel.setTextSize(14f);
        if (darkMode) {
            negativeLabel.setTextColor(Color.WHITE);
        } else {
            negativeLabel.setTextColor(Color.rgb(30, 30, 30));
        }
        // Shows the improvement title, and showEditTitleDialog keeps it updated after a rename.
        negativeLabel.setText(improvementTitle);
        negativeLabel.setPadding(paddingUnit,paddingUnit,paddingUnit,paddingUnit);

        TextView hSpacer3 = new TextView(this);
        hSpacer3.setText("");
        hSpacer3.setPadding(0,0,paddingUnit*6,0);

        negativeContainer.addView(negativeLabel);
        negativeContainer.addView(hSpacer3);
        negativeContainer.addView(sadFab);

        floatingOverlay = new LinearLayout(this);
        floatingOverlay.setOrientation(LinearLayout.VERTICAL);
        floatingOverlay.setGravity(Gravity.END | Gravity.BOTTOM);
        floatingOverlay.setClipToPadding(false);
        floatingOverlay.setClipChildren(false);
        // A tap outside the menu while it is open closes it; when closed the overlay is
        // unclickable, so taps pass through to the cards.
        floatingOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menuOpen) {
                    menuOpen = false;
                    closeFloatingMenu();
                }
            }
        });
        floatingOverlay.setClickable(false);

        // Added top to bottom: improvement row, positive row, then the neutral row with the main
        // button at the bottom right.
        floatingOverlay.addView(negativeMenuLayout);
        floatingOverlay.addView(positiveMenuLayout);
        floatingOverlay.addView(neutralContainerLayout);

        // Mini rows start invisible and the neutral label gone, matching menuOpen being false.
        negativeMenuLayout.setVisibility(View.INVISIBLE);
        positiveMenuLayout.setVisibility(View.INVISIBLE);
        neutralLabel.setVisibility(View.GONE);

        // The overlay is added after rootLayout, so the FrameLayout draws it on top of the
        // scrolling cards.
        FrameLayout fullScreenLayout = new FrameLayout(this);
        fullScreenLayout.addView(rootLayout);
        fullScreenLayout.addView(floatingOverlay);

        rootLayout.addView(mainScroll);
        mainScroll.addView(parentVerticalLayout);

        // Notes must load before the refreshes, which read the counts and arrays.
        loadQuickNotes();
        refreshPositiveList();
        refreshNegativeList();
        refreshNeutralList();

        setContentView(fullScreenLayout);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_blank, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's back arrow arrives as android.R.id.home and closes the screen; every item
        // still goes on to the superclass.
        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Rebuilds the improvement card: header first, then one row per note with its text and that
     * slot's menu icon. cardWidth is worked out again with the same breakpoints as onCreate.
     */
    public void refreshNegativeList() {

        int cardWidth;
        if (screenWidthDp > 1000) {
            // size for tablet landscape
            cardWidth = (int) ((screenWidth * 0.5) - (paddingUnit * 8));
        } else if (screenWidthDp > 600) {
            // size for tablet
            cardWidth = (int) (500 * screenScale);
        } else {
            // size for mobile portrait
            cardWidth = screenWidth - (paddingUnit * 12);
        }

        // Emptying the card detaches the header and the old rows, but the icons stay inside those
        // old rows.
        negativeColumn.removeAllViews();

        // detach icons from their previous parent rows
        for (int i = 0; i < 50; i++) {
            // A view can have only one parent, so each icon's old row is emptied before the icon
            // joins a new row; adding it while still attached would throw. The row, not the card,
            // is emptied because the icon's parent is its row.
            if (negativeNoteEditIcons[i].getParent() != null) {
                ((ViewGroup) negativeNoteEditIcons[i].getParent()).removeAllViews();
            }

        }

        // The header goes back first so it stays above the notes.
        negativeColumn.addView(improvementHeader);

        for(int i = 0; i < negativeCount; i++){
            LinearLayout negLayout = new LinearLayout(this);
            negLayout.setOrientation(LinearLayout.HORIZONTAL);
            negLayout.setGravity(Gravity.CENTER_VERTICAL);
            TextView negNote = new TextView(this);
            negNote.setText(negativeNotes[i]);
            // The text takes the card width minus 12 units; e.g. 600 - 120 = 480 px.
            negNote.setWidth(cardWidth - (paddingUnit * 12));
            negNote.setTextSize(16);
            if (darkMode) {
                negNote.setTextColor(Color.rgb(220, 220, 220));
            } else {
                negNote.setTextColor(Color.rgb(60, 60, 60));
            }
            negLayout.addView(negNote);
            // Icon i goes with note i, matching the index its listener captured in onCreate.
            negLayout.addView(negativeNoteEditIcons[i]);
            negativeColumn.addView(negLayout);
        }

    }

    /**
     * Rebuilds the neutral card the same way as refreshNegativeList, from neutralNotes and
     * neutralCount with the neutral header and icons.
     */
    public void refreshNeutralList() {

        int cardWidth;
        if (screenWidthDp > 1000) {
            // size for tablet landscape
            cardWidth = (int) ((screenWidth * 0.5) - (paddingUnit * 8));
        } else if (screenWidthDp > 600) {
            // size for tablet
            cardWidth = (int) (500 * screenScale);
        } else {
            // size for mobile portrait
            cardWidth = screenWidth - (paddingUnit * 12);
        }

        neutralColumn.removeAllViews();

        // detach icons from their previous parent rows
        for (int i = 0; i < 50; i++) {
            // Each icon leaves its old row before joining a new one, since a view can have only
            // one parent.
            if (neutralNoteEditIcons[i].getParent() != null) {
                ((ViewGroup) neutralNoteEditIcons[i].getParent()).removeAllViews();
            }

        }

        neutralColumn.addView(neutralHeader);

        for(int i = 0; i < neutralCount; i++){
            LinearLayout neutralLayout = new LinearLayout(this);
            neutralLayout.setOrientation(LinearLayout.HORIZONTAL);
            neutralLayout.setGravity(Gravity.CENTER_VERTICAL);
            TextView neutralNote = new TextView(this);
            neutralNote.setText(neutralNotes[i]);
            neutralNote.setWidth(cardWidth - (paddingUnit * 12));
            neutralNote.setTextSize(16);
            if (darkMode) {
                neutralNote.setTextColor(Color.rgb(220, 220, 220));
            } else {
                neutralNote.setTextColor(Color.rgb(60, 60, 60));
            }
            neutralLayout.addView(neutralNote);
            // Icon i goes with note i, matching the index its listener captured.
            neutralLayout.addView(neutralNoteEditIcons[i]);
            neutralColumn.addView(neutralLayout);
        }

    }

    /**
     * Rebuilds the positive card the same way as refreshNegativeList, from positiveNotes and
     * positiveCount with the positive header and icons.
     */
    public void refreshPositiveList() {

        int cardWidth;
        if (screenWidthDp > 1000) {
            // size for tablet landscape
            cardWidth = (int) ((screenWidth * 0.5) - (paddingUnit * 8));
        } else if (screenWidthDp > 600) {
            // size for tablet
            cardWidth = (int) (500 * screenScale);
        } else {
            // size for mobile portrait
            cardWidth = screenWidth - (paddingUnit * 12);
        }

        positiveColumn.removeAllViews();

        // detach icons from their previous parent rows
        for (int i = 0; i < 50; i++) {
            // Each icon leaves its old row before joining a new one, since a view can have only
            // one parent.
            if (positiveNoteEditIcons[i].getParent() != null) {
                ((ViewGroup) positiveNoteEditIcons[i].getParent()).removeAllViews();
            }

        }

        positiveColumn.addView(positiveHeader);

        for(int i = 0; i < positiveCount; i++){
            LinearLayout posLayout = new LinearLayout(this);
            posLayout.setOrientation(LinearLayout.HORIZONTAL);
            posLayout.setGravity(Gravity.CENTER_VERTICAL);
            TextView posNote = new TextView(this);
            posNote.setText(positiveNotes[i]);
            posNote.setWidth(cardWidth - (paddingUnit * 12));
            posNote.setTextSize(16);
            if (darkMode) {
                posNote.setTextColor(Color.rgb(220, 220, 220));
            } else {
                posNote.setTextColor(Color.rgb(60, 60, 60));
            }
            posLayout.addView(posNote);
            // Icon i goes with note i, matching the index its listener captured.
            posLayout.addView(positiveNoteEditIcons[i]);
            positiveColumn.addView(posLayout);
        }

    }

    /**
     * Removes one note by moving every later note back one slot, then lowers the count, saves and
     * redraws. Example: [A, B, C, D] deleting position 1 gives [A, C, D] with a count of 3; slot 3
     * still holds D but lies past the count, so it is ignored.
     */
    public void deleteNote(String type, int position) {

        if (type.equals("positive")) {
            for (int i = position; i < positiveCount - 1; i++) {
                positiveNotes[i] = positiveNotes[i+1]; // move all notes after position to the previous position
            }
            // The count must drop before saving, so the stale last slot is not written out.
            positiveCount--;
            saveQuickNotes("positive");
            refreshPositiveList();
        } else if (type.equals("negative")) {
            for (int i = position; i < negativeCount - 1; i++) {
                negativeNotes[i] = negativeNotes[i+1]; // move all notes after position to the previous position
            }
            negativeCount--;
            saveQuickNotes("negative");
            refreshNegativeList();
        } else {
            for (int i = position; i < neutralCount - 1; i++) {
                neutralNotes[i] = neutralNotes[i+1]; // move all notes after position to the previous position
            }
            neutralCount--;
            saveQuickNotes("neutral");
            refreshNeutralList();
        }

    }

    /**
     * Shows a one-line dialog that either appends a new note (isNew) or replaces note noteNum in
     * the list chosen by type ("positive", "negative", anything else neutral). noteNum is read
     * only when editing; the add handlers pass 0 for new notes. On save the note is stored in the
     * array, written to prefs and the card redrawn.
     */
    public void showNoteEditDialog(final String type, boolean isNew, final int noteNum) {

        // A list holds 50 notes, so a new note past them is refused.
        if (isNew && (type.equals("positive") ? positiveCount : type.equals("negative") ? negativeCount : neutralCount) >= 50) {
            showAlert(getString(R.string.Alert), getString(R.string.Maximum50QuickNotes));
            return;
        }

        final AlertDialog.Builder alert = new AlertDialog.Builder(this);
        // Back and outside taps are ignored; only Save or Cancel closes it.
        alert.setCancelable(false);

        if (isNew) {
            alert.setTitle(getString(R.string.NewQuickNote));
        } else {
            alert.setTitle(getString(R.string.EditQuickNote));
        }

        LinearLayout layoutContainer = new LinearLayout(this);
        layoutContainer.setOrientation(LinearLayout.VERTICAL);
        layoutContainer.setPadding(paddingUnit * 2,paddingUnit,paddingUnit * 2,paddingUnit);

        // Same field width as the title dialog: 180 dp, e.g. 360 px at a scale of 2.0.
        int editTextWidth = (int) (180 * screenScale);
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        input.setWidth(editTextWidth);
        // Single-line input keeps Enter from adding a newline; saveQuickNotes would still store
        // any newline as "|".
        input.setSingleLine(true);
        // When editing, the field starts with the current text of note noteNum.
        if (!isNew) {
            input.setHint(getString(R.string.AddQuickNote));
            if (type.equals("positive")) {
                input.setText(positiveNotes[noteNum]);
            } else if (type.equals("negative")) {
                input.setText(negativeNotes[noteNum]);
            } else {
                input.setText(neutralNotes[noteNum]);
            }
        }

        layoutContainer.addView(input);

        alert.setView(layoutContainer);

        alert.setPositiveButton(getString(R.string.Save),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The text is kept as typed, even when empty; saveQuickNotes escapes its
                        // commas and newlines when it is stored.
                        String value = input.getText().toString();

                        // Check if new note or editing existing note
                        if (isNew) {
                            // is a new note
                            if (type.equals("positive")) {
                                // A new note is appended at index count, so it must stay below 50.
                                // The tap handlers gate this at 10 notes when neither byPassIap
                                // nor hasPremium is set, and the dialog refuses it at 50.
                                positiveNotes[positiveCount] = value;
                                positiveCount++;
                                saveQuickNotes("positive");
                            } else if (type.equals("negative")) {
                                // The new note goes into slot negativeCount, right after the last
                                // valid note, and the count then covers it.
                                negativeNotes[negativeCount] = value;
                                negativeCount++;
                                saveQuickNotes("negative");
                            } else {
                                neutralNotes[neutralCount] = value;
                                neutralCount++;
                                saveQuickNotes("neutral");
                            }
                        } else {
                            // editing existing note
                            if (type.equals("positive")) {
                                // Editing keeps the count; only the text in that slot changes.
                                positiveNotes[noteNum] = value;
                                saveQuickNotes("positive");
                            } else if (type.equals("negative")) {
                                negativeNotes[noteNum] = value;
                                saveQuickNotes("negative");
                            } else {
                                neutralNotes[noteNum] = value;
                                saveQuickNotes("neutral");
                            }
                        }

                        if (type.equals("positive")) {
                            refreshPositiveList();
                        }
                        if (type.equals("negative")) {
                            refreshNegativeList();
                        } else {
                            refreshNeutralList();
                        }

                        // Hides the keyboard that the field raised, on both Save and Cancel.
                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(input.getWindowToken(),0);
                    }
                });

        alert.setNegativeButton(getString(R.string.Cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(input.getWindowToken(),0);
                    }
                });

        alert.create().show();

    }

}
