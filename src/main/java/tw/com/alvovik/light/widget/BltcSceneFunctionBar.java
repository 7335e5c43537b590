/*
 * Shows up to five named scene slots plus an add icon in a row, and reports taps and long presses
 * on them by scene name. Each constructor builds the view arrays and calls init, which inflates
 * the layout, wires every icon to this class's click handlers and runs updateScenesName.
 * setSceneNames and setSelectedName both store state and rerun updateScenesName, which rebuilds
 * slot visibility, labels and icons from mNames and selectedName. onClick and onLongClick map the
 * tapped icon's id back to an index into mNames and pass that name to every registered listener,
 * while the add icon always reports SCENE_NAME_ADD_SCENE.
 */
package tw.com.alvovik.light.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.ArrayList;

import tw.com.alvovik.light.R;

public class BltcSceneFunctionBar extends LinearLayout implements View.OnClickListener, View.OnLongClickListener {
    private String TAG = "BltcSceneFunctionBar";

    private Context mContext;
    /**
     * Listeners accumulate: each one added through setOnSceneClickListener is notified in the
     * order it was added, and a listener added twice is called twice.
     */
    private ArrayList<OnSceneClickListener> mListeners;
    /**
     * Scene names in slot order, with index 0 feeding the night slot. Null until setSceneNames
     * runs, which updateScenesName and both click handlers check for.
     */
    private String[] mNames;

    /**
     * Passed to listeners in place of a scene name when the add icon is tapped or long-pressed.
     */
    public final static String SCENE_NAME_ADD_SCENE = "bltc_scenebar_add_scene"; // used by add icon

    /**
     * Number of scene slots. imageViews and layouts have one extra entry at index MAX_SCENE_COUNT
     * for the add icon, while textViews has none for it.
     */
    public final static int MAX_SCENE_COUNT = 5;

    /**
     * Indices into imageViews, textViews and layouts; SCENE_ADD equals MAX_SCENE_COUNT, so the add
     * icon sits after the five scene slots.
     */
    private static final int SCENE_NIGHT = 0;
    private static final int SCENE_ONE = 1;
    private static final int SCENE_TWO = 2;
    private static final int SCENE_THREE = 3;
    private static final int SCENE_FOUR = 4;
    private static final int SCENE_ADD = 5;
    /**
     * When false, both click handlers return at once without notifying anyone; every constructor
     * starts it as true.
     */
    private boolean enableClick;
    /**
     * Name whose slot gets the filled icon on the next updateScenesName, matched with equals
     * against the mNames entries.
     */
    private String selectedName;
    private boolean isScenesIconHide;

    private ImageView[] imageViews;
    private TextView[] textViews;
    private ConstraintLayout[] layouts;

    public BltcSceneFunctionBar(Context context) {
        super(context);
        // The arrays must exist before init, which fills them by index.
        imageViews = new ImageView[MAX_SCENE_COUNT + 1];
        textViews = new TextView[MAX_SCENE_COUNT];
        layouts = new ConstraintLayout[MAX_SCENE_COUNT + 1];
        mListeners = new ArrayList<>();
        enableClick = true;
        init(context);
    }

