/*
 * Shows a list of records beside an inline editor and lets the user add, edit and delete records,
 * then save them locally or through a band sync. Tapping a row calls startEditing, which binds the
 * record into the EditorView and swaps it in for the list. The IK menu item first writes the
 * editor's fields back into the list, and on the list screen it persists everything. Flags such as
 * editing, isNewItem, hasChanges, saving and finishRequested are read by onPrepareOptionsMenu and
 * onBackPressed, and sync results return through onActivityResult, whether they come from
 * BandSyncActivity or from onBandEvent.
 */
package com.pridarix.up.settings;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateFormat;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.bands.BandUtils;
import com.pridarix.up.bands.JBand;
import com.pridarix.up.jbframework.UpFragment;
import com.pridarix.up.ui.BandSyncActivity;
import com.pridarix.up.ui.MaterialAlertDialogBuilder;
import com.pridarix.up.utils.MaterialUIUtils;

import java.util.Iterator;
import java.util.List;

public abstract class ItemizedRecordFragment extends UpFragment
    implements BandManager.OnBandEventListener {
    public static final String LOG_TAG = "com.pridarix.up.settings.ItemizedRecordFragment";

    private static final int STATE_ONE = 1;
    private static final int STATE_TWO = 2;
    private static final int STATE_THREE = 3;
    private static final int STATE_FOUR = 4;

    /**
     * True while the editor is showing in place of the list. startEditing sets it, and showList
     * and the IK commit branch clear it.
     */
    boolean editing;
    /**
     * True when the record in the editor is not yet in the adapter's list, so committing it with
     * IK appends it through addItem.
     */
    boolean isNewItem;
    /**
     * Set by markDirty, by an editor commit and by deletions. Together with isNewItem it shows IK,
     * and on the list screen it makes back ask before discarding.
     */
    protected boolean hasChanges;

    View contentView;
    EditorView editorView;
    ListView listView;
    /**
     * Number of editor animations still running. onBackPressed ignores presses while this is above
     * zero.
     */
    private int animationCount;
    /**
     * Non-null while the multi-select action mode is active. Row clicks are ignored during that
     * time, and onDestroyActionMode clears it.
     */
    ActionMode actionMode;
    /**
     * True from the start of a band save until restoreState. It hides IK and iL and routes back
     * presses through confirmDiscard.
     */
    protected boolean saving;
    /**
     * Set when the user confirms leaving while a save is running, so the sync result can finish
     * the activity. Each new IK save resets it.
     */
    protected boolean finishRequested;
    ItemRecordAdapter adapter;
    Menu optionsMenu;
    SubSettingsFragmentActivity parentActivity;
    /**
     * The record open in the editor. On commit, readValue copies the field values into this
     * object.
     */
    Object selectedItem;
    ActionMode pendingActionMode;
    /**
     * True when a save has handed work to a sync with changes still unsaved. onActivityResult
     * checks it and always clears it afterwards.
     */
    private boolean syncPending;

    /**
     * Base adapter over a mutable list, with a parallel array of selection flags used while the
     * action mode is open. Subclasses supply the row views and getSelectedItem.
     */
    public static abstract class ItemRecordAdapter<T> extends BaseAdapter {
        protected List<T> items;
        protected Context context;

        /**
         * One flag per item position. It is allocated only when selection mode is turned on, and
         * removeSelected relies on its length matching the list.
         */
        protected boolean[] selected;
        boolean selectionMode;
        protected ItemizedRecordFragment fragment;

        public ItemRecordAdapter(Context context, List<T> items, ItemizedRecordFragment fragment) {
            this.context = context;
            this.items = items;
            this.fragment = fragment;
        }

        public abstract T getSelectedItem();

        /**
         * Walks the iterator and a position counter in lockstep and removes each item whose flag
         * is set. Because the counter tracks original positions, the flags stay aligned after
         * removals: items [a,b,c] with flags [false,true,true] lose b and c and the method returns
         * 2. It returns 0 if selection mode was never entered. It does not notify the list view;
         * setSelectionMode(false) does that when the action mode closes.
         */
        public int removeSelected() {
            int removed = 0;
            if (this.selected != null && this.items != null) {
                Iterator<T> iter = this.items.iterator();
                int index = 0;
                while (iter.hasNext()) {
                    iter.next();
                    if (this.selected[index]) {
                        iter.remove();
                        removed ++;
                    }
                    index ++;
                }
            }
            return removed;
        }

        public void notifyFragmentChanged() {
            this.fragment.markDirty();
        }

        public List<T> getItems() {
            return this.items;
        }

        /**
         * Turning selection on allocates a new array sized to the current list with every flag
         * cleared. Turning it off keeps the old array, and both paths refresh the list.
         */
        public void setSelectionMode(boolean selectionMode) {
            this.selectionMode = selectionMode;
            if (this.selectionMode) {
                this.selected = new boolean[this.items.size()];
                for (int index = 0; index < this.selected.length; index ++) {
                    this.selected[index] = false;
                }
            }
            this.notifyDataSetChanged();
        }

        /**
         * Adds without notifying the list view; the IK commit path calls notifyDataSetChanged
         * itself.
         */
        public void addItem(T item) {
            this.items.add(item);
        }
    }

    public abstract boolean isEditAllowed();

    public AdapterView.OnItemClickListener createItemClickListener() {
        return new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clicks are ignored while the selection action mode is open, so tapping a row
                // there does not open the editor.
                if (ItemizedRecordFragment.this.adapter != null && ItemizedRecordFragment.this.actionMode == null) {
                    ItemizedRecordFragment.this.selectedItem = ItemizedRecordFragment.this.adapter.getItem(position);
                    if (ItemizedRecordFragment.this.selectedItem != null) {
                        int count = ItemizedRecordFragment.this.adapter.getItems().size();
                        // A tap on the position one past the last item counts as a new record only
                        // while the list holds fewer than 4. With 3 items, tapping position 3
                        // gives count 3 < 4 and position == count, so isNewItem is true. With 4
                        // items, no row counts as new.
                        ItemizedRecordFragment.this.isNewItem = count < 4 && position == count;
                        ItemizedRecordFragment.this.startEditing(ItemizedRecordFragment.this.selectedItem, ItemizedRecordFragment.this.isNewItem);
                    }
                }
            }
        };
    }

    /**
     * Vertical layout that edits one record through RecordFieldEditorView rows. At most one field
     * is open at a time, tracked in activeField, and the header stays hidden while a field is
     * open.
     */
    public static abstract class EditorView extends LinearLayout {
        TextView header;
        boolean changed;
        /**
         * The record last bound through setValue. notifyChanged compares it with originalValue.
         */
        Object value;
        Object originalValue;
        ItemizedRecordFragment fragment;
        EditViewValueChangeListener valueChangeListener;
        RecordFieldEditorView activeField;
        /**
         * True only while bindValue runs, so notifyChanged calls made during binding do not mark
         * the fragment dirty.
         */
        protected boolean loading;

        public EditorView(Context context) {
            this(context, null);
        }

        public EditorView(Context context, ItemizedRecordFragment fragment) {
            super(context);
            this.setOrientation(LinearLayout.VERTICAL);
            this.fragment = fragment;
        }

        public abstract void bindValue(Object value);

        /**
         * Tapping the open field closes it and shows the header again. Tapping another field opens
         * it, or shows the time dialog for type 2, and records it as activeField with the header
         * hidden.
         */
        public RecordFieldEditorView.OnFieldClickListener fieldClickListener = new RecordFieldEditorView.OnFieldClickListener() {
            public void onFieldClick(final RecordFieldEditorView field) {
                if (EditorView.this.activeField == field) {
                    // field type 2 is edited in a time picker dialog, which resets the active field on dismiss
                    if (field.fieldType != 2) {
                        EditorView.this.activeField.close(null);
                        EditorView.this.activeField = null;
                        EditorView.this.header.setVisibility(View.VISIBLE);
                    }
                } else {
                    // When another field is already open, an inline field opens only from the
                    // close callback, after the previous field has finished closing.
                    if (EditorView.this.activeField != null) {
                        // For a time field the previously open inline field is left untouched, and
                        // the dialog opens straight away.
                        if (field.fieldType == 2) {
                            EditorView.this.showTimePicker(field);
                        } else {
                            Runnable openRunnable = new Runnable() {
                                public void run() {
                                    field.open();
                                }
                            };
                            EditorView.this.activeField.close(openRunnable);
                        }
                    } else {
                        if (field.fieldType == 2) {
                            EditorView.this.showTimePicker(field);
                        } else {
                            field.open();
                        }
                    }

                    // Set even for time fields, so timeSetListener knows which field receives the
                    // chosen time until the dialog's dismiss listener clears it.
                    EditorView.this.activeField = field;
                    EditorView.this.header.setVisibility(View.GONE);
                }
            }
        };

        /**
         * Copies the dialog's time into the active field's inline TimePicker and sets the field's
         * text through ReminderFragment.formatTime. It then lets notifyChanged decide whether the
         * fragment is dirty, and does nothing unless the dialog's picker is still shown.
         */
        private TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                if (view.isShown()) {
                    if (EditorView.this.activeField != null) {
                        TimePicker tp = (TimePicker) EditorView.this.activeField.editorView;
                        if (tp != null) {
                            tp.setCurrentHour(hourOfDay);
                            tp.setCurrentMinute(minute);
                        }
                        EditorView.this.activeField.setValue(ReminderFragment.formatTime(EditorView.this.getContext(), hourOfDay, minute));
                    }
                    EditorView.this.notifyChanged();
                }
            }
        };

        public void notifyChanged() {
            // Marks the fragment dirty only when it is attached to a fragment, is not binding, and
            // its value differs from originalValue.
            if (this.fragment != null && !this.loading && !this.value.equals(this.originalValue)) {
                this.fragment.markDirty();
            }

        }


        private void showTimePicker(RecordFieldEditorView field) {
            // The field's editorView must be a TimePicker, or the cast throws. Its time seeds the
            // dialog: 07:30 becomes 7*60+30 = 450, and the dialog follows the device's 12/24-hour
            // setting.
            TimePicker tp = (TimePicker) field.editorView;
            // the dialog takes the initial time as minutes of the day
            TimePickerDialog tpDialog = MaterialUIUtils.createTimePickerDialog(this.getContext(), R.style.hI, timeSetListener, (tp.getCurrentHour() * 60) + tp.getCurrentMinute(), DateFormat.is24HourFormat(getContext()));
            // Any dismissal, whether confirmed or cancelled, clears activeField and restores the
            // header, so the next tap on the same field opens the dialog again instead of being
            // taken as a close.
            tpDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    EditorView.this.activeField = null;
                    if (EditorView.this.header != null) {
                        EditorView.this.header.setVisibility(View.VISIBLE);
                    }
                }
            });
            tpDialog.show();
        }


        public abstract void setValueChangeListener(EditViewValueChangeListener valueChangeListener);

        public abstract Object readValue(Object value);

        /**
         * Binding happens with loading set, so listeners fired by bindValue cannot mark the
         * fragment dirty. The changed flag is reset for the new record.
         */
        public void setValue(Object value) {
            this.value = value;
            this.changed = false;
            this.loading = true;
            this.bindValue(value);
            this.loading = false;
        }

        /**
         * Returns true only when a field was open; onClosed then runs once that field's close
         * completes. When it returns false, onClosed is never used, so callers such as showList
         * must do that work themselves.
         */
        public boolean closeEditor(final Runnable onClosed) {
            boolean closed = false;
            if (this.activeField != null) {
                this.activeField.close(onClosed);
                this.activeField = null;
                closed = true;
            }
            return closed;
        }

        public Object getValue() {
            return this.value;
        }

        public boolean isChanged() {
            return this.changed;
        }

        public TextView getHeader() {
            return header;
        }

        public void setHeader(TextView header) {
            this.header = header;
        }
    }

    public static interface EditViewValueChangeListener {
        public void onValueChanged(Object value);
    }

    public abstract void saveData();

    public abstract boolean isSaveNeeded();

    public abstract View createContentView(Context context);

    public abstract EditorView createEditorView(View contentView);

    public abstract ListView createListView(View contentView);

    public abstract ItemRecordAdapter createAdapter(Context context, List records);

    public abstract List getRecords();

    public abstract boolean hasUnsavedChanges();

    public abstract Object getCurrentItem();

    public abstract List getItems();

    public abstract void bindItem(Object item);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        JBLog.debug(LOG_TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // With no band or a legacy band the progress indicator starts hidden.
        JBand band = BandManager.getInstance().getCurrentBand();
        if (band == null || band.isLegacy()) {
            getActivity().setProgressBarIndeterminateVisibility(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host activity must be a SubSettingsFragmentActivity, or this cast throws.
        this.parentActivity = (SubSettingsFragmentActivity) this.getActivity();
        this.parentActivity.setCurrentFragment(this);
        // The content view is built first because the editor and list views are taken from inside
        // it.
        this.contentView = this.createContentView(this.getActivity());

        this.editorView = this.createEditorView(this.contentView);

        this.listView = this.createListView(this.contentView);
        this.adapter = this.createAdapter(this.getActivity(), this.getItems());

        this.listView.setAdapter(this.adapter);
        this.listView.setOnItemClickListener(this.createItemClickListener());
        this.listView.deferNotifyDataSetChanged();

        // Starts on the list screen with editing and isNewItem cleared.
        this.showList();

        setHasOptionsMenu(true);

        return this.contentView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.v, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // IK shows when there is something to commit, either a change or a new record, and no save
        // is running.
        MenuItem menuItem = menu.findItem(R.id.IK);
        if (menuItem != null) {
            if ((this.hasChanges || this.isNewItem) && !this.saving) {
                menuItem.setVisible(true);
            } else {
                menuItem.setVisible(false);
            }
        }
        menuItem = menu.findItem(R.id.iL);
        if (menuItem != null) {
            // iL shows only on the list screen, outside a save, with at least one record. This
            // requires the adapter created in onCreateView.
            menuItem.setVisible(!this.saving && !this.editing && !this.isNewItem && this.adapter.getItems().size() > 0);
        }
        // Kept so setSaveVisible and onDestroyActionMode can reach IK without a rebuild.
        this.optionsMenu = menu;
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.parentActivity.getFragmentManager().popBackStack();
                break;
            case R.id.iL:
                this.actionMode = this.getActivity().startActionMode(this.actionModeCallback);
                break;
            case R.id.IK:
                // In the editor, IK only commits the fields into selectedItem, appends it when new
                // and returns to the list. Nothing is persisted until IK is pressed again on the
                // list screen.
                if (this.editing) {
                    this.hasChanges = true;
                    this.editing = false;
                    this.editorView.loading = false;
                    this.editorView.readValue(this.selectedItem);
                    if (this.isNewItem) {
                        this.adapter.addItem(selectedItem);
                        this.isNewItem = false;
                    }
                    this.showList();
                    this.adapter.notifyDataSetChanged();
                } else {
                    this.finishRequested = false;
                    // When isSaveNeeded returns false, data is saved and the activity closes
                    // without any band work.
                    if (!this.isSaveNeeded()) {
                        this.saving = true;
                        this.hasChanges = false;
                        this.saveData();
                        this.getActivity().finish();
                        return true;
                    } else {
                        JBand band = BandManager.getInstance().getCurrentBand();
                        // For bands other than Pele, when ensureBandReady returns true the press
                        // is consumed and no state changes.
                        if (band != null && band.getBandType() != BandManager.BandType.Pele && BandUtils.ensureBandReady((FragmentActivity) getActivity()))
                            return true;
                        // Enters the saving state: IK and iL hide on the next menu rebuild, and
                        // the progress indicator shows until restoreState or finish.
                        this.saving = true;
                        this.hasChanges = false;
                        this.getActivity().invalidateOptionsMenu();
                        this.getActivity().setProgressBarIndeterminateVisibility(true);
                        // Wearable bands report the outcome through onBandEvent, so this fragment
                        // registers as a listener; legacy bands are flagged as importing records
                        // instead.
                        if (band != null && band.getBandType() != BandManager.BandType.Pele && band.getBandType() != BandManager.BandType.Android_wear) {
                            if (band.isWearableType()) {
                                BandManager.getInstance().addBandListener(this);
                            } else if (band.isLegacy()) {
                                BandManager.getInstance().setImportingRecords(true);
                            }
                        }

                        if (this.finishRequested) {
                            this.restoreState();
                        } else if ((band != null && band.getBandType() == BandManager.BandType.Pele) ||
                                (band != null && band.getBandType() == BandManager.BandType.Android_wear)) {
                            this.syncPending = false;
                            this.saving = true;
                            this.hasChanges = false;
                            this.saveData();
                            this.getActivity().finish();
                            return true;
                        } else {
                            // For other bands, hasUnsavedChanges decides whether a sync is needed.
                            // If none is, a toast shows and restoreState returns the screen to its
                            // editable state.
                            this.syncPending = this.hasUnsavedChanges();
                            if (!this.syncPending) {
                                Toast.makeText(getActivity(), R.string.nU, 2000).show();
                                this.restoreState();
                            } else {
                                // Legacy bands sync through BandSyncActivity, whose result arrives
                                // in onActivityResult. Other bands save and finish here.
                                if (band != null && band.isLegacy()) {
                                    this.getActivity().setProgressBarIndeterminateVisibility(false);
                                    BandSyncActivity.launchSyncFromFragment(this, false);
                                } else {
                                    this.saveData();
                                    JBLog.debug(LOG_TAG, "BEVENT ItemizedRecordFragment Current activity = " + this.getActivity().getClass().getName());
                                    this.getActivity().finish();
                                }
                            }
                        }
                    }
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Leaves the saving state but keeps hasChanges true, so IK shows again and back still asks
     * before discarding.
     */
    protected void restoreState() {
        this.saving = false;
        this.hasChanges = true;
        this.finishRequested = false;

        this.getActivity().setProgressBarIndeterminateVisibility(false);
        this.getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Drops the listener that a wearable-band save may have registered.
        BandManager.getInstance().removeBandListener(this);
        super.onDestroy();
    }

    public void onBackPressed() {
        // Presses are ignored while an editor animation runs. On the list screen with changes, or
        // during a save, the user is asked first. In the editor, edits are discarded because
        // readValue is not called. Otherwise the activity closes.
        if (this.animationCount == 0) {
            if ((!this.editing && this.hasChanges) || this.saving) {
                this.confirmDiscard();
            } else if (this.editing) {
                this.isNewItem = false;
                this.editorView.loading = false;
                this.showList();
            } else {
                this.getActivity().finish();
            }
        }
    }

    /**
     * Invalidating the menu re-runs onPrepareOptionsMenu, which shows IK.
     */
    public void markDirty() {
        this.hasChanges = true;
        this.getActivity().invalidateOptionsMenu();
    }

    public void editItem(Object item) {
        this.startEditing(item, false);
    }

    /**
     * Binds the record before the editor animates in, and hides the list at once rather than
     * animating it.
     */
    public void startEditing(Object item, boolean isNew) {
        this.selectedItem = item;
        this.editing = true;
        this.isNewItem = isNew;
        this.editorView.setValue(selectedItem);
        this.animateEditor(true);
        this.listView.setVisibility(View.GONE);
        this.getActivity().invalidateOptionsMenu();
    }

    public void showList() {
        // When a field is open, the editor hides and the list returns only after that field's
        // close finishes; otherwise both happen right away.
        if (!editorView.closeEditor(new Runnable() {
            public void run() {
                ItemizedRecordFragment.this.animateEditor(false);
                ItemizedRecordFragment.this.listView.setVisibility(View.VISIBLE);
            }
        })) {
            this.animateEditor(false);
            this.listView.setVisibility(View.VISIBLE);
        }

        // The flags clear at once, even while the close animation is still running.
        this.editing = false;
        this.isNewItem = false;
        this.getActivity().invalidateOptionsMenu();
    }

    /**
     * Does nothing when the editor already has the target visibility. Showing makes the view
     * visible at the start so the enter animation can be seen, while hiding sets GONE only at the
     * end so the exit plays. The duration is forced to 200 ms, and animationCount rises here and
     * falls when the animation ends.
     */
    private void animateEditor(final boolean show) {
        int vis = show ? View.VISIBLE : View.GONE;
        if (this.editorView.getVisibility() != vis) {
            ++this.animationCount;
            int resId = show ? R.anim.B : R.anim.E;
            Animation anim = AnimationUtils.loadAnimation(this.getActivity(), resId);
            anim.setDuration(200L);
            final int finalVis = vis;
            anim.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                    if (show) {
                        ItemizedRecordFragment.this.editorView.setVisibility(finalVis);
                    }
                }

                public void onAnimationEnd(Animation animation) {
                    if (!show) {
                        ItemizedRecordFragment.this.editorView.setVisibility(finalVis);
                    }
                    --ItemizedRecordFragment.this.animationCount;
                }

                public void onAnimationRepeat(Animation animation) {
                }
            });
            this.editorView.startAnimation(anim);
        }
    }

    private void onNothing() {
    }

    private void animateList(final boolean show) {
        int vis = show ? View.VISIBLE : View.GONE;
        if (this.listView.getVisibility() != vis) {
            ++this.animationCount;
            int resId = show ? R.anim.u : R.anim.v;
            Animation anim = AnimationUtils.loadAnimation(this.getActivity(), resId);
            anim.setDuration(200L);
            final int finalVis = vis;
            anim.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                }

                public void onAnimationEnd(Animation animation) {
                    ItemizedRecordFragment.this.listView.setVisibility(finalVis);
                    --ItemizedRecordFragment.this.animationCount;
                }

                public void onAnimationRepeat(Animation animation) {
                }
            });
            this.listView.startAnimation(anim);
        }
    }

    public void setSaveVisible(boolean visible) {
        // Has no effect until onPrepareOptionsMenu has stored the menu, and the next menu rebuild
        // recomputes the visibility anyway.
        if (this.optionsMenu != null) {
            MenuItem menuItem = this.optionsMenu.findItem(R.id.IK);
            menuItem.setVisible(visible);
        }
    }

    protected void confirmDiscard() {
        // No dialog appears once a discard during a save has already been confirmed.
        if (!this.finishRequested) {
            AlertDialog.Builder builder = new MaterialAlertDialogBuilder(this.getActivity());
            builder.setTitle(this.getString(R.string.Vq));
            builder.setMessage(this.getString(R.string.mG));
            builder.setPositiveButton(this.getString(R.string.aZ), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // During a save, confirming only sets finishRequested so the sync result
                    // decides when to finish; otherwise the activity closes immediately.
                    if (ItemizedRecordFragment.this.saving) {
                        ItemizedRecordFragment.this.finishRequested = true;
                    } else {
                        ItemizedRecordFragment.this.getActivity().finish();
                    }
                }
            });
            builder.setNegativeButton(this.getString(R.string.bb), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.show();
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Posted to the UI thread, so results from the sync activity and the reports onBandEvent
        // forwards both run there.
        Runnable r = new Runnable() {
            public void run() {
                // 8883 is the band sync request
                if (requestCode != BandSyncActivity.REQUEST_CODE_SYNC) {
                    ItemizedRecordFragment.this.restoreState();
                } else {
                    // Here resultCode 0 means success; onBandEvent passes 0 on success and -2 on
                    // failure.
                    if (resultCode == 0) {
                        JBLog.debug(LOG_TAG, "result OK_INT");
                        // If the user chose to leave during the save, the data is saved and the
                        // activity closes. Otherwise the listener is dropped and the data saved
                        // while the screen stays open.
                        if (ItemizedRecordFragment.this.finishRequested && ItemizedRecordFragment.this.syncPending) {
                            ItemizedRecordFragment.this.isEditAllowed();
                            ItemizedRecordFragment.this.syncPending = false;
                            ItemizedRecordFragment.this.saveData();
                            ItemizedRecordFragment.this.getActivity().finish();
                        } else {
                            BandManager.getInstance().removeBandListener(ItemizedRecordFragment.this);
                            ItemizedRecordFragment.this.saveData();
                        }
                    } else {
                        // A failed sync returns to the editable state with changes still pending.
                        ItemizedRecordFragment.this.restoreState();
                    }

                    ItemizedRecordFragment.this.syncPending = false;
                }
            }
        };
        this.getActivity().runOnUiThread(r);
    }

    @Override
    public void onBandEvent(BandManager.BandEvent event, JBand band) {
        switch (event) {
            // DATA_IMPORT_END and SYNC_SUCCEEDED fall through into USER_CONFIG_SENT, and all three
            // are reported as success with result code 0.
            case DATA_IMPORT_END:
            case SYNC_SUCCEEDED:
                JBLog.debug(LOG_TAG, "reminder onBandEvent SYNC_SUCCEEDED");
            case USER_CONFIG_SENT:
                JBLog.debug(LOG_TAG, "reminder onBandEvent USER_CONFIG_SENT");
                this.onActivityResult(BandSyncActivity.REQUEST_CODE_SYNC, 0, null);
                break;
            case SYNC_PROGRESS:
                JBLog.debug(LOG_TAG, "reminder onBandEvent SYNC_PROGRESS");
                break;
            // Every event from CONNECTING down to FATAL_FAULT is treated as failure: it logs,
            // shows a toast and reports result code -2.
            case CONNECTING:
            case SYNC_ALARM_FAILED:
            case SYNC_REMINDER_FAILED:
            case SYNC_FAILED:
            case DISCONNECTED:
            case SYNC_DISABLED:
            case FATAL_FAULT:
                JBLog.debug(LOG_TAG, "reminder onBandEvent FATAL_FAULT");
                Toast.makeText(getActivity(), R.string.nU, 2000).show();
                this.onActivityResult(BandSyncActivity.REQUEST_CODE_SYNC, -2, null);
                break;
            case BT_STATE_CHANGE:
                JBLog.debug(LOG_TAG, "reminder onBandEvent BT_STATE_CHANGE");
                // A Bluetooth state change counts as failure only when Bluetooth is now off.
                // Events not listed are ignored.
                if (!BandUtils.isBluetoothEnabled()) {
                    this.onActivityResult(BandSyncActivity.REQUEST_CODE_SYNC, -2, null);
                }
                break;
        }
    }

    /**
     * Runs the multi-select delete mode. Creating it switches the adapter into selection mode, hn
     * deletes the flagged rows and ends the mode, and destroying it leaves selection mode and
     * marks changes when rows were removed.
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        // The count returned by removeSelected on the last hn press.
        int selectedCount;
        ActionMode currentMode;

        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            JBLog.debug(LOG_TAG, "onCreateActionMode");
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.q, menu);
            mode.setTitle(ItemizedRecordFragment.this.getString(R.string.VK));
            this.updateSubtitle(mode);
            this.currentMode = mode;
            ItemizedRecordFragment.this.adapter.setSelectionMode(true);
            return true;
        }

        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Every call allocates a new flag array, clearing any selections made so far.
            ItemizedRecordFragment.this.adapter.setSelectionMode(true);
            return true;
        }

        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.hn:
                    // Rows are removed from the adapter's list only; persisting needs IK
                    // afterwards.
                    this.selectedCount = ItemizedRecordFragment.this.adapter.removeSelected();
                    JBLog.debug(LOG_TAG, "reminder delete = " + this.selectedCount);
                    mode.finish();
                    break;
            }
            return true;
        }

        public void onDestroyActionMode(ActionMode mode) {
            ItemizedRecordFragment.this.actionMode = null;
            ItemizedRecordFragment.this.adapter.setSelectionMode(false);
            // After a deletion, hasChanges is set and IK shown so the removal can be saved.
            if (ItemizedRecordFragment.this.optionsMenu != null && this.selectedCount > 0) {
                MenuItem menuItem = ItemizedRecordFragment.this.optionsMenu.findItem(R.id.IK);
                if (menuItem != null) {
                    ItemizedRecordFragment.this.hasChanges = true;
                    menuItem.setVisible(true);
                    ItemizedRecordFragment.this.getActivity().invalidateOptionsMenu();
                }
            }
        }

        public void onItemSelectionChanged(ActionMode mode, int position, long id, boolean checked) {
            this.updateSubtitle(mode);
        }

        private void updateSubtitle(ActionMode mode) {
            final int checkedCount = 0;
            switch (checkedCount) {
                case STATE_ONE:
                    mode.setSubtitle("One item selected");
                    break;
                default:
                    mode.setSubtitle(checkedCount + " items selected");
                    break;
                case 0:
                    mode.setSubtitle(null);
            }
        }
    };
}