    public BltcSceneFunctionBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        imageViews = new ImageView[MAX_SCENE_COUNT + 1];
        textViews = new TextView[MAX_SCENE_COUNT];
        layouts = new ConstraintLayout[MAX_SCENE_COUNT + 1];
        mListeners = new ArrayList<>();
        enableClick = true;
        init(context);
    }

    public BltcSceneFunctionBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        imageViews = new ImageView[MAX_SCENE_COUNT + 1];
        textViews = new TextView[MAX_SCENE_COUNT];
        layouts = new ConstraintLayout[MAX_SCENE_COUNT + 1];
        mListeners = new ArrayList<>();
        enableClick = true;
        init(context);
    }

    private void init(Context context) {
        mContext = context;

        inflate(mContext, R.layout.widget_scene_function_bar, this);
        imageViews[SCENE_NIGHT] = findViewById(R.id.icon_scene_night);
        imageViews[SCENE_ONE] = findViewById(R.id.icon_scene_1);
        imageViews[SCENE_TWO] = findViewById(R.id.icon_scene_2);
        imageViews[SCENE_THREE] = findViewById(R.id.icon_scene_3);
        imageViews[SCENE_FOUR] = findViewById(R.id.icon_scene_4);
        imageViews[SCENE_ADD] = findViewById(R.id.icon_scene_add);
        // Runs up to MAX_SCENE_COUNT inclusive, so the add icon at SCENE_ADD also gets both
        // listeners.
        for (int i = 0; i <= MAX_SCENE_COUNT; i++) {
            imageViews[i].setOnClickListener(this);
            imageViews[i].setOnLongClickListener(this);
        }
        textViews[SCENE_NIGHT] = findViewById(R.id.text_scene_name_night);
        textViews[SCENE_ONE] = findViewById(R.id.text_scene_name_1);
        textViews[SCENE_TWO] = findViewById(R.id.text_scene_name_2);
        textViews[SCENE_THREE] = findViewById(R.id.text_scene_name_3);
        textViews[SCENE_FOUR] = findViewById(R.id.text_scene_name_4);

        layouts[SCENE_NIGHT] = findViewById(R.id.layout_scene_night);
        layouts[SCENE_ONE] = findViewById(R.id.layout_scene_1);
        layouts[SCENE_TWO] = findViewById(R.id.layout_scene_2);
        layouts[SCENE_THREE] = findViewById(R.id.layout_scene_3);
        layouts[SCENE_FOUR] = findViewById(R.id.layout_scene_4);
        layouts[SCENE_ADD] = findViewById(R.id.layout_scene_add);
        // mNames is still null at this point, so this call only puts the bar in its empty state:
        // scene slots hidden and the add icon shown.
        updateScenesName();
    }

    public void setSceneNames(ArrayList<String> names) {
        // Copies the list into a new array, so later edits to the caller's list are not seen until
        // setSceneNames is called again. A null list throws here.
        mNames = names.toArray(new String[names.size()]);
        updateScenesName();
    }

    /**
     * Resets every slot before showing one slot per name, so after the name list shrinks the
     * dropped slots are hidden again.
     */
    private void updateScenesName() {
        // Slots 0 to 3 become INVISIBLE and keep their space in the row, while the fifth slot
        // becomes GONE and takes no space.
        layouts[SCENE_NIGHT].setVisibility(INVISIBLE);
        layouts[SCENE_ONE].setVisibility(INVISIBLE);
        layouts[SCENE_TWO].setVisibility(INVISIBLE);
        layouts[SCENE_THREE].setVisibility(INVISIBLE);
        layouts[SCENE_FOUR].setVisibility(GONE);
        layouts[SCENE_ADD].setVisibility(VISIBLE);
        // Also resets the add icon, which undoes any earlier setAddSceneVisibility call.
        imageViews[SCENE_ADD].setVisibility(VISIBLE);

        // check valid
        if (mNames == null || mNames.length == 0) {
            return;
        }

        int count = mNames.length;
        // Names past the fifth are ignored. For example, with seven names, slots 0 to 4 are filled
        // and the last two are never shown or clickable.
        if (count >= MAX_SCENE_COUNT) {
            count = MAX_SCENE_COUNT;
        }
        for (int i = 0; i < count; i++) {
            // Each mNames entry must be non-null, since equals is called on it. selectedName may
            // be null, in which case no slot is filled.
            if (mNames[i].equals(selectedName)){
                imageViews[i].setImageResource(R.drawable.icon_scene_white);
            } else {
                imageViews[i].setImageResource(R.drawable.icon_scene_hollow);
            }
            layouts[i].setVisibility(VISIBLE);
            imageViews[i].setEnabled(true);
            textViews[i].setText(mNames[i]);
            textViews[i].setVisibility(VISIBLE);
        }

        // With all scene slots used, the fifth scene replaces the add icon
        if (count >= MAX_SCENE_COUNT) {
            layouts[SCENE_FOUR].setVisibility(VISIBLE);
            layouts[SCENE_ADD].setVisibility(GONE);
            return;
        } else {
            layouts[SCENE_FOUR].setVisibility(GONE);
            layouts[SCENE_ADD].setVisibility(VISIBLE);
            imageViews[SCENE_ADD].setVisibility(VISIBLE);
        }
    }
    /**
     * Sets every scene icon to its hollow form, then fills only the slot at sceneIndex. The night
     * slot uses its own pair of drawables, and an index outside 0 to 4 leaves all icons hollow.
     */
    private void setSceneIconSelected(int sceneIndex) {
        imageViews[SCENE_NIGHT].setImageResource(R.drawable.icon_night_hollow);
        imageViews[SCENE_ONE].setImageResource(R.drawable.icon_scene_hollow);
        imageViews[SCENE_TWO].setImageResource(R.drawable.icon_scene_hollow);
        imageViews[SCENE_THREE].setImageResource(R.drawable.icon_scene_hollow);
        imageViews[SCENE_FOUR].setImageResource(R.drawable.icon_scene_hollow);

        if (sceneIndex == SCENE_NIGHT) {
            imageViews[SCENE_NIGHT].setImageResource(R.drawable.icon_night_white);
        } else if (sceneIndex >= SCENE_ONE && sceneIndex <= SCENE_FOUR) {
            imageViews[sceneIndex].setImageResource(R.drawable.icon_scene_white);
        }
    }

    @Override
    public void onClick(View view) {
        if (!enableClick) {
            return;
        }
        String sceneName = null;
        // A scene case yields a name only when mNames reaches that index, so tapping a slot that
        // has no name notifies nobody.
        switch (view.getId()) {
            case R.id.icon_scene_night:
                if (mNames != null && mNames.length > SCENE_NIGHT) {
                    sceneName = mNames[SCENE_NIGHT];
                }
                break;
            case R.id.icon_scene_1:
                if (mNames != null && mNames.length > SCENE_ONE) {
                    sceneName = mNames[SCENE_ONE];
                }
                break;
            case R.id.icon_scene_2:
                if (mNames != null && mNames.length > SCENE_TWO) {
                    sceneName = mNames[SCENE_TWO];
                }
                break;
            case R.id.icon_scene_3:
                if (mNames != null && mNames.length > SCENE_THREE) {
                    sceneName = mNames[SCENE_THREE];
                }
                break;
            case R.id.icon_scene_4:
                if (mNames != null && mNames.length > SCENE_FOUR) {
                    sceneName = mNames[SCENE_FOUR];
                }
                break;
            case R.id.icon_scene_add:
                sceneName = SCENE_NAME_ADD_SCENE;
                break;
            default:
                break;
        }

        if (sceneName != null) {
            for (OnSceneClickListener listener : mListeners) {
                listener.onSceneClick(sceneName);
            }
        }
    }

    @Override
    public boolean onLongClick(View view) {
        if (!enableClick) {
            // Returning false tells the framework that the long press was not consumed.
            return false;
        }
        String sceneName = null;
        switch (view.getId()) {
            case R.id.icon_scene_night:
                if (mNames != null && mNames.length > SCENE_NIGHT) {
                    sceneName = mNames[SCENE_NIGHT];
                }
                break;
            case R.id.icon_scene_1:
                if (mNames != null && mNames.length > SCENE_ONE) {
                    sceneName = mNames[SCENE_ONE];
                }
                break;
            case R.id.icon_scene_2:
                if (mNames != null && mNames.length > SCENE_TWO) {
                    sceneName = mNames[SCENE_TWO];
                }
                break;
            case R.id.icon_scene_3:
                if (mNames != null && mNames.length > SCENE_THREE) {
                    sceneName = mNames[SCENE_THREE];
                }
                break;
            case R.id.icon_scene_4:
                if (mNames != null && mNames.length > SCENE_FOUR) {
                    sceneName = mNames[SCENE_FOUR];
                }
                break;
            case R.id.icon_scene_add:
                sceneName = SCENE_NAME_ADD_SCENE;
                break;
            default:
                break;
        }

        if (sceneName != null) {
            for (OnSceneClickListener listener : mListeners) {
                listener.onSceneLongClick(sceneName);
            }
            // Reports the long press as consumed once a name was resolved, even if no listener is
            // registered.
            return true;
        }
        return false;
    }

    public interface OnSceneClickListener {
        void onSceneClick(String name);
        void onSceneLongClick(String name);
    }

    public void setOnSceneClickListener(OnSceneClickListener onSceneClickListener) {
        // Adds rather than replaces, so each call grows the set of listeners that are notified.
        mListeners.add(onSceneClickListener);
    }

    public void setEnableClick(boolean enableClick) {
        // Only gates the two click handlers; the icons stay visible and enabled.
        this.enableClick = enableClick;
    }

    public void setSelectedName(String selectedName) {
        // Redraws at once, so the filled icon moves to the slot whose name matches.
        this.selectedName = selectedName;
        updateScenesName();
    }

    public String getSelectedName() {
        return selectedName;
    }

    public void setAddSceneVisibility(int visibility){
        // Changes only the add ImageView, not its layout, and the next updateScenesName sets it
        // back to VISIBLE.
        imageViews[SCENE_ADD].setVisibility(visibility);
    }

    public void setScenesIconHide(boolean scenesIconHide) {
        // The flag is stored but read only here. Hiding is undone by the next updateScenesName,
        // and passing false does not show the slots again.
        isScenesIconHide = scenesIconHide;
        if (isScenesIconHide) {
            layouts[SCENE_NIGHT].setVisibility(INVISIBLE);
            layouts[SCENE_ONE].setVisibility(INVISIBLE);
            layouts[SCENE_TWO].setVisibility(INVISIBLE);
            layouts[SCENE_THREE].setVisibility(INVISIBLE);
            layouts[SCENE_FOUR].setVisibility(GONE);
            layouts[SCENE_ADD].setVisibility(INVISIBLE);
        }
    }
}
